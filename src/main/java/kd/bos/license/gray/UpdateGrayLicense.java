/*
 * Downloads the gray license from the management center and applies it to this node. A response
 * with errorcode 100 and a non-empty data array is handled under the distributed lock
 * "UserLicenseGroups" in three steps: GrayLicenseDao turns the array into GrayFeature records, the
 * gray-feature cache is replaced with them, and blacklist entries for their scheme numbers are
 * deleted. An empty data array instead clears the gray cache and terminates gray features, and
 * still reports failure. Every outcome is returned as a string map with "success" and "msg", plus
 * "showconfirm" for a missing-configuration error.
 */
package kd.bos.license.gray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.license.db.gray.GrayLicenseDao;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.service.cache.LicenseGrayCacheMrg;
import kd.bos.license.util.LicenseGrayUpdateStatusUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 从管理中心下载灰度许可，更新灰度特性缓存并清理对应的黑名单
 */
public class UpdateGrayLicense {

    private static Log logger = LogFactory.getLog(UpdateGrayLicense.class);
    /**
     * Shared by the three result helpers below: each writes its keys into this same map and
     * returns it, rather than building a new one.
     */
    private Map<String, String> resultMap = new HashMap<>(2);
    private static final String ERROR_CODE_KEY = "errorcode";
    private static final String DESCRIPTION_KEY = "description";
    /**
     * errorcode value in the management-center reply that marks a usable download; any other
     * value, or no errorcode, is reported as a failure.
     */
    private static final int SUCCESS_CODE = 100;

    private Map<String, String> failResult(String msg) {
        resultMap.put("success", "false");
        resultMap.put("msg", msg);
        return resultMap;
    }

    /**
     * Used only when the failure is a KDException with BosErrorCode.configNotFound, so the caller
     * can ask the user to confirm instead of just showing an error.
     */
    private Map<String, String> failResultWithConfirm(String msg) {
        resultMap.put("success", "false");
        resultMap.put("msg", msg);
        resultMap.put("showconfirm", "true");
        return resultMap;
    }

    private Map<String, String> successResult(String msg) {
        resultMap.put("success", "true");
        resultMap.put("msg", msg);
        return resultMap;
    }

    /**
     * updateType is only logged. When mcUpdateGrayLicense is true, the management center is
     * notified before the download.
     */
    public Map<String, String> downloadAndUpdateGrayLicense(String updateType, boolean mcUpdateGrayLicense) {
        logger.info("downloadAndUpdateGrayLicense：开始下载并更新灰度许可，updateType={}", updateType);
        if (mcUpdateGrayLicense) {
            try {
                // A failed notification is logged and ignored, so the download still runs against
                // whatever the management center already holds.
                LicenseMCApiUtil.notifyMCUpdateGrayLic();
            } catch (Exception e) {
                logger.error("downloadAndUpdateGrayLicense：通知管理中心更新灰度许可失败", e);
            }
        }
        String licenseLog;
        try {
            // A download failure returns at once with the exception message, before any database,
            // cache or blacklist work.
            licenseLog = LicenseMCApiUtil.getGrayLicFileFromMc();
        } catch (Exception e) {
            logger.error("downloadAndUpdateGrayLicense：从管理中心下载灰度许可失败", e);
            return failResult(e.getMessage());
        }
        // An empty reply has no JSON object, so the null check below reports it as an empty
        // response.
        JSONObject jsonObject = JSONObject.parseObject(licenseLog);
        if(jsonObject==null){
            return failResult(ResManager.loadKDString("从管理中心下载灰度许可失败，请求返回空。","UpdateGrayLicense_0","bos-license-business"));
        }
        String errorCode = jsonObject.getString(ERROR_CODE_KEY);
        String description = jsonObject.getString(DESCRIPTION_KEY);
        // errorcode arrives as a string: "100" continues into the data handling, while "101" or a
        // missing code takes the else branch, which puts the reply's description in the message.
        if (errorCode != null && Integer.parseInt(errorCode) == SUCCESS_CODE) {
            JSONArray data = jsonObject.getJSONArray("data");
            logger.info("downloadAndUpdateGrayLicense：data={}", data);
            if (data != null && data.size() > 0) {
                // The lock covers the database update, cache rebuild and blacklist cleanup
                // together, and try-with-resources releases it even when a step throws. A step
                // that fails leaves the steps before it applied.
                try (DLock dLock = DLock.createReentrant("UserLicenseGroups")) {
                    dLock.lock();
                    List<GrayFeature> list = loadGrayFeatures(data);
                    cacheGrayFeatures(list);
                    deleteGrayBlackList(list);
                } catch (Exception e) {
                    logger.error("downloadAndUpdateGrayLicense：解析灰度许可失败", e);
                    // Only the configNotFound error code gets the confirm flag; every other
                    // exception becomes a plain failure carrying its message.
                    if(e instanceof KDException && BosErrorCode.configNotFound.getCode().equals(((KDException) e).getErrorCode().getCode())){
                        return failResultWithConfirm(e.getMessage());
                    }
                    return failResult(e.getMessage());
                }
                return successResult(ResManager.loadKDString("灰度许可更新成功。","UpdateGrayLicense_3","bos-license-business"));
            } else {
                // An empty license list wipes the cached gray features and ends gray features. An
                // error here is only logged, and the result is a failure either way.
                try {
                    resetGrayLicenseCache();
                } catch (Exception e) {
                    logger.error("downloadAndUpdateGrayLicense：灰度许可为空时更新异常。", e);
                }
                return failResult(ResManager.loadKDString("更新失败，未获取到灰度许可文件。","UpdateGrayLicense_2","bos-license-business"));
            }
        } else {
            logger.info("downloadAndUpdateGrayLicense：从管理中心下载灰度许可失败，errorCode={}，description={}", errorCode, description);
            return failResult(String.format(ResManager.loadKDString("从管理中心下载灰度许可失败，原因：%1$s。","UpdateGrayLicense_1","bos-license-business"), description));
        }
    }

