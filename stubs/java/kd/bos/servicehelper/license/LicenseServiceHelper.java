// Stand-in for the host platform's licence-service facade: hands each call to the registered ILicenseService.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.service.ServiceFactory;

public class LicenseServiceHelper {
    /**
     * If no ILicenseService is registered, this returns null, and every call below throws
     * NullPointerException.
     */
    private static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }

    public static void addLog(String opName, String message) { service().addLog(opName, message); }
    public static SyncLicenseProgressInfo getUploadRegUserProgress() { return service().getUploadRegUserProgress(); }

    public static void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean updateSuccess,
            boolean downloadSuccess, boolean inUpdate, boolean inDownload) {
        service().updateUploadRegUserProgress(inSync, hasSyncNum, syncTotal, updateSuccess, downloadSuccess, inUpdate, inDownload);
    }

    public static String getPubTenantType() { return service().getPubTenantType(); }
    public static int getModeType() { return service().getModeType(); }
    public static int getTotalNumber(Long groupId) { return service().getTotalNumber(groupId); }
    public static String getProductVersion() { return service().getProductVersion(); }
    public static List<Map<String, Object>> getProductInfos() { return service().getProductInfos(); }
    public static Map<String, Object> getProductInfo() { return service().getProductInfo(); }
    public static List<CloudUserInfo> getCloudUserInfo() { return service().getCloudUserInfo(); }
    public static void addUsers2LicGroupDif(Set<Long> userIds) { service().addUsers2LicGroupDif(userIds); }
    public static Set<LicenseControlPolicy> getLicControlPolicy() { return service().getLicControlPolicy(); }
    public static LicenseCheckResult checkPerformGroup(String groupNumber) { return service().checkPerformGroup(groupNumber); }
    public static String checkAppInLicenseCtrl(String appId) { return service().checkAppInLicenseCtrl(appId); }
}
