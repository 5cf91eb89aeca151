/*
 * Keeps gray-release blacklist entries at cloud, app and entity level in step with gray feature
 * schemes. Saving looks up the given feature numbers in lic_grayfeaturescheme and drops features
 * whose applied status is Success or Suspend. It then gathers the cloud, app and entity entries
 * flagged as black, each number once, and hands them to GrayBlackListServiceHelper before clearing
 * the gray feature cache. Deleting starts either from scheme ids, which read the three scheme
 * child tables directly, or from feature numbers. The id path passes each level to a delete method
 * that first keeps only numbers still found in the metadata tables, using buildInClause and
 * indexByNumber.
 */
package kd.bos.license.gray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;
import kd.bos.util.CollectionUtils;

public class UpdateGrayBlackList {

    private static Log log = LogFactory.getLog(UpdateGrayBlackList.class);

    /**
     * The caller's list is changed in place: features that are already Success or Suspend are
     * removed from it. It must therefore be a modifiable list, because Iterator.remove on an
     * unmodifiable list throws.
     */
    public void saveBlackListByFeatures(List<String> features) {
        // Null or empty input fails at once, before any query runs.
        if (CollectionUtils.isEmpty(features)) {
            throw new KDBizException(ResManager.loadKDString("特性编码为空。", "UpdateGrayBlackList_0", "bos-license-business", new Object[0]));
        }
        //————————————————————灰度特性状态判断————————————————————
        DynamicObjectCollection grayFeatStatusColl = QueryServiceHelper.query("lic_grayfeature",
                "grayfeature.number,status",
                new QFilter("grayfeature.number", "in", features).toArray());
        // Features with no lic_grayfeature row are kept and still go to the blacklist; only a
        // found Success or Suspend status removes them.
        if (CollectionUtils.isNotEmpty(grayFeatStatusColl)) {
            Map<String, DynamicObject> featNum2DynObjMap = new HashMap<>(grayFeatStatusColl.size());
            for (DynamicObject dynObj : grayFeatStatusColl) {
                // If one number has several status rows, the last row read wins.
                featNum2DynObjMap.put(dynObj.getString("grayfeature.number"), dynObj);
            }
            Iterator<String> iterator = features.iterator();
            while (iterator.hasNext()) {
                String featureNumber = iterator.next();
                // 如果特性对应的状态是成功或者暂停生效，则不加黑名单
                if (featNum2DynObjMap.containsKey(featureNumber) &&
                        (GrayLicApplyStatusEnum.Success.toString().equals(featNum2DynObjMap.get(featureNumber).getString("status")) ||
                                GrayLicApplyStatusEnum.Suspend.toString().equals(featNum2DynObjMap.get(featureNumber).getString("status")))) {
                    // Example: features [A, B] where A has status Success and B has some other
                    // status leaves [B] to be blacklisted.
                    iterator.remove();
                }
            }
        }
        // Reached when every requested feature was Success or Suspend, so nothing remains to
        // blacklist.
        if (CollectionUtils.isEmpty(features)) {
            throw new KDBizException(ResManager.loadKDString("没有要加入黑名单的特性。", "UpdateGrayBlackList_1", "bos-license-business", new Object[0]));
        }
        // Mode type 4 maps to product type 2, and every other mode maps to 1. Every entry built
        // below carries this value rather than one stored on the scheme.
        int productType = LicenseServiceHelper.getModeType() == 4 ? 2 : 1;
        List<GrayCloudBLInfo> grayCloudBLInfos = new ArrayList<>(3);
        List<GrayAppBLInfo> grayAppBLInfos = new ArrayList<>(3);
        List<GrayEntityBLInfo> grayEntityBLInfos = new ArrayList<>(3);

        String selectProps = "gray_cloud.isblack_cloud,gray_cloud.cloud_name.number,"
                + "gray_cloud,gray_cloud.cloud_name.id,"
                + "gray_app.isblack_app,gray_app.app_name.number,gray_app.app_name.id,"
                + "gray_object.isblack_obj,gray_object.object_name.number,gray_object.app.number";

        QFilter filter = new QFilter("number", "in", features);
        // A scheme with several cloud, app or object entries comes back as several rows, which is
        // why the sets below remove repeated numbers.
        DynamicObjectCollection schemeDynObjColl = QueryServiceHelper.query("lic_grayfeaturescheme",
                selectProps,
                new QFilter[]{filter});

        // Returns with only a warning, and the gray feature cache is not cleared on this path.
        if (CollectionUtils.isEmpty(schemeDynObjColl)) {
            log.warn("UpdateGrayBlackList.saveBlackListByFeatures:not query feature data.");
            return;
        }

        Set<String> cloudNumSet = new HashSet<>(3);
        Set<String> appNumSet = new HashSet<>(3);
        Set<String> entityNumSet = new HashSet<>(3);
        for (DynamicObject schemeDynObj : schemeDynObjColl) {
            if (schemeDynObj.getBoolean("gray_cloud.isblack_cloud")) {
                String cloudNum = schemeDynObj.getString("gray_cloud.cloud_name.number");
                // Set.add returns false for a number already seen, so a cloud shared by two
                // features or rows becomes one entry.
                if (cloudNumSet.add(cloudNum)) {
                    GrayCloudBLInfo blInfo = new GrayCloudBLInfo(cloudNum, productType);
                    // Cloud and app entries get the referenced record id, while the entity entry
                    // below uses its own number as id.
                    blInfo.setId(schemeDynObj.getString("gray_cloud.cloud_name.id"));
                    grayCloudBLInfos.add(blInfo);
                }
            }
            if (schemeDynObj.getBoolean("gray_app.isblack_app")) {
                String appNum = schemeDynObj.getString("gray_app.app_name.number");
                if (appNumSet.add(appNum)) {
                    GrayAppBLInfo blInfo = new GrayAppBLInfo(appNum, productType);
                    blInfo.setId(schemeDynObj.getString("gray_app.app_name.id"));
                    grayAppBLInfos.add(blInfo);
                }
            }
            if (schemeDynObj.getBoolean("gray_object.isblack_obj")) {
                String entityName = schemeDynObj.getString("gray_object.object_name.number");
                if (entityNumSet.add(entityName)) {
                    // The entity entry also carries the number of the app that owns the object.
                    GrayEntityBLInfo blInfo = new GrayEntityBLInfo(entityName, productType, schemeDynObj.getString("gray_object.app.number"));
                    blInfo.setId(entityName);
                    grayEntityBLInfos.add(blInfo);
                }
            }
        }

        // A level with nothing to save keeps null here, and that null is what the log line shows
        // for it.
        Map<Boolean, List<String>> saveCloudBlackListRes = null;
        Map<Boolean, Set<String>> saveAppBlackListRes = null;
        Map<String, Object> saveEntityBlackListRes = null;
        if (grayCloudBLInfos.size() > 0) {
            // Each helper call is made only when its level has at least one entry.
            saveCloudBlackListRes = GrayBlackListServiceHelper.saveCloudBlackListNoCheck(grayCloudBLInfos);
        }
        if (grayAppBLInfos.size() > 0) {
            saveAppBlackListRes = GrayBlackListServiceHelper.saveAppBlackListNoCheck(grayAppBLInfos);
        }
        if (grayEntityBLInfos.size() > 0) {
            saveEntityBlackListRes = GrayBlackListServiceHelper.saveEntityBlackListNoCheck(grayEntityBLInfos);
        }
        // Runs after all three saves have returned. It is not reached when the query above found
        // no scheme rows.
        LicenseGrayCache.clearAllGrayFeatureInfo();
        log.info("UpdateGrayBlackList#saveBlackListByFeatures:saveCloudBlackListRes={},saveAppBlackListRes={},saveEntityBlackListRes={}",
                saveCloudBlackListRes, saveAppBlackListRes, saveEntityBlackListRes);
    }

