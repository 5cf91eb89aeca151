package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;

class LicenseUpdateUtilTest extends HostTestSupport {

    @Test
    void fillsTheTrialTablesFromTheLiveOnesAndClearsThem() throws Exception {
        sql("delete from t_lic_license", "delete from t_lic_userlicensegroup", "delete from t_lic_license_trial",
                "delete from t_lic_userlicgroup_trial",
                "insert into t_lic_license (fid, fprodinstcode) values (1, 'P-1')",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) values (2, 5, 9, '1', '1')",
                "insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid, fsyncstatus, fstatus) values (3, 6, 9, '1', '1')");

        LicenseUpdateUtil.initTrialTable();
        assertEquals("[{\"fprodinstcode\":\"P-1\"}]", Host.sql("select fprodinstcode from t_lic_license_trial"));
        assertEquals("[{\"fid\":2}]", Host.sql("select fid from t_lic_userlicgroup_trial"));

        LicenseUpdateUtil.clearTrialTable();
        assertEquals("[]", Host.sql("select fid from t_lic_userlicgroup_trial"));
        assertEquals("[{\"fid\":1}]", Host.sql("select fid from t_lic_license"));
    }
}
