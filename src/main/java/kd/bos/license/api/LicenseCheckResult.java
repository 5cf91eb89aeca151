/*
 * Serializable holder of one licence answer for checkPerformGroup; hasLicense starts false and
 * changes only through setHasLicense.
 */
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean hasLicense;

    public LicenseCheckResult() {
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }
}
