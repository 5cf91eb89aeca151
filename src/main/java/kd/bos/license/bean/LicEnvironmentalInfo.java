/*
 * Serializable set of licence environment flags, cached per account by LicEnvironLocalCache. It
 * holds two booleans and three strings, each with a getter and a setter.
 */
package kd.bos.license.bean;

import java.io.Serializable;

public class LicEnvironmentalInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean temLic;
    private boolean showWaterMark;
    private String sceneType;
    private String modeType;
    private String deploymentStatus;

    /**
     * Leaves both flags false and the three strings null until the setters run.
     */
    public LicEnvironmentalInfo() {
    }

    /**
     * Sets all five fields in one call, in the order temLic, showWaterMark, sceneType, modeType,
     * deploymentStatus. The last three are all strings, so swapped arguments still compile.
     */
    public LicEnvironmentalInfo(boolean temLic, boolean showWaterMark, String sceneType, String modeType, String deploymentStatus) {
        this.temLic = temLic;
        this.showWaterMark = showWaterMark;
        this.sceneType = sceneType;
        this.modeType = modeType;
        this.deploymentStatus = deploymentStatus;
    }

    public boolean isTemLic() {
        return temLic;
    }

    public void setTemLic(boolean temLic) {
        this.temLic = temLic;
    }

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

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getDeploymentStatus() {
        return deploymentStatus;
    }

    public void setDeploymentStatus(String deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }
}
