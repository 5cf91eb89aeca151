/*
 * Checks how two switches stored in t_bas_sysparam read fvalue: the app-scoped legal_person_assign
 * takes true in any letter case, while the custom DELETE_LICENSE_BLANKDETAIL is on only for
 * exactly 'true'.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;

class LicenseServiceUtilTest extends HostTestSupport {
    private static final String UTIL = "kd.bos.license.LicenseServiceUtil#";

    @Test
    void appSwitchesTakeTrueInAnyCaseAndCustomSwitchesOnlyExactTrue() throws Exception {
        sql("delete from t_bas_sysparam where fname in ('legal_person_assign', 'DELETE_LICENSE_BLANKDETAIL')",
                "insert into t_bas_sysparam (ftype, fappid, fname, fvalue) values ('app', '83bfebc8000037ac', 'legal_person_assign', 'TRUE')",
                "insert into t_bas_sysparam (ftype, fname, fvalue) values ('custom', 'DELETE_LICENSE_BLANKDETAIL', 'True')");
        assertEquals(true, run(UTIL + "isEnableLegalPersonAssign"));
        // 'True' differs from 'true' only in case, and the custom switch does not accept that.
        assertEquals(false, run(UTIL + "isEnableDeleteBlankDetail"));

        sql("update t_bas_sysparam set fvalue = '1' where fname = 'legal_person_assign'",
                "update t_bas_sysparam set fvalue = 'true' where fname = 'DELETE_LICENSE_BLANKDETAIL'");
        // '1' is not a spelling of true, so the app switch now reads as off.
        assertEquals(false, run(UTIL + "isEnableLegalPersonAssign"));
        assertEquals(true, run(UTIL + "isEnableDeleteBlankDetail"));
        // Removes both rows so later tests see the switches unset.
        sql("delete from t_bas_sysparam where fname in ('legal_person_assign', 'DELETE_LICENSE_BLANKDETAIL')");
    }
}
