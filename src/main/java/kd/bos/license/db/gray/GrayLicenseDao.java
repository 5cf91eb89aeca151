/*
 * Brings the stored gray-license feature records in line with an imported license file.
 * updateGrayFeatureByLicFile indexes the stored lic_grayfeature records by feature number and the
 * lic_grayfeaturescheme records by number, and first marks every granted (Success) record as
 * Suspend. It then walks the file's features: each valid one is matched to its scheme, created or
 * updated with its dates, and set back to Success. checkSoftwareCode must pass before any feature
 * is read, and checkRequiredFields gates each feature. All changed records, including those left
 * suspended, are saved in one call at the end.
 */
package kd.bos.license.db.gray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GrayLicenseDao {
    private static Log log = LogFactory.getLog(GrayLicenseDao.class);

    /**
     * 按照许可文件中的特性更新数据库中的灰度许可，文件中不再包含的已授权特性置为暂停
     * 
     * @param features 许可文件数据
     * @return List<GrayFeature> 已更新的灰度特性
     */
    public List<GrayFeature> updateGrayFeatureByLicFile(JSONArray features) {

        // A null or empty array returns null rather than an empty list, so callers must
        // null-check; nothing is loaded or saved in that case.
        if (features == null || features.size() <= 0) {
            log.info("灰度许可特性为空。");
            return null;
        }

        List<GrayFeature> grayFeatureList = new ArrayList<>(16);
        // 灰度许可库中的客户特性
        Map<Object, DynamicObject> grayFeatures =
            BusinessDataServiceHelper.loadFromCache("lic_grayfeature", null);
        // 按特性编码索引的灰度许可数据
        Map<String, DynamicObject> grayFeatureByNumbers = new HashMap<>(grayFeatures.size());
        // 初始化需要暂停的
        Map<String, DynamicObject> grayFeatureNeedSuspends = new HashMap<>(16);

        // 处理需要暂停的灰度许可
        for (Map.Entry<Object, DynamicObject> grayFeature : grayFeatures.entrySet()) {
            DynamicObject grayFeatureValue = grayFeature.getValue();
            DynamicObject feature = grayFeatureValue.getDynamicObject("grayfeature");
            if (feature == null) {
                continue;
            }
            String featureNumber = feature.getString("number");
            String status = grayFeatureValue.getString("status");
            // 已授权的特性先置为暂停
            if (GrayLicApplyStatusEnum.Success.toString().equals(status)) {
                // The status changes in memory only and reaches the database only through the
                // single save at the end, so the early returns below leave stored statuses as they
                // were.
                grayFeatureValue.set("status", GrayLicApplyStatusEnum.Suspend.toString());
                // Every record granted so far is a suspend candidate until the file names its
                // number again.
                grayFeatureNeedSuspends.put(featureNumber, grayFeatureValue);
            }
            // Only records with a non-blank number can be matched to a file feature, so blank ones
            // are never updated from the file.
            if (StringUtils.isBlank(featureNumber)) {
                continue;
            }
            grayFeatureByNumbers.put(featureNumber, grayFeatureValue);
        }

        Map<String, DynamicObject> schemeFeatureByNumbers = new HashMap<>(16);
        Map<Object, DynamicObject> schemeFeatures =
            BusinessDataServiceHelper.loadFromCache("lic_grayfeaturescheme", null);
        for (Map.Entry<Object, DynamicObject> schemeFeature : schemeFeatures.entrySet()) {
            DynamicObject schemeFeatureValue = schemeFeature.getValue();
            // If two schemes share a number, the later one in iteration order wins.
            schemeFeatureByNumbers.put(schemeFeatureValue.getString("number"), schemeFeatureValue);
        }

        // Only the first element of the array is read; it is parsed as a license object whose
        // content holds softwareCode and features.
        JSONObject licFile = JSONObject.parseObject(features.get(0).toString());
        JSONObject content = licFile.getJSONObject("content");
        // 灰度许可中，不存在授权内容
        if (content.isEmpty()) {
            return null;
        }
        // Runs before any feature is processed, so a software-code mismatch throws and nothing is
        // saved.
        checkSoftwareCode(licFile);
        JSONArray featuresArray = content.getJSONArray("features");
        // 灰度许可中，灰度特性为空
        if (featuresArray.isEmpty()) {
            return null;
        }

        // 更新的灰度许可库中的待授权数据
        List<DynamicObject> grayFeatureObjectToUpdates = new ArrayList<>(featuresArray.size());
        MainEntityType grayFeatureObjType = EntityMetadataCache.getDataEntityType("lic_grayfeature");
        for (Object feature : featuresArray) {
            JSONObject featureJsonObject = null;
            try {
                featureJsonObject = JSONObject.parseObject(feature.toString());
                String featureNumberFile = featureJsonObject.getString("number");
                // A blank result means all three dates are present. A number with no matching
                // scheme throws instead, and the catch below rethrows it.
                String checkRes = checkRequiredFields(schemeFeatureByNumbers, featureJsonObject);
                if (StringUtils.isNotBlank(checkRes)) {
                    log.info("更新数据库灰度许可，特性编码为：{}跳过，原因：{}", featureNumberFile, checkRes);
                    continue;
                }
                // 文件中仍包含该特性，无需暂停
                grayFeatureNeedSuspends.remove(featureNumberFile);
                DynamicObject grayFeatureObjectToUpdate = grayFeatureByNumbers.get(featureNumberFile);
                // The returned GrayFeature carries the scheme's id, not the gray-feature record's
                // id.
                Long fId = schemeFeatureByNumbers.get(featureNumberFile).getLong("id");
                if (grayFeatureObjectToUpdate == null) {
                    // No stored record has this number yet, so a new one is created and linked to
                    // its scheme.
                    grayFeatureObjectToUpdate = new DynamicObject(grayFeatureObjType);
                    grayFeatureObjectToUpdate.set("grayfeature",
                        schemeFeatureByNumbers.get(featureNumberFile));
                }

                Date featureJsonBeginDate = featureJsonObject.getDate("startDate");
                Date featureJsonEndDate = featureJsonObject.getDate("endDate");
                grayFeatureObjectToUpdate.set("applicationdate",
                    featureJsonObject.getDate("applyDate"));
                // The stored dates pass through LicenseUtil.getDateStartTime/getDateEndTime, while
                // the GrayFeature built below keeps the raw file dates.
                grayFeatureObjectToUpdate.set("begindate",
                    LicenseUtil.getDateStartTime(featureJsonBeginDate));
                grayFeatureObjectToUpdate.set("enddate",
                    LicenseUtil.getDateEndTime(featureJsonEndDate));
                grayFeatureObjectToUpdate.set("status",
                    GrayLicApplyStatusEnum.Success.toString());

                grayFeatureObjectToUpdates.add(grayFeatureObjectToUpdate);
                GrayFeature grayFeat = new GrayFeature(featureNumberFile, fId, featureJsonBeginDate, featureJsonEndDate);
                grayFeatureList.add(grayFeat);
                // 更新数据
                log.info("更新数据库灰度许可：number={},applicationdate={},begindate={},enddate={}", featureNumberFile,
                    featureJsonObject.getString("applyDate"),
                    featureJsonObject.getString("startDate"),
                    featureJsonObject.getString("endDate"));
            } catch (Exception e) {
                log.error("LicFileFeatureDataError-- featureJsonObject : " + featureJsonObject, e);

                // Only a configNotFound KDException, which is an unknown feature number, aborts
                // the whole import and drops every pending update. Any other failure is logged and
                // skips just this feature.
                if (e instanceof KDException
                    && BosErrorCode.configNotFound.getCode().equals(((KDException)e).getErrorCode().getCode())) {
                    throw e;
                }
            }
        }
        // Whatever is still a candidate was granted but not named in the file, so it is saved as
        // Suspend; in the example above B is suspended, and C is neither changed nor saved.
        for (Map.Entry<String, DynamicObject> stringDynamicObjectEntry : grayFeatureNeedSuspends.entrySet()) {
            grayFeatureObjectToUpdates.add((DynamicObject)stringDynamicObjectEntry.getValue());
        }

        // 保存更新数据
        if (grayFeatureObjectToUpdates.size() > 0) {
            // A single save covers new, re-granted and suspended records together.
            SaveServiceHelper.save(
                grayFeatureObjectToUpdates.toArray(new DynamicObject[grayFeatureObjectToUpdates.size()]));
        }
        // Holds only the file features that passed the checks, in file order; suspended records
        // are not included.
        return grayFeatureList;
    }

    /**
     * 校验许可文件中的软件特征码与当前产品是否匹配
     * 
     * @param licFile 许可文件
     */
    private void checkSoftwareCode(JSONObject licFile) {
        JSONObject content = licFile.getJSONObject("content");
        // A missing content object skips the check without error.
        if (content == null) {
            return;
        }

        String tidInMc = content.getString("softwareCode");
        Map<?, ?> productInfo = LicenseServiceHelper.getProductInfo();
        String tidInDb = "";
        // tidInDb is assigned inside the condition, so when productInfo is null the log shows its
        // empty initial value.
        if (StringUtils.isBlank(tidInMc) || productInfo == null
            || StringUtils.isBlank(tidInDb = (String) productInfo.get("softwareCode")) || !tidInMc.equals(tidInDb)) {
            log.info("updateGrayFeatureByLicFile#checkGrayLic:tidInMc={},tidInDb={}", tidInMc, tidInDb);
            // Thrown when either code is blank or the two differ.
            throw new KDBizException(ResManager.loadKDString(
                "客户软件特征码匹配错误，请在管理中心选择正确的灰度许可文件导入。", "GrayLicenseDao_0",
                "bos-license-business", new Object[0]));
        }
    }

    /**
     * 判断文件中的特性获取的信息中否完整，不完整返回错误信息
     * 
     * @param schemeFeatureByNumbers 客户端方案数据
     * @param featureJsonObject 许可文件中的特性
     * @return 错误信息
     */

    private String checkRequiredFields(Map<String, DynamicObject> schemeFeatureByNumbers,
        JSONObject featureJsonObject) {
        // Messages for missing dates are appended with no separator; an empty string means the
        // feature is complete.
        StringBuilder sb = new StringBuilder();
        String number = featureJsonObject.getString("number");

        // An unknown number throws rather than returning a message, so the caller aborts the
        // import instead of skipping the feature.
        if (schemeFeatureByNumbers.get(number) == null) {
            throw new KDException(BosErrorCode.configNotFound, number + " not find.");
        }

        if (featureJsonObject.getDate("startDate") == null) {
            sb.append(ResManager.loadKDString("灰度许可文件中，许可租赁起始时间为空。", "GrayLicenseDao_1",
                "bos-license-business", new Object[0]));
        }
        if (featureJsonObject.getDate("endDate") == null) {
            sb.append(ResManager.loadKDString("灰度许可文件中，许可租赁结束时间为空。", "GrayLicenseDao_2",
                "bos-license-business", new Object[0]));
        }
        if (featureJsonObject.getDate("applyDate") == null) {
            sb.append(ResManager.loadKDString("灰度许可文件中，许可申请时间为空。", "GrayLicenseDao_3",
                "bos-license-business", new Object[0]));
        }

        return sb.toString();
    }
}
