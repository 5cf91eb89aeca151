// Stand-in for the host platform's per-account raw JDBC access: a new auto-commit connection to the host database.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.host.HostDatabase;

public class MCDBUtil {
    public static Connection getConnection(Account account, Properties dbInfo) {
        return HostDatabase.newConnection();
    }
}
