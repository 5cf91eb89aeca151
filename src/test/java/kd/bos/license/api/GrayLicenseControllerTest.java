package kd.bos.license.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.service.cache.LicenseGrayCacheMrg;
import kd.bos.openapi.common.result.CustomApiResult;

class GrayLicenseControllerTest extends HostTestSupport {

    @Test
    void refusedUpdateKeepsGrayFeaturesAndCaches() throws Exception {
        sql("delete from t_perm_adminuser", "delete from t_lic_grayfeature",
                "insert into t_lic_grayfeature (fid, fschemeid, fstatus) values (1, 5, '10')");
        ThreadCache.clear();
        LicenseGrayCache.clearAllCache();
        Map<String, String> features = new HashMap<>();
        features.put("5", "{\"graySchemeNumber\":\"G01\"}");
        features.put("G01", "{\"graySchemeNumber\":\"G01\"}");
        LicenseCacheMrg.putCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo(), features);

        CustomApiResult<?> denied = (CustomApiResult<?>) run("kd.bos.license.api.GrayLicenseController#update");
        assertEquals("当前用户无权访问。", denied.getMessage());

        sql("insert into t_perm_adminuser(fuserid) values (1)");
        CustomApiResult<?> refused = (CustomApiResult<?>) run("kd.bos.license.api.GrayLicenseController#update");
        assertEquals(false, refused.isStatus());
        assertEquals("{isSuccess=false}", String.valueOf(refused.getData()));
        assertEquals("从管理中心下载灰度许可失败，原因：licence request refused by the management centre "
                + "(/kapi/app/mc/getgraylicensebytenantid)。", refused.getMessage());
        assertEquals("[{\"fschemeid\":5,\"fstatus\":\"10\"}]", kd.bos.host.Host.sql("select fschemeid, fstatus from t_lic_grayfeature"));
        assertEquals(features, LicenseGrayCacheMrg.getCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo()));
    }
}
