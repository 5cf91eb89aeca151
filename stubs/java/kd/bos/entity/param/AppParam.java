// Stand-in for the host platform's app parameter key: app, view type, org and account book of an app parameter read.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setViewType(String viewType) { this.viewType = viewType; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public void setActBookId(Long actBookId) { this.actBookId = actBookId; }
}