    /**
     * Builds blacklist entries from the scheme child tables by scheme id and product value stored
     * per row, then removes them level by level. It reads those rows, so it has to run before
     * deleteGrayFeatureByIds deletes them. Entries are not made unique here; repeated numbers
     * collapse later in indexByNumber, where the last one wins.
     */
    public void deleteBlackListByFeatureIds(List<Object> deleteGrayFeatureIds) {

        List<GrayCloudBLInfo> grayCloudBLInfos = new ArrayList<>(3);

        SqlBuilder selectCloudSql = new SqlBuilder();
        selectCloudSql.append("select fcloudid,fcloudnum,fproduct,fisblack from t_lic_grayfeatschecld where",
                new Object[0]);
        // Limits the child rows to the given scheme ids.
        selectCloudSql.appendIn("fid", deleteGrayFeatureIds);
        DB.query(DBRoute.basedata, selectCloudSql, rs -> {
            while (rs.next()) {
                if (rs.getBoolean("fisblack")) {
                    // Only rows flagged fisblack become entries. Each entry uses the product
                    // stored on the row, not the current mode type.
                    grayCloudBLInfos
                            .add(new GrayCloudBLInfo(rs.getString("fcloudnum"), rs.getInt("fproduct")));
                }
            }
            return null;
        });

        List<GrayAppBLInfo> grayAppBLInfos = new ArrayList<>(3);
        SqlBuilder selectAppSql = new SqlBuilder();
        selectAppSql.append("select fappid,fappnum,fproduct,fisblack from t_lic_grayfeatscheapp where",
                new Object[0]);
        selectAppSql.appendIn("fid", deleteGrayFeatureIds);
        DB.query(DBRoute.basedata, selectAppSql, rs -> {
            while (rs.next()) {
                if (rs.getBoolean("fisblack")) {
                    grayAppBLInfos
                            .add(new GrayAppBLInfo(rs.getString("fappnum"), rs.getInt("fproduct")));
                }
            }
            return null;
        });

        List<GrayEntityBLInfo> grayEntityBLInfos = new ArrayList<>(3);
        SqlBuilder selectEntitySql = new SqlBuilder();
        selectEntitySql.append(
                "select fappid,fappnum,fentityid,fentitynum,fproduct,fisblack from t_lic_grayfeatscheobj where",
                new Object[0]);
        selectEntitySql.appendIn("fid", deleteGrayFeatureIds);
        DB.query(DBRoute.basedata, selectEntitySql, rs -> {
            while (rs.next()) {
                if (rs.getBoolean("fisblack")) {
                    // Entity entries keep the app number alongside the entity number and product.
                    grayEntityBLInfos.add(new GrayEntityBLInfo(rs.getString("fentitynum"),
                            rs.getInt("fproduct"), rs.getString("fappnum")));
                }
            }
            return null;
        });

        // Each level goes through its own delete method, which checks the numbers against the
        // metadata tables before removing anything.
        if (grayCloudBLInfos.size() > 0) {
            deleteCloudBlackList(grayCloudBLInfos);
        }
        if (grayAppBLInfos.size() > 0) {
            deleteAppBlackList(grayAppBLInfos);
        }
        if (grayEntityBLInfos.size() > 0) {
            deleteEntityBlackList(grayEntityBLInfos);
        }
    }


