/*
 * Drives the snapshot-update API through its error codes in the order it checks them: admin rights
 * first, then empty input, then decryption. A snapshot that cannot be decrypted yields exception,
 * a sync log with fsuccess 0, a detail whose description starts with the update-failed text, and
 * no saved snapshot.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;
import kd.bos.openapi.common.result.CustomApiResult;

class LicenseSnapShotApiTest extends HostTestSupport {

    @Test
    void adminIsCheckedBeforeInputAndASnapshotThatCannotBeDecryptedFails() throws Exception {
        sql("delete from t_perm_adminuser where fuserid = 5", "delete from t_lic_snapshot",
                "delete from t_lic_licensesyncdetail", "delete from t_lic_licensesynclog");
        user(5);
        // Empty input would also give nullParam, so noAdmin here shows that the admin check runs
        // first.
        assertEquals("noAdmin", update(""));
        sql("insert into t_perm_adminuser (fuserid) values (5)");
        assertEquals("nullParam", update(""));

        // No key is made, so the snapshot does not decrypt: the restore fails and logs why.
        assertEquals("exception", update("00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF"));
        assertEquals("0", query("select fsuccess from t_lic_licensesynclog").get(0).get("fsuccess"));
        assertTrue(query("select fdescription from t_lic_licensesyncdetail").get(0).get("fdescription").toString()
                .startsWith("许可更新失败"));
        assertEquals(0, query("select fid from t_lic_snapshot").size());
    }

    /**
     * Passes the snapshot as the one JSON string argument and keeps only the result's error code.
     */
    private static String update(String snapshot) throws Exception {
        return ((CustomApiResult<?>) run("kd.bos.license.LicenseSnapShotApi#updateBySnapshot [\"" + snapshot + "\"]"))
                .getErrorCode();
    }
}
