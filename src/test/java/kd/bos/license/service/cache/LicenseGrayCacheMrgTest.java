package kd.bos.license.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/** The gray feature-info type is written through LicenseCacheMrg and read through LicenseGrayCacheMrg. */
class LicenseGrayCacheMrgTest {

    @Test
    void readsWhatLicenseCacheMrgWrote() {
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId("gray-test-tenant");
        ctx.setAccountId("gray-test-account");

        String type = LicenseGrayCacheMrg.getTypeGrayFeatureInfo();
        Map<String, String> map = new HashMap<>();
        map.put("SCHEME_1", "{\"graySchemeNumber\":\"SCHEME_1\"}");
        map.put(LicenseCacheMrg.LOADED, LicenseCacheMrg.LOADED);
        LicenseCacheMrg.putCache(type, map);

        assertEquals("{\"graySchemeNumber\":\"SCHEME_1\"}", LicenseGrayCacheMrg.getCache(type, "SCHEME_1"));
        assertEquals(map, LicenseGrayCacheMrg.getCache(type));

        LicenseGrayCacheMrg.clearAllCache();
        assertEquals(null, LicenseCacheMrg.getCache(type, "SCHEME_1"));
    }
}
