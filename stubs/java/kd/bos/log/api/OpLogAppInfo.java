// Stand-in for the host platform's operation log entry (written by LogServiceHelper into t_log_app).
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private String bizAppID;
    private String bizObjID;
    private String opKey;
    private MultiLangEnumBridge opName;
    private MultiLangEnumBridge opDesc;
    private long userID;
    private long orgID;

    public String getBizAppID() { return bizAppID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public String getBizObjID() { return bizObjID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public String getOpKey() { return opKey; }
    public MultiLangEnumBridge getOpName() { return opName; }
    public void setOpName(String opKey, MultiLangEnumBridge opName) { this.opKey = opKey; this.opName = opName; }
    public MultiLangEnumBridge getOpDesc() { return opDesc; }
    public void setOpDesc(MultiLangEnumBridge opDesc) { this.opDesc = opDesc; }
    public long getUserID() { return userID; }
    public void setUserID(long userID) { this.userID = userID; }
    public long getOrgID() { return orgID; }
    public void setOrgID(long orgID) { this.orgID = orgID; }
}
