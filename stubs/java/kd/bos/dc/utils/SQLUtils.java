// Stand-in for the host platform's JDBC cleanup helper: quietly closes what it is given.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLUtils {
    public static void cleanup(ResultSet rs, Statement st, Connection con) {
        close(rs);
        close(st);
        close(con);
    }

    private static void close(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
            // nothing to do for a resource that cannot close
        }
    }
}
