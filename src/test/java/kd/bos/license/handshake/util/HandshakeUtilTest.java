/*
 * Seeds two handshake check records due three days ahead, then calls getHandshakeInfo once with
 * the tenant-type flag set to true and once with it set to false. Caches are cleared first, so
 * each answer rests on the flag put just before the call.
 */
package kd.bos.license.handshake.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * Stop and update deadlines three days ahead: with no decryptable licence they match no licensed
 * product, so no tip is given and the records stay.
 */
class HandshakeUtilTest extends HostTestSupport {
    private static final String UTIL = "kd.bos.license.handshake.util.HandshakeUtil#";

    @Test
    void givesNoNoticeWithoutALicenceAndNothingForAPublicTenant() throws Exception {
        LicenseCacheMrg.clearAllCache();
        ThreadCache.clear();
        sql("delete from T_Lic_CheckRecord", "delete from t_lic_snapshot");
        // This is three days in milliseconds, 3*24*60*60*1000 = 259,200,000, added to now. The L
        // suffix keeps the product in long arithmetic.
        long due = System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L;
        for (String key : new String[] {"HandshakeSuccessAndStop", "HandshakeSuccessAndUpdateOrIgnore"}) {
            // Each record value is the deadline and the serial joined by '#'.
            run("kd.bos.license.handshake.record.CheckRecord#saveRecord [\"" + key + "\",\"" + due + "#SN1\"]");
        }

        run("kd.bos.license.service.cache.LicenseCacheMrg#putCache [\"tenant_type_t1\",\"tenant_type\",\"true\"]");
        // With the flag true, the call answers null rather than an empty list.
        assertEquals(null, run(UTIL + "getHandshakeInfo"));

        run("kd.bos.license.service.cache.LicenseCacheMrg#putCache [\"tenant_type_t1\",\"tenant_type\",\"false\"]");
        assertEquals(Collections.emptyList(), run(UTIL + "getHandshakeInfo"));
        // A count of two shows that neither call deleted a record, even with the deadlines this
        // near.
        assertEquals(2, query("select fid from T_Lic_CheckRecord").size());
    }
}
