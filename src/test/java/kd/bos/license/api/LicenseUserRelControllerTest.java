/*
 * Checks rebuildLicRelBit, which rebuilds group bitmaps for the ids in groupIds. A non-admin is
 * refused, an id list holding null is a parameter error, and a valid id puts a bitmap for that
 * group into the bitmap cache. A stored bitmap that fails checking, followed by a refused
 * download, gives an error message and sets the bitMap circuit breaker to DATA_LOADED.
 */
package kd.bos.license.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.openapi.common.result.CustomApiResult;

class LicenseUserRelControllerTest extends HostTestSupport {

    @BeforeEach
    void clear() throws Exception {
        // Every test starts with user 5 not an admin, no stored bitmaps or snapshots, and a closed
        // bitMap breaker.
        sql("delete from t_perm_adminuser where fuserid = 5", "delete from t_lic_groupbitmap", "delete from t_lic_snapshot");
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserGroupBitMap());
        LicenseCache.clearCircuitBreaker("bitMap");
        ThreadCache.clear();
        user(5);
    }

    @Test
    void anAdminWithValidGroupIdsRebuildsTheGroupBitmaps() throws Exception {
        assertEquals("非管理员，不允许重建许可缓存。", rebuild("[1001]").getMessage());
        sql("insert into t_perm_adminuser (fuserid) values (5)");
        assertEquals("重建许可缓存失败,参数异常。", rebuild("[null]").getMessage());

        assertEquals(Boolean.TRUE, rebuild("[1001]").getData());
        // The cache key is the group id as text.
        assertNotNull(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserGroupBitMap(), "1001"));
    }

    @Test
    void aStoredBitmapThatFailsCheckingOpensTheBreakerWhenTheDownloadIsRefused() throws Exception {
        // The bitmap X'00' with sign 'S' is expected to fail the check on stored bitmaps.
        sql("insert into t_perm_adminuser (fuserid) values (5)",
                "insert into t_lic_groupbitmap (fid, fgroupid, fbitmap, fsign) values (1, 1001, X'00', 'S')");
        assertEquals("更新许可异常", rebuild("[1001]").getMessage());
        assertEquals("DATA_LOADED", LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "bitMap"));
        sql("delete from t_lic_groupbitmap");
        // Closes the breaker again so it cannot affect later tests.
        LicenseCache.clearCircuitBreaker("bitMap");
    }

    /**
     * groupIds is inserted as raw JSON, so "[null]" sends a null id.
     */
    private static CustomApiResult<?> rebuild(String groupIds) throws Exception {
        return (CustomApiResult<?>) run("kd.bos.license.api.LicenseUserRelController#rebuildLicRelBit [{\"groupIds\":"
                + groupIds + "}]");
    }
}
