/*
 * Declares the licence service as abstract methods only, with no fields or default bodies, so what
 * each call does rests with the class that implements it.
 */
package kd.bos.license.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.config.LicenseConfig;

/**
 * The licence service: assignment logs and control lists for other apps, and the answers the host's
 * LicenseServiceHelper hands on.
 */
public interface ILicenseService {
    void addAssignLogs(List<LicenseAssignLog> logs);

    LicenseConfig getLicenseConfig();

    String getLicenseConfig(String fileName);

    void addLog(String opName, String message);

    SyncLicenseProgressInfo getUploadRegUserProgress();

    /**
     * The parameters match the fields of SyncLicenseProgressInfo that getUploadRegUserProgress
     * returns, minus the two message strings. Note that inUpdate comes before inDownload here, so
     * callers must watch the argument order.
     */
    void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean updateSuccess,
            boolean downloadSuccess, boolean inUpdate, boolean inDownload);

    String getPubTenantType();

    int getModeType();

    int getTotalNumber(Long groupId);

    String getProductVersion();

    List<Map<String, Object>> getProductInfos();

    Map<String, Object> getProductInfo();

    List<CloudUserInfo> getCloudUserInfo();

    void addUsers2LicGroupDif(Set<Long> userIds);

    Set<LicenseControlPolicy> getLicControlPolicy();

    /**
     * The answer is a LicenseCheckResult, whose one field, hasLicense, reads false unless it has
     * been set.
     */
    LicenseCheckResult checkPerformGroup(String groupNumber);

    String checkAppInLicenseCtrl(String appId);
}