    /**
     * 根据特性编码删除云、应用和实体层次的黑名单
     */
    public void deleteBlackListByFeatures(List<String> features) {
        // Null or empty input is logged and ignored rather than thrown, unlike
        // saveBlackListByFeatures.
        if(CollectionUtils.isEmpty(features)){
            log.info("UpdateGrayBlackList#deleteBlackListByFeatures features is empty");
            return;
        }
        // Derived the same way as in saveBlackListByFeatures, so removal targets entries saved
        // under the current mode.
        int productType = LicenseServiceHelper.getModeType() == 4 ? 2 : 1;

        List<GrayCloudBLInfo> grayCloudBLInfos = new ArrayList<>(3);
        List<GrayAppBLInfo> grayAppBLInfos = new ArrayList<>(3);
        List<GrayEntityBLInfo> grayEntityBLInfos = new ArrayList<>(3);

        // No ids are selected, because the delete entries here are built from numbers only.
        String selectProps = "number,gray_cloud.isblack_cloud,gray_cloud.cloud_name.number,"
                + "gray_app.isblack_app,gray_app.app_name.number,"
                + "gray_object.isblack_obj,gray_object.app.number,gray_object.object_name.number";

        QFilter filter = new QFilter("number", "in", features);
        DynamicObjectCollection schemeDynObjColl = QueryServiceHelper.query("lic_grayfeaturescheme",
                selectProps,
                new QFilter[]{filter});

        if (CollectionUtils.isEmpty(schemeDynObjColl)) {
            log.info("UpdateGrayBlackList#deleteBlackListByFeatures schemeDoc is empty");
            return;
        }

        Set<String> cloudNumSet = new HashSet<>(16);
        Set<String> entityNumSet = new HashSet<>(16);
        Set<String> appNumSet = new HashSet<>(16);

        for (DynamicObject schemeDynObj : schemeDynObjColl) {
            if (schemeDynObj.getBoolean("gray_cloud.isblack_cloud")) {
                String cloudNum = schemeDynObj.getString("gray_cloud.cloud_name.number");
                // Blank numbers are skipped on this path, while the save path adds them without
                // that check.
                if (!StringUtils.isBlank(cloudNum) && cloudNumSet.add(cloudNum)) {
                    grayCloudBLInfos.add(new GrayCloudBLInfo(cloudNum, productType));
                }
            }
            if (schemeDynObj.getBoolean("gray_app.isblack_app")) {
                String appNum = schemeDynObj.getString("gray_app.app_name.number");
                if (!StringUtils.isBlank(appNum) && appNumSet.add(appNum)) {
                    grayAppBLInfos.add(new GrayAppBLInfo(appNum, productType));
                }
            }
            if (schemeDynObj.getBoolean("gray_object.isblack_obj")) {
                String entityName = schemeDynObj.getString("gray_object.object_name.number");
                String appNum = schemeDynObj.getString("gray_object.app.number");
                // An entity needs both its own number and its app number. Repeats are detected by
                // entity number alone. Example: object X under app P and again under app Q
                // produces only the entry for whichever row comes first.
                if (!StringUtils.isBlank(entityName) && !StringUtils.isBlank(appNum) && entityNumSet.add(entityName)) {
                    grayEntityBLInfos.add(new GrayEntityBLInfo(entityName, productType, appNum));
                }
            }
        }

        Map<Boolean, List<String>> deleteCloudBlackListRes = null;
        Map<Boolean, Set<String>> deleteAppBlackListRes = null;
        Map<String, Object> deleteEntityBlackListRes = null;
        // These lists go straight to the helper, without the metadata existence check that
        // deleteCloudBlackList and its siblings apply.
        if (grayCloudBLInfos.size() > 0) {
            deleteCloudBlackListRes = GrayBlackListServiceHelper.deleteCloudBlackList(grayCloudBLInfos);
        }
        if (grayAppBLInfos.size() > 0) {
            deleteAppBlackListRes = GrayBlackListServiceHelper.deleteAppBlackList(grayAppBLInfos);
        }
        if (grayEntityBLInfos.size() > 0) {
            deleteEntityBlackListRes = GrayBlackListServiceHelper.deleteEntityBlackList(grayEntityBLInfos);
        }

        log.info("UpdateGrayBlackList#deleteBlackListByFeatures:deleteCloudBlackListRes={},deleteAppBlackListRes={},deleteEntityBlackListRes={}",
                deleteCloudBlackListRes, deleteAppBlackListRes, deleteEntityBlackListRes);
    }

