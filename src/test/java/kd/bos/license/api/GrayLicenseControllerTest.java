/*
 * Checks the gray licence update endpoint. A non-admin is denied. An admin whose download the
 * centre refuses gets status false, data isSuccess=false and a message naming the refused
 * endpoint, and no gray feature row is imported.
 */
package kd.bos.license.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.openapi.common.result.CustomApiResult;

class GrayLicenseControllerTest extends HostTestSupport {

    @Test
    void refusedUpdateImportsNoGrayLicence() throws Exception {
        // Empties admins and gray features so the first call runs as a non-admin.
        sql("delete from t_perm_adminuser", "delete from t_lic_grayfeature");
        ThreadCache.clear();
        // Clears the gray cache so no cached gray data carries over from earlier runs.
        LicenseGrayCache.clearAllCache();

        CustomApiResult<?> denied = (CustomApiResult<?>) run("kd.bos.license.api.GrayLicenseController#update");
        assertEquals("当前用户无权访问。", denied.getMessage());

        sql("insert into t_perm_adminuser(fuserid) values (1)");
        CustomApiResult<?> refused = (CustomApiResult<?>) run("kd.bos.license.api.GrayLicenseController#update");
        assertEquals(false, refused.isStatus());
        assertEquals("{isSuccess=false}", String.valueOf(refused.getData()));
        assertEquals("从管理中心下载灰度许可失败，原因：licence request refused by the management centre "
                + "(/kapi/app/mc/getgraylicensebytenantid)。", refused.getMessage());
        assertEquals("[]", kd.bos.host.Host.sql("select fid from t_lic_grayfeature"));
    }
}
