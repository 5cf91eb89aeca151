/*
 * Bundles a tenant's license snapshots and user license group snapshots with display flags into
 * one serializable object. Neither constructor touches tempLic, showWaterMark, sceneType or
 * tenantId, so these keep their field defaults until a setter runs.
 */
package kd.bos.license.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 授权快照
 */

public class LicenseGeneralSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    public LicenseGeneralSnapshot(){}
    /**
     * Stores the given list references as they are; a null argument makes the matching getter
     * return null.
     */
    public LicenseGeneralSnapshot(List<LicenseSnapshot> licenseSnapshots, List<UserLicGroupSnapshot> userLicGroupSnapshots) {
        this.licenseSnapshots = licenseSnapshots;
        this.userLicGroupSnapshots = userLicGroupSnapshots;
    }

    public List<LicenseSnapshot> getLicenseSnapshots() {
        return licenseSnapshots;
    }

    public void setLicenseSnapshots(List<LicenseSnapshot> licenseSnapshots) {
        this.licenseSnapshots = licenseSnapshots;
    }

    public List<UserLicGroupSnapshot> getUserLicGroupSnapshots() {
        return userLicGroupSnapshots;
    }

    public void setUserLicGroupSnapshots(List<UserLicGroupSnapshot> userLicGroupSnapshots) {
        this.userLicGroupSnapshots = userLicGroupSnapshots;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isTempLic() {
        return tempLic;
    }

    public void setTempLic(boolean tempLic) {
        this.tempLic = tempLic;
    }


    private List<LicenseSnapshot> licenseSnapshots;
    private List<UserLicGroupSnapshot> userLicGroupSnapshots;
    /**
     * Defaults differ by field: a new snapshot is not temporary, shows the watermark and has an
     * empty scene type, while tenantId starts null.
     */
    private boolean tempLic = false;
    private boolean showWaterMark = true;
    private String sceneType = "";

    public boolean isShowWaterMark() {
        return showWaterMark;
    }

    public void setShowWaterMark(boolean showWaterMark) {
        this.showWaterMark = showWaterMark;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    private String tenantId;
}