    /**
     * Gathers one scheme number per feature, keeping list order and any duplicates, and calls the
     * blacklist deletion only when at least one number was gathered.
     */
    private void deleteGrayBlackList(List<GrayFeature> list) {
        List<String> scheme_number = new ArrayList<>();
        list.forEach(grayFeature -> scheme_number.add(grayFeature.getGraySchemeNumber()));
        UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
        if (scheme_number.size() > 0) {
            updateGrayBlackList.deleteBlackListByFeatures(scheme_number);
        }
    }

    private void resetGrayLicenseCache() {
        LicenseGrayCache.clearAllCache();
        LicenseGrayUpdateStatusUtil.terminateGrayFeature();
    }

    /**
     * A null list throws KDException, which the caller turns into a failure result. An empty list
     * leaves the existing cache as it is. Each feature is stored as JSON under two keys, its
     * scheme id as text and its scheme number: id 5 with number "G01" gives keys "5" and "G01"
     * with the same value.
     */
    private void cacheGrayFeatures(List<GrayFeature> grayFeatures){
        if (null == grayFeatures) {
            throw new KDException(ResManager.loadKDString("灰度许可文件格式异常，暂停更新。请检查灰度许可文件。","UpdateGrayLicense_4","bos-license-business"));
        }
        if (!grayFeatures.isEmpty()) {
            Map<String, String> typeGrayFeatureInfo = LicenseGrayCache.newGrayCacheMap(16);
            for (GrayFeature grayFeature : grayFeatures) {
                String strGrayFeature = SerializationUtils.toJsonString(grayFeature);
                typeGrayFeatureInfo.put(String.valueOf(grayFeature.getGraySchemeId()), strGrayFeature);
                typeGrayFeatureInfo.put(grayFeature.getGraySchemeNumber(), strGrayFeature);
            }
            // The whole map is built before the old cache is cleared, so the time with no gray
            // features cached is only the single put that follows.
            LicenseGrayCache.clearAllCache();
            LicenseCacheMrg.putCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo(), typeGrayFeatureInfo);
        }
    }


    /**
     * Delegates the parsing of the license data to GrayLicenseDao. A null result is rejected by
     * cacheGrayFeatures.
     */
    private List<GrayFeature> loadGrayFeatures(JSONArray data) {
        GrayLicenseDao grayLicenseDao = new GrayLicenseDao();
        return grayLicenseDao.updateGrayFeatureByLicFile(data);
    }

}
