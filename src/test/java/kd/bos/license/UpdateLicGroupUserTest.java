/*
 * Checks synUserToCloud for the two tenant types, told apart by the tenant_type entry in cache
 * type tenant_type_t1. Without that entry the call fails and logs a sync log with fsuccess 0 and
 * no details. With the entry set to true, the licence download is refused or the centre is
 * unreachable. The result, the sync log and its details then carry the failure, and the upload
 * progress flags end cleared.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class UpdateLicGroupUserTest extends HostTestSupport {
    private static final String TENANT_TYPE = "tenant_type_t1";

    @BeforeEach
    void reset() throws Exception {
        sql("delete from t_lic_licensesynclog", "delete from t_lic_licensesyncdetail");
        ThreadCache.clear();
        LicenseCacheMrg.clearAllCache();
        LicenseCacheMrg.clearCache(TENANT_TYPE);
        LicenseServiceHelper.updateUploadRegUserProgress(true, 0, 0, true, true, true, true);
    }

    @Test
    void privateTenantOnlyRewritesProgressAndPublicTenantIsRefused() throws Exception {
        Map<?, ?> privateResult = (Map<?, ?>) run("kd.bos.license.UpdateLicGroupUser#synUserToCloud [false]");
        // With no tenant_type entry the result only says 更新失败, and no detail rows are written.
        assertEquals("更新失败", privateResult.get("msg"));
        assertEquals("[{\"fsuccess\":\"0\"}]", kd.bos.host.Host.sql("select fsuccess from t_lic_licensesynclog"));
        assertEquals("[]", kd.bos.host.Host.sql("select fid from t_lic_licensesyncdetail"));

        sql("delete from t_lic_licensesynclog");
        LicenseCacheMrg.putCache(TENANT_TYPE, "tenant_type", "true");
        Map<?, ?> result = (Map<?, ?>) run("kd.bos.license.UpdateLicGroupUser#synUserToCloud [false]");
        // The refused download is reported with the centre's endpoint path, and the details hold
        // one failed entry each of log types 2 and 3.
        assertEquals(false, result.get("success"));
        assertEquals("licence request refused by the management centre (/kapi/app/mc/getlicensebytenantid)", result.get("msg"));
        assertEquals("[{\"fsuccess\":\"0\"}]", kd.bos.host.Host.sql("select fsuccess from t_lic_licensesynclog"));
        assertEquals("[{\"flogtype\":\"2\",\"fsuccess\":\"0\"},{\"flogtype\":\"3\",\"fsuccess\":\"0\"}]",
                kd.bos.host.Host.sql("select flogtype, fsuccess from t_lic_licensesyncdetail order by flogtype"));
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        // None of the four flags survives the failure.
        assertFalse(progress.isUpdateSuccess() || progress.isInSync() || progress.isInUpdate() || progress.isInDownload());
    }

    @Test
    void unreachableCentreIsNamedInResultAndLog() throws Exception {
        String mcUrl = System.getProperty("mc.server.url");
        // Port 1 on the loopback address is not served, so the download cannot connect.
        System.setProperty("mc.server.url", "http://127.0.0.1:1");
        try {
            LicenseCacheMrg.putCache(TENANT_TYPE, "tenant_type", "true");
            Map<?, ?> result = (Map<?, ?>) run("kd.bos.license.UpdateLicGroupUser#synUserToCloud [false]");
            String message = "无法访问：http://127.0.0.1:1，请检查MC地址是否正确";
            assertEquals(message, result.get("errorMsg"));
            assertEquals("[{\"flogtype\":\"2\",\"fdescription\":\"" + message + "\"}]",
                    kd.bos.host.Host.sql("select flogtype, fdescription from t_lic_licensesyncdetail"));
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            // The progress keeps only the unreachable-address part of the message, without the
            // hint to check the MC address.
            assertEquals("无法访问：http://127.0.0.1:1", progress.getDownloadMsg());
            assertFalse(progress.isUpdateSuccess() || progress.isDownloadSuccess() || progress.isInSync());
        } finally {
            // Restores the original URL so later tests reach the usual centre.
            System.setProperty("mc.server.url", mcUrl);
        }
    }
}
