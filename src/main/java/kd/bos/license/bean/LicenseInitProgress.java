/*
 * Serializable carrier for one integer progress value, set through the one-argument constructor or
 * the setter; the no-argument form leaves it at zero, and no range is enforced.
 */
package kd.bos.license.bean;

import java.io.Serializable;

public class LicenseInitProgress implements Serializable {
    private static final long serialVersionUID = 1L;
    private int currentProgress;

    public LicenseInitProgress() {
    }

    public LicenseInitProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }
}
