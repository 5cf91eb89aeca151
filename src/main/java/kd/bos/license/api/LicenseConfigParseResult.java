/*
 * Outcome of parsing a gray control file, built through the two factories: success() sets success
 * to true with no message, and fail(message) leaves success false and keeps the message.
 */
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseConfigParseResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;

    /**
     * A result made here reads as failed, with a null message.
     */
    public LicenseConfigParseResult() {
    }

    public static LicenseConfigParseResult success() {
        LicenseConfigParseResult r = new LicenseConfigParseResult();
        r.success = true;
        return r;
    }

    public static LicenseConfigParseResult fail(String message) {
        LicenseConfigParseResult r = new LicenseConfigParseResult();
        r.message = message;
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
