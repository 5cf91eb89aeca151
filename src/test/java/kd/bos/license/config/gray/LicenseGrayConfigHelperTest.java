/*
 * Checks that getLicenseGrayConfigImpl returns an empty map when no gray control files are found.
 */
package kd.bos.license.config.gray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;

class LicenseGrayConfigHelperTest extends HostTestSupport {

    @Test
    void missingControlFilesGiveAnEmptyMap() throws Exception {
        assertEquals(Collections.emptyMap(), run("kd.bos.license.config.gray.LicenseGrayConfigHelper#getLicenseGrayConfigImpl"));
    }
}