    /**
     * Deletes only the cloud entries whose number still exists in t_meta_bizcloud; entries for
     * unknown numbers are dropped without error.
     */
    public void deleteCloudBlackList(List<GrayCloudBLInfo> grayCloudBLInfos) {
        if (CollectionUtils.isEmpty(grayCloudBLInfos)) {
            log.warn("UpdateGrayBlackList#deleteCloudBlackList grayCloudBLInfos is empty");
            return;
        }
        // Keys are the entry numbers, so two entries with the same number leave only the later
        // one.
        Map<String, GrayBLInfo> cloudNumToBLInfo = indexByNumber(grayCloudBLInfos);
        // The numbers are written into the SQL as quoted literals by buildInClause rather than
        // bound as parameters.
        String sqlText = "select fid,fnumber from t_meta_bizcloud where fnumber in "
                + buildInClause(cloudNumToBLInfo.keySet());
        // Collects every matching fnumber; the fid column is selected but not used.
        List<String> existCloudBlackList = DB.query(DBRoute.meta, sqlText, rs -> {
            List<String> result = new ArrayList<>(cloudNumToBLInfo.size());
            while (rs.next()) {
                result.add(rs.getString("fnumber"));
            }
            return result;
        });
        List<GrayCloudBLInfo> deleteCloudBlackList = new ArrayList<>(16);
        if (null != existCloudBlackList && !existCloudBlackList.isEmpty()) {
            // 移除不存在的黑名单记录，保留需要删除的数据
            for (int i = 0; i < existCloudBlackList.size(); i++) {
                // Example: entries c1 and c2 where the table holds only c1 gives a delete list of
                // just the c1 entry. A returned number with no entry in the map is skipped.
                GrayCloudBLInfo info = (GrayCloudBLInfo) cloudNumToBLInfo.get(existCloudBlackList.get(i));
                if (null != info) {
                    deleteCloudBlackList.add(info);
                }
            }
            if (!CollectionUtils.isEmpty(deleteCloudBlackList)) {
                Map<Boolean, List<String>> deleteCloudBlackListRes = GrayBlackListServiceHelper
                        .deleteCloudBlackList(deleteCloudBlackList);
                log.info(
                        "UpdateGrayBlackList#deleteCloudBlackList:deleteCloudBlackListRes={},grayCloudBLInfos={}",
                        deleteCloudBlackListRes, deleteCloudBlackList);
            }
        }
    }

