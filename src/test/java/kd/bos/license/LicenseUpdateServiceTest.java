/*
 * Checks that updateLicenseGroupModule gives each group-app row with fmoduleid 0 the module whose
 * number is its biz app's number in upper case. An existing module is reused, a missing one is
 * created with the app's zh_CN name, and a row whose app is unknown stays without a module.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;

class LicenseUpdateServiceTest extends HostTestSupport {

    @Test
    void groupAppsWithoutModuleGetTheModuleOfTheirAppNumber() throws Exception {
        sql("delete from t_meta_bizapp", "delete from t_meta_bizapp_l", "delete from t_lic_module", "delete from t_lic_module_l",
                "delete from t_lic_licensedetail", "delete from t_lic_licensegroupapps",
                "insert into t_meta_bizapp (fid, fnumber, fisv) values ('APP1', 'hrmp', 'kingdee')",
                "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('L1', 'APP1', 'zh_CN', '人力')",
                "insert into t_meta_bizapp (fid, fnumber, fisv) values ('APP2', 'fi', 'kingdee')",
                "insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('L2', 'APP2', 'zh_CN', '财务')",
                "insert into t_lic_module (fid, fnumber) values (7, 'FI')",
                "insert into t_lic_licensedetail (fentryid, fid, fgroupid) values (11, 1, 1001)",
                "insert into t_lic_licensegroupapps (fdetailid, fentryid, fbizappid, fmoduleid) values (21, 11, 'APP1', 0)",
                "insert into t_lic_licensegroupapps (fdetailid, fentryid, fbizappid, fmoduleid) values (22, 11, 'APP2', 0)",
                "insert into t_lic_licensegroupapps (fdetailid, fentryid, fbizappid, fmoduleid) values (23, 11, 'NOAPP', 0)");

        run("kd.bos.license.LicenseUpdateService#updateLicenseGroupModule");

        // fi matches the seeded module FI (fid 7), which keeps no name row; hrmp has no module
        // yet, so HRMP is created and named 人力 from t_meta_bizapp_l.
        assertEquals("[{\"fnumber\":\"FI\",\"fname\":null},{\"fnumber\":\"HRMP\",\"fname\":\"人力\"}]",
                Host.sql("select m.fnumber, l.fname from t_lic_module m left join t_lic_module_l l on l.fid = m.fid order by m.fnumber"));
        // Row 23's NOAPP has no t_meta_bizapp row, so its fmoduleid still joins to no module.
        assertEquals("[{\"fdetailid\":21,\"fnumber\":\"HRMP\"},{\"fdetailid\":22,\"fnumber\":\"FI\"},{\"fdetailid\":23,\"fnumber\":null}]",
                Host.sql("select a.fdetailid, m.fnumber from t_lic_licensegroupapps a left join t_lic_module m on m.fid = a.fmoduleid order by a.fdetailid"));
    }
}
