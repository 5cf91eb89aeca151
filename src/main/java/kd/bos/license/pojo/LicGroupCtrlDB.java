/*
 * Plain holder linking an app id and object id to a group id and module id. No checks are made, so
 * any field may be null, and the no-argument constructor leaves all four unset for the setters to
 * fill.
 */
package kd.bos.license.pojo;

public class LicGroupCtrlDB {
    private String appId;
    private String objId;
    private Long groupId;
    private Long moduleId;
    public LicGroupCtrlDB(){

    }


    public LicGroupCtrlDB(String appId, String objId, Long groupId, Long moduleId) {
        this.appId = appId;
        this.objId = objId;
        this.groupId = groupId;
        this.moduleId = moduleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }
}
