package kd.bos.license.config.gray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;
import kd.bos.license.api.LicenseConfigParseResult;

class LicenseGrayConfigHelperTest extends HostTestSupport {

    @Test
    void missingControlFilesGiveAFailedParseAndAnEmptyMap() throws Exception {
        LicenseConfigParseResult result = (LicenseConfigParseResult) run(
                "kd.bos.license.config.gray.LicenseGrayConfigHelper#parseLicenseGrayControlFile [\"/i15/missing.config\"]");
        assertFalse(result.isSuccess());
        assertEquals("/i15/missing.config not found ", result.getMessage());
        assertEquals(Collections.emptyMap(), run("kd.bos.license.config.gray.LicenseGrayConfigHelper#getLicenseGrayConfigImpl"));
    }
}
