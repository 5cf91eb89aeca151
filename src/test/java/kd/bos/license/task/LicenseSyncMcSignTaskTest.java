/*
 * Runs LicenseSyncMcSignTask three times under different values of the tag property, then checks
 * the sign table, the licence table and the initialiser's log. A Log4j appender on
 * LicenseInitializeUtil prefixes each message with the init progress at the moment it is logged,
 * so the test can see progress during the run. The property and the appender are removed in
 * finally, before the last assertions run.
 */
package kd.bos.license.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseInitializeUtil;

/**
 * No MC sign: nothing is written. The stored sign: only it is saved again. Another sign while signing is refused:
 * the licence data is re-initialised, its progress readable while it runs and at the end.
 */
class LicenseSyncMcSignTaskTest extends HostTestSupport {
    private static final String TASK = "kd.bos.license.task.LicenseSyncMcSignTask";
    /**
     * The task reads this system property as JSON mapping an account id to its sign.
     */
    private static final String KEY = "kms.lic.t1.tag";

    @Test
    void savesTheMcSignOrReinitialisesTheLicenceDataWhenTheSignsDiffer() throws Exception {
        LicenseCacheMrg.clearAllCache();
        ThreadCache.clear();
        sql("delete from t_lic_mcsign", "delete from t_lic_license", "delete from t_lic_snapshot", "delete from t_lic_userlicensegroup",
                "insert into t_lic_license (fid) values (1)",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fstatus, fsyncstatus) values (1, 5, 1001, '1', '1')");
        List<String> logged = new ArrayList<>();
        // Records each message as the progress followed by the text, for example '10 ...', so that
        // each line carries the progress reached when it was written.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                logged.add(LicenseInitializeUtil.getInitProgress().getCurrentProgress() + " " + e.getRenderedMessage());
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        Logger.getLogger(LicenseInitializeUtil.class).addAppender(appender);
        String license = "select count(*) n from t_lic_license";
        String sign = "select fsign from t_lic_mcsign where faccountid = 'a1'";
        try {
            System.clearProperty(KEY);
            run(TASK);
            // The message is matched with its %s placeholder unfilled. The progress is 0 because
            // no init has started.
            assertTrue(logged.contains("0 kms.lic.%s.tag参数为空，同步MC唯一标识失败"), logged.toString());
            assertEquals("[]", Host.sql(sign));

            // The stored sign S1 matches the property, so the run keeps the same sign and leaves
            // the licence row in place.
            sql("insert into t_lic_mcsign (faccountid, fsign) values ('a1', '{\"accountId\":\"a1\",\"sign\":\"S1\"}')");
            System.setProperty(KEY, "{\"a1\":\"S1\"}");
            run(TASK);
            assertEquals("[{\"fsign\":\"{\\\"accountId\\\":\\\"a1\\\",\\\"sign\\\":\\\"S1\\\"}\"}]", Host.sql(sign));
            assertEquals("[{\"n\":1}]", Host.sql(license));

            // S2 differs from the stored S1, which sets off the re-initialisation. The log is
            // cleared so that only this run's lines are checked.
            System.setProperty(KEY, "{\"a1\":\"S2\"}");
            logged.clear();
            run(TASK);
        } finally {
            System.clearProperty(KEY);
            Logger.getLogger(LicenseInitializeUtil.class).removeAppender(appender);
        }
        // Progress reads 10 at the key reset and 80 at the repair, and both steps report false. It
        // ends at 100 once init is over.
        assertTrue(logged.contains("10 重置许可密钥结果：false，清空数据库许可进行中。"), logged.toString());
        assertTrue(logged.contains("80 密钥修复结果：false,初始化结束。"), logged.toString());
        assertEquals(100, LicenseInitializeUtil.getInitProgress().getCurrentProgress());
        assertFalse(LicenseInitializeUtil.isIniting());
        // After re-initialisation, the sign is S2 and the licence table is empty. One snapshot of
        // type 2 is written, and the user's group row gets status 0 and sync status 3.
        assertEquals("[{\"fsign\":\"{\\\"accountId\\\":\\\"a1\\\",\\\"sign\\\":\\\"S2\\\"}\"}]", Host.sql(sign));
        assertEquals("[{\"n\":0}]", Host.sql(license));
        assertEquals("[{\"fsnapshottype\":\"2\"}]", Host.sql("select fsnapshottype from t_lic_snapshot"));
        assertEquals("[{\"fstatus\":\"0\",\"fsyncstatus\":\"3\"}]", Host.sql("select fstatus, fsyncstatus from t_lic_userlicensegroup"));
    }
}