    /**
     * Same filtering as deleteCloudBlackList, checked against t_meta_bizapp, before the matching
     * app entries are deleted.
     */
    public void deleteAppBlackList(List<GrayAppBLInfo> grayAppBLInfos) {
        if (CollectionUtils.isEmpty(grayAppBLInfos)) {
            log.warn("UpdateGrayBlackList#deleteAppBlackList grayAppBLInfos is empty");
            return;
        }
        Map<String, GrayBLInfo> featAppNumToBLInfo = indexByNumber(grayAppBLInfos);
        String sqlText = "select fid,fnumber from t_meta_bizapp where fnumber in "
                + buildInClause(featAppNumToBLInfo.keySet());
        // The query result is cast to List<String> here; the lambda always returns a list,
        // possibly empty.
        List<String> existAppBlackList = (List<String>) DB.query(DBRoute.meta, sqlText, rs -> {
            List<String> result = new ArrayList<>(featAppNumToBLInfo.size());
            while (rs.next()) {
                result.add(rs.getString("fnumber"));
            }
            return result;
        });
        List<GrayAppBLInfo> deleteAppBlackList = new ArrayList<>(16);
        if (null != existAppBlackList && !existAppBlackList.isEmpty()) {
            // 移除不存在的黑名单记录，保留需要删除的数据
            for (int i = 0; i < existAppBlackList.size(); i++) {
                GrayAppBLInfo info = (GrayAppBLInfo) featAppNumToBLInfo.get(existAppBlackList.get(i));
                if (null != info) {
                    deleteAppBlackList.add(info);
                }
            }
            if (!CollectionUtils.isEmpty(deleteAppBlackList)) {
                Map<Boolean, Set<String>> deleteAppBlackListRes = GrayBlackListServiceHelper
                        .deleteAppBlackList(deleteAppBlackList);
                log.info(
                        "UpdateGrayBlackList#deleteAppBlackList:deleteAppBlackListRes={},grayAppBLInfos={}",
                        deleteAppBlackListRes, deleteAppBlackList);
            }
        }
    }

