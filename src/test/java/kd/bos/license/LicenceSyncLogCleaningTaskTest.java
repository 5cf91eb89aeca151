/*
 * Runs the sync-log cleaning task twice against seeded logs and details. With no retention row,
 * the 100-day-old log 11 and its detail are purged while the 40-day-old log 12 stays, so the
 * default cutoff falls between those two ages. Details go with their log through ftaskid.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;

class LicenceSyncLogCleaningTaskTest extends HostTestSupport {

    @Test
    void purgesLogsOlderThanTheRetentionWithTheirDetails() throws Exception {
        sql("delete from t_lic_licensesynclog", "delete from t_lic_licensesyncdetail", "delete from t_lic_licensesynclogclean",
                "insert into t_lic_licensesynclog (fid, foperatedate) values (11, DATEADD('DAY', -100, CURRENT_TIMESTAMP))",
                "insert into t_lic_licensesynclog (fid, foperatedate) values (12, DATEADD('DAY', -40, CURRENT_TIMESTAMP))",
                "insert into t_lic_licensesyncdetail (fid, ftaskid) values (21, 11)",
                "insert into t_lic_licensesyncdetail (fid, ftaskid) values (22, 12)");

        run("kd.bos.license.LicenceSyncLogCleaningTask");
        assertEquals("[{\"fid\":12}]", kd.bos.host.Host.sql("select fid from t_lic_licensesynclog"));
        assertEquals("[{\"ftaskid\":12}]", kd.bos.host.Host.sql("select ftaskid from t_lic_licensesyncdetail"));

        // A 30-day retention is below log 12's age of 40 days, so the second run purges it and
        // detail 22, leaving no details at all.
        sql("insert into t_lic_licensesynclogclean (fid, fday) values (1, 30)");
        run("kd.bos.license.LicenceSyncLogCleaningTask");
        assertEquals("[]", kd.bos.host.Host.sql("select fid from t_lic_licensesyncdetail"));
    }
}
