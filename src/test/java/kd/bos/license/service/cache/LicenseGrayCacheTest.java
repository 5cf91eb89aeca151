package kd.bos.license.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;

/** Schemes are in place but no gray licence was imported: nothing is in force and nothing expires. */
class LicenseGrayCacheTest extends HostTestSupport {
    private static final String CACHE = "kd.bos.license.service.cache.LicenseGrayCache#";

    @Test
    void answersWithoutAnImportedGrayLicence() throws Exception {
        sql("delete from t_lic_grayfeature", "delete from t_lic_grayfeaturescheme", "delete from t_lic_grayfeatschecld",
                "delete from t_lic_grayfeatscheapp", "delete from t_lic_grayfeatscheobj",
                "insert into t_lic_grayfeaturescheme (fid, fnumber) values (1, 'F1')",
                "insert into t_lic_grayfeatscheapp (fentryid, fid, fappid, fappnum, fproduct, fisblack) values (11, 1, 'A1', 'app1', 1, '1')");
        LicenseGrayCache.clearAllCache();

        assertEquals(false, run(CACHE + "isImportedGrayLic"));
        assertEquals(false, run(CACHE + "isGrayLicExpiringSoon"));
        // The app is black-listed by the scheme, but the gray licence download is refused, so no end date is known.
        assertNull(run(CACHE + "getExpiringGrayEndDate [1, \"ent1\", \"app1\", \"cloud1\"]"));
    }
}
