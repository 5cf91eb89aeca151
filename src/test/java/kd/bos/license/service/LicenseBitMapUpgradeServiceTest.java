/*
 * Runs the bitmap upgrade service with one group and one user assignment seeded and no cached
 * group totals, then checks both phases. The before phase fails with an AES-256 hint and writes no
 * snapshot. The after phase succeeds but writes no bitmap row.
 */
package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.service.upgrade.UpgradeResult;

class LicenseBitMapUpgradeServiceTest extends HostTestSupport {

    @Test
    void beforeFailsWithoutAKeyAndAfterWritesNoBitmapWithoutCachedTotals() throws Exception {
        sql("delete from t_lic_snapshot", "delete from t_lic_groupbitmap", "delete from t_lic_userlicensegroup",
                "delete from t_lic_group", "insert into t_lic_group (fid, fnumber, ftype) values (1001, 'G1', '1')",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) values (1, 7, 1001, '1')");
        // Clearing the group runtime cache removes any cached totals, which is the condition under
        // which the after phase has nothing to write.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
        ThreadCache.clear();

        // Running the service class answers a map of results keyed by phase name.
        Map<?, ?> results = (Map<?, ?>) run("kd.bos.license.service.LicenseBitMapUpgradeService");
        UpgradeResult before = (UpgradeResult) results.get("before");
        UpgradeResult after = (UpgradeResult) results.get("after");
        assertEquals("please check jdk aes-256。", before.getErrorInfo());
        assertEquals(false, before.isSuccess());
        assertEquals(0, query("select fid from t_lic_snapshot").size());
        assertTrue(after.isSuccess());
        assertEquals(0, query("select fid from t_lic_groupbitmap").size());
        // Removes the seeded rows so that other tests do not see them.
        sql("delete from t_lic_userlicensegroup", "delete from t_lic_group");
    }
}
