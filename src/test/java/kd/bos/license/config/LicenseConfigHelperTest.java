/*
 * Checks LicenseConfigHelper. A config path that does not exist raises a KDException with
 * configNotFound. An ISV control list whose signature does not verify is left out of the loaded
 * config. Loading it then sets the isvCtrl circuit breaker to DATA_LOADED and writes an app log
 * entry for the load.
 */
package kd.bos.license.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

class LicenseConfigHelperTest extends HostTestSupport {
    private static final String HELPER = "kd.bos.license.config.LicenseConfigHelper#";

    @Test
    void aMissingFileIsNotFoundAndAnIsvListThatCannotBeVerifiedOpensItsBreaker() throws Exception {
        // Seeds ISV product ISVP with a control list that maps app1/obj1 to group 1001 and carries
        // a signature that is expected not to verify.
        sql("delete from t_lic_isvprod", "delete from t_lic_licctrllist", "delete from t_log_app",
                "insert into t_lic_isvprod (fid, fprodnumber, fisvnumber) values ('P1', 'ISVP', 'isv1')",
                "insert into t_lic_licctrllist (fid, fprodnumber, flicctrllist, fsignature) values (1, 'ISVP', "
                        + "'<LicenseControl><AppBizObjGroupMaps><AppBizObjGroupMap BizModule=\"app1\" ObjectId=\"obj1\" "
                        + "ApplicationGroupId=\"1001\"/></AppBizObjGroupMaps></LicenseControl>', 'c2lnbg==')");
        ThreadCache.clear();
        // Clears the breakers so the isvCtrl breaker starts closed.
        LicenseCache.clearCircuitBreakerCache();

        // run wraps the thrown exception, so its cause is the helper's KDException.
        KDException missing = (KDException) assertThrows(InvocationTargetException.class,
                () -> run(HELPER + "getLicenseConfig [\"/i15/missing.config\"]")).getCause();
        assertEquals(BosErrorCode.configNotFound, missing.getErrorCode());

        LicenseConfig config = (LicenseConfig) run(HELPER + "getLicenseConfigImpl");
        // The app1/obj1 mapping of the unverified list does not reach the config.
        assertTrue(config.getAppBizObjGroupCol().isEmpty());
        assertEquals("DATA_LOADED", LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "isvCtrl"));
        assertEquals("[{\"fopname\":\"加载ISV控制清单\"}]", Host.sql("select fopname from t_log_app"));
        // Removes the ISV rows so later config loads see none.
        sql("delete from t_lic_isvprod", "delete from t_lic_licctrllist");
    }
}
