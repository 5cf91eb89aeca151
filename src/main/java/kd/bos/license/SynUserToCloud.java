/*
 * Builds a one-entry map from the product instance code, read from the first lic_license row, to
 * the cloud user list that LicenseServiceHelper returns. If there are no license rows, both
 * overloads return an empty map. The second overload can first download and update license users
 * to fill an empty license table.
 */
package kd.bos.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class SynUserToCloud {
    private static Log log = LogFactory.getLog(SynUserToCloud.class);

    public static Map<String, List<CloudUserInfo>> assembleCloudUserInfo() throws Exception {
        Map<String, List<CloudUserInfo>> reList = new HashMap<>(1);
        List<CloudUserInfo> userInfoJson = null;
        // Only the first row's prodinstcode is used; any further rows are ignored.
        DynamicObjectCollection query = QueryServiceHelper.query("lic_license", "prodinstcode", null);
        if (CollectionUtils.isEmpty(query)) {
            return reList;
        }
        userInfoJson = LicenseServiceHelper.getCloudUserInfo();
        reList.put(query.get(0).getString("prodinstcode"), userInfoJson);
        return reList;
    }

    /**
     * When isExport is true, no download is tried and an empty table just gives an empty map.
     */
    public static Map<String, List<CloudUserInfo>> assembleCloudUserInfo(boolean isExport, LicenseSyncLog licSyncLog)
        throws Exception {
        Map<String, List<CloudUserInfo>> reList = new HashMap<>(1);
        List<CloudUserInfo> userInfoJson = null;
        DynamicObjectCollection query = QueryServiceHelper.query("lic_license", "prodinstcode", null);
        if (!isExport && CollectionUtils.isEmpty(query)) {
            // 许可数据为空时先下载并更新许可用户
            try {
                // On success, the table is queried again so the new rows are seen. A false result
                // logs an error and returns the empty map. An exception is logged and rethrown to
                // the caller.
                boolean re = new UpdateLicGroupUser().downloadAndUpdateLicUser(true, licSyncLog, false);
                if (re) {
                    query = QueryServiceHelper.query("lic_license", "prodinstcode", null);
                } else {
                    log.error("SynUserToCloud : assembleCloudUserInfo第一次更新失败");
                    return reList;
                }
            } catch (Exception e)

            {
                log.error("SynUserToCloud : assembleCloudUserInfo更新失败 : " + e);
                throw e;
            }

        }
        // The download can succeed and still leave the table empty; this check covers that case
        // and the export case.
        if (CollectionUtils.isEmpty(query)) {
            return reList;
        }
        userInfoJson = LicenseServiceHelper.getCloudUserInfo();
        reList.put(query.get(0).getString("prodinstcode"), userInfoJson);
        return reList;
    }

}
