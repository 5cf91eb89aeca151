/*
 * Checks LicenseCache with no licence imported, and the read/write lock that guards a licence
 * update. Before each test, the licence and snapshot tables are emptied and the group table is
 * reset to one group. The thread, breaker, runtime and local caches are cleared so that no answer
 * comes from an earlier test. The second test sets the high-availability and open-page system
 * properties and removes them in a finally block.
 */
package kd.bos.license.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostTestSupport;
import kd.bos.license.LocalCache.LicGroupRuntimeLocalCache;
import kd.bos.license.LocalCache.LicModuleRuntimeLocalCache;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;

class LicenseCacheTest extends HostTestSupport {
    private static final String CACHE = "kd.bos.license.service.cache.LicenseCache#";

    /**
     * Clears both the shared caches and the in-process local caches, so every call below reads the
     * reset tables.
     */
    @BeforeEach
    void noLicence() throws Exception {
        sql("delete from t_lic_license", "delete from t_lic_snapshot", "delete from t_lic_group",
                "insert into t_lic_group (fid, fnumber, ftype) values (1001, 'G1', '1')");
        ThreadCache.clear();
        LicenseCache.clearCircuitBreakerCache();
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicModuelRuntimeType());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate());
        LicGroupRuntimeLocalCache.clear();
        LicModuleRuntimeLocalCache.clear();
        LicenseGroupLocalCache.clear();
    }

    @Test
    void withoutALicenceTheChecksAnswerEmptyAndTheRefusedRuntimesOpenTheirBreakers() throws Exception {
        assertEquals(Collections.emptySet(), run(CACHE + "getUserLicenseGroups [0]"));
        assertEquals(Collections.emptySet(), run(CACHE + "getGroups [\"i15app\", \"i15obj\"]"));
        assertNull(run(CACHE + "checkAppInLicenseCtrl [\"i15app\"]"));
        // In this state the model type comes back as 3.
        assertEquals(3, run(CACHE + "getModelType"));

        // Asking for the group totals and the licensed modules is what opens the 'group' and
        // 'module' breakers checked below.
        assertEquals(Collections.emptyMap(), run(CACHE + "getGroupTotal"));
        assertEquals(Collections.emptySet(), run(CACHE + "getLicenseModules"));
        String breakers = LicenseCacheMrg.getLicenseCircuitBreakerType();
        assertEquals("DATA_LOADED", LicenseCacheMrg.getCache(breakers, "group"));
        assertEquals("DATA_LOADED", LicenseCacheMrg.getCache(breakers, "module"));
    }

    @Test
    void inHighAvailabilityModeAReadLockOfAnOpenPageHoldsOffTheUpdate() throws Exception {
        sql("delete from t_perm_adminuser", "insert into t_perm_adminuser(fuserid) values (1)");
        // Without high availability, the read lock is granted but leaves no 'read' entry in the
        // update cache.
        assertEquals(true, run(CACHE + "requireReadLock [\"P1\"]"));
        assertNull(LicenseCacheMrg.getCache(LicenseCacheMrg.getTypeLicUpdate(), "read"));
        System.setProperty("license.highavailability", "true");
        System.setProperty("host.session.pages", "P1");
        try {
            // With high availability on and P1 listed as an open page, the read lock is granted.
            // The update API is then refused with a message that an administrator is viewing trial
            // results.
            assertEquals(true, run(CACHE + "requireReadLock [\"P1\"]"));
            ApiResult refused = (ApiResult) run("kd.bos.license.UpdateLicenseApi");
            assertEquals("当前有管理员正在浏览试算结果,请稍后再试。", refused.getMessage());

            // Emptying the open-page list lets the write lock through, since P1's read lock no
            // longer holds it off.
            System.setProperty("host.session.pages", "");
            assertEquals(true, run(CACHE + "requireWriteLock"));
        } finally {
            System.clearProperty("license.highavailability");
            System.clearProperty("host.session.pages");
        }
    }
}
