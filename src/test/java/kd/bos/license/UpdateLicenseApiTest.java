/*
 * Checks the licence update API's guards and cleanup. A non-admin is denied, and a write lock
 * already held gives the busy message. An update the centre refuses with 403 fails but leaves no
 * open transaction on the thread and the write lock free.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.tx.TX;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

class UpdateLicenseApiTest extends HostTestSupport {

    @Test
    void refusedUpdateReleasesTheWriteLockAndClosesTheTransaction() throws Exception {
        sql("delete from t_perm_adminuser");
        ThreadCache.clear();
        LicenseCacheMrg.clearAllCache();
        // Clears the ctrl circuit breaker and the licence-update cache so earlier tests cannot
        // change the path the call takes.
        LicenseCache.clearCircuitBreaker("ctrl");
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate());
        ApiResult denied = (ApiResult) run("kd.bos.license.UpdateLicenseApi");
        assertEquals("当前用户无权访问。", denied.getMessage());

        sql("insert into t_perm_adminuser(fuserid) values (1)");
        // With high availability on, the API needs the write lock, so a lock held here blocks it.
        System.setProperty("license.highavailability", "true");
        try {
            assertTrue(LicenseCache.requireWriteLock());
            ApiResult locked = (ApiResult) run("kd.bos.license.UpdateLicenseApi");
            assertEquals("当前有管理员正在浏览试算结果,请稍后再试。", locked.getMessage());
            LicenseCache.releaseWriteLock();

            ApiResult refused = (ApiResult) run("kd.bos.license.UpdateLicenseApi");
            assertFalse(refused.isSuccess());
            assertEquals("MC错误代码：403。", refused.getMessage());
            assertNull(TX.currentConnection());
            // Taking the lock again succeeds, which shows that the refused update released it.
            assertTrue(LicenseCache.requireWriteLock());
            LicenseCache.releaseWriteLock();
        } finally {
            System.clearProperty("license.highavailability");
        }
    }
}
