/*
 * Checks reloadLicCache: only user 0 may reload, and the outcome depends on whether licence
 * details exist without a system snapshot. With neither, the reload succeeds and writes a snapshot
 * row of type 2. With details present, the refused download makes it fail.
 */
package kd.bos.license.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.openapi.common.result.CustomApiResult;

class LicenseReloadCacheControllerTest extends HostTestSupport {

    @Test
    void onlyUserZeroReloadsAndGetsWhatTheReloadComputes() throws Exception {
        sql("delete from t_lic_snapshot", "delete from t_lic_licensedetail");
        LicenseCacheMrg.clearAllCache();
        // Clears caches so the reload reads the emptied tables.
        ThreadCache.clear();
        user(1);
        assertEquals("当前用户无权访问。", reload().getMessage());

        // No system snapshot and no licence details: an empty system snapshot row is written.
        user(0);
        assertEquals(Boolean.TRUE, reload().getData());
        assertEquals("2", query("select fsnapshottype from t_lic_snapshot").get(0).get("fsnapshottype"));

        // No system snapshot but licence details: the management centre refuses the download.
        sql("delete from t_lic_snapshot", "insert into t_lic_licensedetail (fentryid, fid, fgroupid) values (1, 1, 1001)");
        assertEquals("重建许可缓存失败。", reload().getMessage());
        // Removes the detail so later tests see none.
        sql("delete from t_lic_licensedetail");
    }

    /**
     * Calls the reload as the current user and returns its result for message or data checks.
     */
    private static CustomApiResult<?> reload() throws Exception {
        return (CustomApiResult<?>) run("kd.bos.license.api.LicenseReloadCacheController#reloadLicCache");
    }
}