    /**
     * Same filtering as deleteCloudBlackList, checked against t_meta_formdesign. Only the entity
     * number is matched, so the app number on an entry plays no part in the check.
     */
    public void deleteEntityBlackList(List<GrayEntityBLInfo> grayEntityBLInfos) {
        if (CollectionUtils.isEmpty(grayEntityBLInfos)) {
            log.warn("UpdateGrayBlackList#deleteEntityBlackList grayEntityBLInfos is empty");
            return;
        }
        Map<String, GrayBLInfo> featEntityNumToBLInfo = indexByNumber(grayEntityBLInfos);
        String sqlText = "select fid,fnumber from t_meta_formdesign where fnumber in "
                + buildInClause(featEntityNumToBLInfo.keySet());
        List<String> existEntityBlackList = (List<String>) DB.query(DBRoute.meta, sqlText, rs -> {
            List<String> result = new ArrayList<>(featEntityNumToBLInfo.size());
            while (rs.next()) {
                result.add(rs.getString("fnumber"));
            }
            return result;
        });
        List<GrayEntityBLInfo> deleteEntityBlackList = new ArrayList<>(16);
        if (null != existEntityBlackList && !existEntityBlackList.isEmpty()) {
            // 移除不存在的黑名单记录，保留需要删除的数据
            for (int i = 0; i < existEntityBlackList.size(); i++) {
                // A number that exists in t_meta_formdesign but has no entry in the map is
                // skipped.
                GrayEntityBLInfo info = (GrayEntityBLInfo) featEntityNumToBLInfo.get(existEntityBlackList.get(i));
                if (null != info) {
                    deleteEntityBlackList.add(info);
                }
            }
            if (!CollectionUtils.isEmpty(deleteEntityBlackList)) {
                Map<String, Object> deleteEntityBlackListRes = GrayBlackListServiceHelper
                        .deleteEntityBlackList(deleteEntityBlackList);
                log.info(
                        "UpdateGrayBlackList#deleteEntityBlackList:deleteEntityBlackListRes={},grayCloudBLInfos={}",
                        deleteEntityBlackListRes, deleteEntityBlackList);
            }
        }
    }

    /**
     * Wraps each value in single quotes with inner quotes doubled, joins them with commas and
     * drops the last comma. Example: {"a", "o'k"} becomes ('a','o''k'). All callers reach this
     * only with a non-empty set. The order follows the set's iteration order.
     */
    private String buildInClause(Set<String> in) {
        StringBuilder inClause = new StringBuilder("(");
        for (String s : in) {
            // 转义单引号，避免拼接的SQL被注入
            String escaped = s == null ? null : s.replace("'", "''");
            inClause.append("'").append(escaped).append("'").append(",");
        }
        return inClause.substring(0, inClause.length() - 1) + ")";
    }

    /**
     * Maps each entry's number to the entry. A repeated number overwrites the earlier one, so the
     * last entry in the list wins.
     */
    private Map<String, GrayBLInfo> indexByNumber(List<? extends GrayBLInfo> grayBLInfos) {
        int size = grayBLInfos.size();
        Map<String, GrayBLInfo> result = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            GrayBLInfo blInfo = grayBLInfos.get(i);
            result.put(blInfo.getNumber(), blInfo);
        }
        return result;
    }
}
