package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.HostTestSupport;

class LicenseMCApiUtilTest extends HostTestSupport {

    @Test
    void theRefusingManagementCentreLeadsCallersToTheirFailurePaths() {
        Map<?, ?> answer = LicenseMCApiUtil.JsonToMap(LicenseMCApiUtil.getEncryptLicFileFromMc());
        assertNotEquals("100", String.valueOf(answer.get("errorcode")));
        assertThrows(KDBizException.class, LicenseMCApiUtil::notifyMCUpdateGrayLic);
        assertFalse(LicenseUtil.resetLicenceScheme("t1", "a1"));
    }
}
