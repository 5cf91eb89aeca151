/*
 * Checks that checkAssignData fails the licence assignments of a disabled user. Both rows of user
 * 1808 (fenable '0'), with sync status 2 and 1, become status 3 tied to the sync log's id. Row
 * 1831 of the enabled user 1805 keeps status 1 and log id 0. The sync log gets one detail for the
 * user, and the assign log gets one row per failed assignment.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.bean.LicenseSyncDetailLog;

class UpdateLicComTest extends HostTestSupport {

    @Test
    void marksPendingRowsOfADisabledUserFailedWithTheirDetailLog() throws Exception {
        // Clears the thread and group caches so the freshly inserted group 1801 is read from the
        // tables.
        ThreadCache.clear();
        LicenseGroupLocalCache.clear();
        sql("delete from t_lic_group where fid = 1801", "delete from t_sec_user where fid in (1805, 1808)",
                "delete from t_sec_user_u where fid in (1805, 1808)", "delete from t_lic_assignlog where fgroupid = 1801",
                "delete from t_lic_userlicensegroup where fid in (1831, 1832, 1833)",
                "insert into t_lic_group (fid, fnumber, ftype) values (1801, 'G_SEAT18', '1')",
                "insert into t_sec_user (fid, fnumber, fphone, fenable) values (1805, 'u5', '1805', '1'), (1808, 'u8', '1808', '0')",
                "insert into t_sec_user_u (fid, fusername) values (1805, 'u5'), (1808, 'u8')",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) values"
                        + " (1831, 1805, 1801, '1', '1'), (1832, 1808, 1801, '2', '1'), (1833, 1808, 1801, '1', '1')");

        UpdateLicCom com = new UpdateLicCom();
        com.checkAssignData();

        long logId = com.getLicenseSyncLog().getPkId();
        assertEquals("[{\"fid\":1831,\"fsyncstatus\":\"1\",\"fsynclogid\":0},{\"fid\":1832,\"fsyncstatus\":\"3\",\"fsynclogid\":" + logId
                + "},{\"fid\":1833,\"fsyncstatus\":\"3\",\"fsynclogid\":" + logId + "}]",
                Host.sql("select fid, fsyncstatus, fsynclogid from t_lic_userlicensegroup where fid in (1831, 1832, 1833) order by fid"));
        // Two failed rows for u8 still give a single detail entry.
        assertEquals(1, com.getLicenseSyncLog().getLogs().size());
        LicenseSyncDetailLog detail = com.getLicenseSyncLog().getLogs().get(0);
        // The detail names the user by number, with the disabled-state reason and success false.
        assertEquals("u8 人员的状态为“禁用”。 false", detail.getUser() + " " + detail.getReason() + " " + detail.isSuccess());
        assertEquals("[{\"fuserid\":1808,\"fopdescription\":\"人员的状态为“禁用”。\"},{\"fuserid\":1808,\"fopdescription\":\"人员的状态为“禁用”。\"}]",
                Host.sql("select fuserid, fopdescription from t_lic_assignlog where fgroupid = 1801"));
    }
}
