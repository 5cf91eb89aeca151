package kd.bos.license.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.HostTestSupport;
import kd.bos.license.pojo.gray.GrayFeature;

class LicenseGrayCacheTest extends HostTestSupport {
    private static final String CACHE = "kd.bos.license.service.cache.LicenseGrayCache#";

    @BeforeEach
    void seed() throws Exception {
        sql("delete from t_lic_grayfeature", "delete from t_lic_grayfeaturescheme", "delete from t_lic_grayfeatschecld",
                "delete from t_lic_grayfeatscheapp", "delete from t_lic_grayfeatscheobj",
                "insert into t_lic_grayfeaturescheme (fid, fnumber) values (1, 'F1')",
                "insert into t_lic_grayfeatscheapp (fentryid, fid, fappid, fappnum, fproduct, fisblack) values (11, 1, 'A1', 'app1', 1, '1')",
                "insert into t_lic_grayfeature (fid, fschemeid, fstatus, fbegindate, fenddate)"
                        + " values (31, 1, '10', DATEADD('DAY', -10, CURRENT_TIMESTAMP), DATEADD('DAY', 3, CURRENT_TIMESTAMP))");
        LicenseGrayCache.clearAllCache();
        LicenseGrayLocalCache.replaceRemindGrayLic(new HashMap<>());
    }

    @Test
    void answersFromTheFeaturesInForceEndingWithinSevenDays() throws Exception {
        assertEquals(true, run(CACHE + "isImportedGrayLic"));
        assertEquals(true, run(CACHE + "isGrayLicExpiringSoon"));
        assertEquals("{app1={valid=1}}", String.valueOf(run(CACHE + "getAllGrayAppLabelInfo")));
        // The gray licence download is refused, so no feature end date is known and no reminder is given.
        assertNull(run(CACHE + "getExpiringGrayEndDate [1, \"ent1\", \"app1\", \"cloud1\"]"));

        LicenseGrayCache.clearAllCache();
        sql("update t_lic_grayfeature set fenddate = DATEADD('DAY', 30, CURRENT_TIMESTAMP)");
        assertEquals(false, run(CACHE + "isGrayLicExpiringSoon"));
        LicenseGrayCache.clearAllCache();
        sql("update t_lic_grayfeature set fstatus = '20'");
        assertEquals(false, run(CACHE + "isImportedGrayLic"));
    }

    @Test
    void remindsOnceADayPerUserAndApp() throws Exception {
        // The feature info as a gray licence update caches it.
        Map<String, String> info = LicenseGrayCache.newGrayCacheMap(2);
        info.put("F1", SerializationUtils.toJsonString(new GrayFeature("F1", 1L, new Date(), new Date(System.currentTimeMillis() + 3 * 86400000L))));
        LicenseGrayCacheMrg.putCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo(), info);

        assertNotNull(run(CACHE + "getExpiringGrayEndDate [1, \"ent1\", \"app1\", \"cloud1\"]"));
        assertNull(run(CACHE + "getExpiringGrayEndDate [1, \"ent1\", \"app1\", \"cloud1\"]"));
        assertNotNull(run(CACHE + "getExpiringGrayEndDate [2, \"ent1\", \"app1\", \"cloud1\"]"));
    }
}
