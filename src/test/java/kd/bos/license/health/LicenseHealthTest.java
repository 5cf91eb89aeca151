/*
 * Seeds the licence group, module and group-control tables, then drives two LicenseHealth checks,
 * each with a JSON product list as its third argument. checkGroupandModule answers a map from
 * product to group to sub-module codes. checkXCSPLicense answers a message when the module end
 * date falls short of the licence expiry, and null otherwise. The control row and the breaker
 * entry set here are removed at the end, so later tests start without them.
 */
package kd.bos.license.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

class LicenseHealthTest extends HostTestSupport {
    private static final String HEALTH = "kd.bos.license.health.LicenseHealth#";

    @Test
    void checksComputeFromTheGroupModuleAndControlTables() throws Exception {
        sql("delete from t_lic_group", "delete from t_lic_module", "delete from t_lic_licensegroupctrl",
                "insert into t_lic_group (fid, fnumber, ftype) values (1001, 'G_FI', '1')",
                "insert into t_lic_module (fid, fnumber) values (2001, 'HR1')",
                "insert into t_lic_module (fid, fnumber) values (2002, 'SYS_XC')",
                "insert into t_lic_licensegroupctrl (fid, fgroupid, fbizappid, fbizobjectid, fmoduleid)"
                        + " values (1, 2314657831325859840, '18XSXYEL8//U', 'H2', 2002)");
        // A fresh account has no control list cached yet. The control-list files failed to load
        // lately, so the list is served from the table alone.
        RequestContext.get().setAccountId("health");
        // Opens the 'ctrl' breaker for half an hour, which is the state the comment above
        // describes.
        LicenseCacheMrg.putHalfAnHourCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "DATA_LOADED");
        String products = "[{\"content\":{\"softwareName\":\"P1\",\"moduleDetails\":[{\"moduleName\":\"G_HR\",\"subModules\":"
                + "[{\"simpleCode\":\"HR1\"},{\"simpleCode\":\"HR2\"}]}]}},{\"content\":{\"softwareName\":\"P2\",\"moduleDetails\":"
                + "[{\"moduleName\":\"G_FI\",\"subModules\":[{\"simpleCode\":\"FI1\"}]}]}}]";
        // Only P1/G_HR/HR2 is expected. HR1 is seeded in the module table, and P2, whose group
        // G_FI is seeded in t_lic_group, yields nothing.
        assertEquals(Collections.singletonMap("P1", Collections.singletonMap("G_HR", Set.of("HR2"))),
                run(HEALTH + "checkGroupandModule [null, null, " + quote(products) + "]"));

        String xcsp = "[{\"content\":{\"productTag\":\"PN-05-2021-0001\",\"productVersion\":8.0,\"createDate\":\"2026-01-01\","
                + "\"expireDate\":\"2099-12-31\",\"moduleDetails\":[{\"moduleName\":\"XCSP\",\"beginDate\":\"2026-01-01\",\"endDate\":\"2098-12-31\"}]}}]";
        // A module end date one year short of the licence expiry gives this message, which names
        // the expiry date as the minimum.
        assertEquals("“信创适配器”许可分组结束日期需大于或等于2099-12-31（许可的租赁结束时间）。",
                run(HEALTH + "checkXCSPLicense [null, null, " + quote(xcsp) + "]"));
        // Making the module end date equal to the expiry clears the message, so an equal date is
        // enough.
        assertNull(run(HEALTH + "checkXCSPLicense [null, null, " + quote(xcsp.replace("2098", "2099")) + "]"));

        // Removes the control row and closes the breaker again, so neither leaks into other tests.
        sql("delete from t_lic_licensegroupctrl");
        LicenseCache.clearCircuitBreaker("ctrl");
    }

    private static String quote(String json) {
        // Encodes the JSON text as a JSON string literal, with its quotes escaped, so the whole
        // list passes as a single string argument.
        return JSON.toJSONString(json);
    }
}
