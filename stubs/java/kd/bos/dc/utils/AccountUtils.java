// Stand-in for the host platform's account directory: one account (the current one) on the host database.
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.db.DBType;
import kd.bos.host.HostDatabase;

public class AccountUtils {
    public static List<Account> getAllAccounts(String tenantId) {
        return Collections.singletonList(new Account(RequestContext.get().getAccountId()));
    }

    public static Properties getTenantDBInfo(Account account) {
        Properties props = new Properties();
        props.setProperty("url", HostDatabase.url());
        return props;
    }

    /**
     * Always H2, both arguments ignored; the platform returns the account's own database types.
     */
    public static Set<DBType> getAccountDBTypes(String tenantId, String accountId) {
        return EnumSet.of(DBType.H2);
    }
}
