/*
 * Seeds one gray feature scheme and runs the preset upgrade service. The after phase is expected
 * to succeed while the scheme table keeps only the seeded row.
 */
package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.service.upgrade.UpgradeResult;

class LicenseGrayFeatureSchemePresetService4GPTTest extends HostTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void reportsSuccessAndKeepsSchemesWhenTheControlFileCannotBeParsed() throws Exception {
        sql("delete from t_lic_grayfeaturescheme", "insert into t_lic_grayfeaturescheme (fid, fnumber) values (1401, 'S1')");

        Map<String, UpgradeResult> results = (Map<String, UpgradeResult>) run("kd.bos.license.service.LicenseGrayFeatureSchemePresetService4GPT");

        assertTrue(results.get("after").isSuccess());
        // Host.sql answers the rows as a JSON array, so this string shows that S1 is the only
        // scheme left.
        assertEquals("[{\"fnumber\":\"S1\"}]", Host.sql("select fnumber from t_lic_grayfeaturescheme"));
    }
}
