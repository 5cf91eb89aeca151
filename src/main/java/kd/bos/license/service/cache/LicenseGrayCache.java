/*
 * Answers gray-license questions for the rest of the license service: whether any gray license is
 * imported, whether one is near or past expiry, which gray feature an entity maps to, and the
 * cloud, app and entity label maps built from gray feature schemes. Each answer is read first from
 * the node-local LicenseGrayLocalCache or from the cluster cache in LicenseGrayCacheMrg. When it
 * is missing, a distributed lock is taken and the cache is checked again before the value is
 * reloaded from the database or from a license download. reloadGrayFeatures fills four shared maps
 * at once, and the label and reminder methods are derived from them. getExpiringGrayEndDate walks
 * the cloud, app and entity mappings to find a scheme, resolves its end date, and records each
 * reminder for the day in a Bloom filter kept both locally and in the cluster cache. clearAllCache
 * must run after gray licenses change so that later calls rebuild everything.
 */
package kd.bos.license.service.cache;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.gray.UpdateGrayLicense;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.util.BloomFilter;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicenseGrayFeatureUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * <pre>
 * 灰度许可缓存
 * </pre>
 */
public class LicenseGrayCache {

    private static Log log = LogFactory.getLog(LicenseGrayCache.class);
    /**
     * Table that reloadGroupCtrl rewrites as a whole: every row is deleted, then one row is
     * inserted per entity that maps to a currently valid feature scheme.
     */
    private static final String groupCtrlTable = "T_LIC_GRAYLICGROUPCTRL";
    /**
     * Scheme entity loaded by both reloadGrayFeatures, which filters it by scheme number, and
     * reloadGrayFeatureScheme, which loads every scheme.
     */
    private static final String featureSchemeEntity = "lic_grayfeaturescheme";

    /**
     * 是否导入了灰度许可
     *
     * @return
     */
    public static boolean isImportedGrayLic() {
        // The local value has three states: null means not yet computed, so only a non-null value
        // short-circuits.
        Boolean isGrayLic = LicenseGrayLocalCache.isImportedGrayLic();
        if (null != isGrayLic) {
            return isGrayLic;
        }
        // Only one holder at a time runs the reload; the cache is read again under the lock
        // because an earlier holder may already have filled it.
        try (DLock dLock = DLock.createReentrant("LicenseGrayImported")) {
            dLock.lock();
            isGrayLic = LicenseGrayLocalCache.isImportedGrayLic();
            if (null != isGrayLic) {
                return isGrayLic;
            }
            // reloadImportedGrayLic also stores the result in the local cache, so later calls take
            // the fast path.
            isGrayLic = reloadImportedGrayLic();
        } catch (Exception e) {
            // A lock or query failure answers false without caching anything, so the next call
            // tries again.
            log.error("LicenseGrayCache.isImportedGrayLic error , return false.", e);
            return false;
        }
        return isGrayLic;
    }

    /**
     * 是否有7天内到期的灰度
     *
     * @return
     */
    public static boolean isGrayLicExpiringSoon() {
        // Without an imported gray license nothing can expire, so the end-date query is never run
        // in that case.
        if (!isImportedGrayLic()) {
            return false;
        }

        Boolean isExpiringSoon = LicenseGrayLocalCache.isGrayLicExpiringSoon();
        if (null != isExpiringSoon) {
            return isExpiringSoon;
        }

        // Same double-checked pattern as isImportedGrayLic, under its own lock name.
        try (DLock dLock = DLock.createReentrant("LicenseGrayExpiringSoon")) {
            dLock.lock();
            isExpiringSoon = LicenseGrayLocalCache.isGrayLicExpiringSoon();
            if (null != isExpiringSoon) {
                return isExpiringSoon;
            }

            isExpiringSoon = reloadGrayLicExpiringSoon();
        } catch (Exception e) {
            log.error("LicenseGrayCache.isGrayLicExpiringSoon error , return false.", e);
            return false;
        }
        return isExpiringSoon;
    }

    /**
     * 获取当日灰度提醒过的应用或组合
     * time:哪一天提醒过
     * filter:已提醒记录的过滤器
     *
     * @return
     */
    public static BloomFilter getNumbersExpired() {
        // The map holds "time" (a Date) and "filter" (a BloomFilter), as written by
        // addNumberToRemind.
        Map<String, Object> remindGrayLic = LicenseGrayLocalCache.getLicenseGrayRemind();
        if (CollectionUtils.isEmpty(remindGrayLic)) {
            return null;
        }

        Date time = (Date) remindGrayLic.get("time");
        // Only a filter recorded on the current day counts; a filter from any earlier day yields
        // null, so yesterday's reminders do not suppress today's.
        int days = LicenseUtil.differentDays(new Date(), time);
        if (days == 0) {
            return (BloomFilter) remindGrayLic.get("filter");
        }
        return null;
    }

    /**
     * 添加到灰度提醒
     *
     * @param numberKey
     * @return
     */
    private static boolean addNumberToRemind(String numberKey) {
        // A blank key is never recorded, and false makes getExpiringGrayEndDate skip the reminder.
        if (StringUtils.isBlank(numberKey)) {
            return false;
        }

        // The lock makes the read-modify-write of the shared filter atomic, so two concurrent
        // additions cannot overwrite each other's keys in the cluster cache.
        try (DLock dLock = DLock.createReentrant("addNumbersExpired")) {
            dLock.lock();
            // Fast path: the key is already in today's local filter.
            BloomFilter filter = getNumbersExpired();
            if (null != filter && filter.contains(numberKey)) {
                return false;
            }

            // The cluster copy is reread, since another node may have added keys since the local
            // copy was taken.
            filter = getGLicNoticeRecord();
            Map<String, Object> licenseGrayRemind = new HashMap<>(16);
            licenseGrayRemind.put("time", new Date());
            licenseGrayRemind.put("filter", filter);

            // Another node has already reminded for this key. The local copy is refreshed with the
            // cluster filter, and false stops the caller from reminding again.
            if (filter.contains(numberKey)) {
                LicenseGrayLocalCache.replaceRemindGrayLic(licenseGrayRemind);
                return false;
            }

            // The filter object is the same one already placed in licenseGrayRemind, so the local
            // map stored below also contains the new key.
            filter.add(numberKey);
            // 持久化到服务端缓存
            Map<String, String> licenseGrayCache = new HashMap<>(16);
            // The date is stored as a yyyy-MM-dd string; getGLicNoticeRecord parses it back with
            // the same pattern to decide whether the record is from today.
            licenseGrayCache.put("time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            licenseGrayCache.put("filter", filter.serializeToString());

            String typeNoticeRecord = LicenseGrayCacheMrg.getTypeGrayLicNoticeRecord();
            // The type is cleared before the put, so it holds only these two entries.
            LicenseGrayCacheMrg.clearCache(typeNoticeRecord);
            LicenseGrayCacheMrg.putCache(typeNoticeRecord, licenseGrayCache);

            // 持久化到本地缓存
            LicenseGrayLocalCache.replaceRemindGrayLic(licenseGrayRemind);
        } catch (Exception e) {
            // A failure returns false, so the caller returns null: the reminder is dropped rather
            // than shown without a record.
            log.error("addNumbersExpired error.", e);
            return false;
        }
        return true;
    }

    /**
     * 获取灰度功能到期时间,有到期时间的灰度防止重复弹框
     *
     * @param userId
     * @param bizObjNumber
     * @param appNumber
     * @param cloud
     * @return
     */
    public static Date getExpiringGrayEndDate(Long userId, String bizObjNumber, String appNumber, String cloud) {
        log.debug("getExpiringGrayFeatureEndDate --userId:" + userId + " ,bizObjId:" + bizObjNumber + " ,appNumber:" + appNumber + " ,cloud:" + cloud);
        // If any argument is missing, no reminder date is returned.
        if (null == userId || StringUtils.isBlank(bizObjNumber) || StringUtils.isBlank(appNumber) || StringUtils.isBlank(cloud)) {
            return null;
        }
        String containsKey = null;
        String schemeNumber = null;
        // First pass over the cloud mappings: a mapping with the black flag set for this cloud
        // wins. The key is still the app number, so reminders are counted per app and user even
        // when the match came from the cloud. Each mapping is stored under two keys, and the break
        // stops at the first hit.
        for (Entry<String, GrayFeatScheCld> stringGrayFeatScheCldEntry : getGrayFeatScheCld().entrySet()) {
            GrayFeatScheCld grayFeatScheCld = stringGrayFeatScheCldEntry.getValue();
            if (!grayFeatScheCld.getBlack()) {
                continue;
            }
            if (grayFeatScheCld.equalCloud(cloud)) {
                containsKey = appNumber;
                schemeNumber = grayFeatScheCld.getGraySchemeNumber();
                log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheCld:filterKey={},grayFeatScheCld={}", containsKey, JSONObject.toJSONString(grayFeatScheCld));
                break;
            }
        }

        // Second pass over the app mappings. After a cloud match, any mapping for this app with
        // onSale set cancels the reminder. Without a cloud match, the first black mapping for the
        // app is used, unless it has onSale set.
        for (Entry<String, GrayFeatScheApp> stringGrayFeatScheAppEntry : getGrayFeatScheApp().entrySet()) {
            GrayFeatScheApp grayFeatScheApp = stringGrayFeatScheAppEntry.getValue();
            if (containsKey != null) {
                if (grayFeatScheApp.equalApp(appNumber) && grayFeatScheApp.getOnSale()) {
                    log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheApp:filterKey={},grayFeatScheApp={}", containsKey, JSONObject.toJSONString(grayFeatScheApp));
                    return null;
                }
            } else if (grayFeatScheApp.getBlack() && grayFeatScheApp.equalApp(appNumber)) {
                if (grayFeatScheApp.getOnSale()) {
                    log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheApp:filterKey={},grayFeatScheApp={}", containsKey, JSONObject.toJSONString(grayFeatScheApp));
                    return null;
                }
                containsKey = appNumber;
                schemeNumber = grayFeatScheApp.getGraySchemeNumber();
                log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheApp:filterKey={},grayFeatScheApp={}", containsKey, JSONObject.toJSONString(grayFeatScheApp));
                break;
            }

        }

        // Entity mappings are consulted only when neither a cloud nor an app matched. The lookup
        // uses the entity number alone, as reloadGrayFeatures keys that map.
        if (containsKey == null) {
            // 不弹窗：灰度实体不加入许可控制,灰度实体在许可控制中且已生效
            GrayFeatScheObj grayFeatScheObj = getGrayFeatScheObj().get(bizObjNumber);
            if (grayFeatScheObj != null && grayFeatScheObj.getBlack()) {
                // The group ids are fetched before the onSale check; in the other branch they are
                // only logged.
                Set<Long> groupIds = getLicenseGroupIds(appNumber, bizObjNumber);
                // In this branch schemeNumber stays unset, so the method ends at the blank check
                // below whatever the groups say. The two early returns only differ in what they
                // log.
                if (grayFeatScheObj.getOnSale()) {
                    // 加入许可控制,保证能获取到许可组信息
                    if (CollectionUtils.isEmpty(groupIds)) {
                        log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheObj:groupIds is empty,grayFeatScheObj={}", groupIds,
                            JSONObject.toJSONString(grayFeatScheObj));
                        return null;
                    }

                    // 生效则不允许弹窗
                    if (isAnyGroupEffective(groupIds)) {
                        log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheObj:groupIds={},grayFeatScheObj={}", groupIds,
                            JSONObject.toJSONString(grayFeatScheObj));
                        return null;
                    }
                } else {
                    // 未加入许可控制实体都应该显示到期提醒
                    log.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheObj:groupIds={},grayFeatScheObj={}", groupIds,
                        JSONObject.toJSONString(grayFeatScheObj));
                    // The entity number becomes the key, so reminders for entity-level matches are
                    // counted per entity and user.
                    containsKey = bizObjNumber;
                    schemeNumber = grayFeatScheObj.getGraySchemeNumber();
                }
            }
        }

        // A blank scheme number means no black cloud, app or entity mapping applied.
        if (StringUtils.isBlank(schemeNumber)) {
            return null;
        }

        // The lookup may trigger a gray license download when the feature-info cache has never
        // been loaded.
        Date featureEndDate = getExpireDateByFeatureId(schemeNumber);
        if (null == featureEndDate) {
            return null;
        }
        log.debug("LicenseGrayCache#getExpiringGrayEndDate:grayFeatureSchNum={},expireDate={},filterKey={}", schemeNumber, featureEndDate, containsKey);

        // The key is plain concatenation with no separator; for example "app1" and user 1001 give
        // "app11001".
        String filterKey = containsKey + userId;
        // 0-7天内的到期都显示
        int differentDays = LicenseUtil.differentDays(new Date(), featureEndDate);
        if (differentDays <= 7 && differentDays >= 0) {
            // 已经提醒过了则返回null
            BloomFilter filter = getNumbersExpired();
            // Cheap local check before addNumberToRemind takes the distributed lock.
            if (null != filter && filter.contains(filterKey)) {
                return null;
            }

            // 记录这次已提醒
            boolean addFeatureScheSucc = addNumberToRemind(filterKey);
            if (!addFeatureScheSucc) {
                return null;
            }
            return featureEndDate;
        } else if (differentDays < 0) {
            return featureEndDate;
        }
        return null;
    }

    /**
     * 应用是否全量或已加入许可控制
     */
    private static boolean isAppOnSaleOrLicenseCtrl(GrayFeatScheApp grayFeatScheApp) {
        return grayFeatScheApp.getOnSale() || StringUtils.isNotBlank(LicenseServiceHelper.checkAppInLicenseCtrl(grayFeatScheApp.getAppId()));
    }

    /**
     * 分组是否生效
     */
    private static boolean isAnyGroupEffective(Set<Long> groupIds) {
        // True as soon as any runtime date range of any group strictly contains the current time.
        // Ranges with a null end are ignored, and an empty id set gives false. Unlike
        // isGroupEffective, this check does not look at the licensed count.
        Date currTime = new Date();
        List<String> allGroupIds = new ArrayList<>(groupIds.size());
        // LicGroupRuntimeUtil takes the ids as strings.
        groupIds.forEach(e -> allGroupIds.add(String.valueOf(e)));
        Map<String, LicGroupRuntime> groupMap = LicGroupRuntimeUtil.getGroupRumtimeInfosById(allGroupIds);
        for (Entry<String, LicGroupRuntime> stringLicGroupRuntimeEntry : groupMap.entrySet()) {
            LicGroupRuntime licGroupRuntime = stringLicGroupRuntimeEntry.getValue();
            List<RangeDate> rangeDateList = licGroupRuntime.getRangeDateList();
            if (CollectionUtils.isEmpty(rangeDateList)) {
                continue;
            }
            for (RangeDate rangeDate : rangeDateList) {
                Date beginTime = rangeDate.getBeginDate();
                Date endTime = rangeDate.getEndDate();
                if (beginTime != null && endTime != null && beginTime.before(currTime) && endTime.after(currTime)) {
                    log.debug("LicenseGrayCache.anyGroupEffective:licGroupRuntime={}", licGroupRuntime);
                    return true;
                }
            }
        }
        return false;
    }

    /*
     *
     * ### 灰度许可控制清单载入缓存
     */
    /**
     * 获取实体灰度对应的功能名称
     */
    public static String getGrayLicenseFeatureCtrl(String bizObjNumber) {
        // Returns the feature number mapped to the entity in the cluster cache; that mapping is
        // loaded from LicenseGrayConfigHelper by reloadGroupCtrl.
        if (StringUtils.isBlank(bizObjNumber)) {
            return null;
        }
        String type = LicenseGrayCacheMrg.getGrayLicTypeCtrl();
        // 检查是否已加载灰度许可实体清单
        String dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
        if (StringUtils.isBlank(dataLoaded)) {
            try (DLock dLock = DLock.createReentrant("getGrayLicenseFeatureCtrl")) {
                dLock.lock();
                dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
                if (StringUtils.isBlank(dataLoaded)) {
                    reloadGroupCtrl();
                }
            } catch (Exception e) {
                // After a failed reload the lookup still runs below and yields null when nothing
                // is cached.
                log.error("LicenseGrayCache.getGrayLicenseFeatureCtrl error.", e);
            }
        }

        String featureCtrl = LicenseGrayCacheMrg.getCache(type, bizObjNumber);
        if (StringUtils.isBlank(featureCtrl)) {
            return null;
        }
        return featureCtrl;
    }

    /**
     * 根据灰度功能id获取灰度功能有效期
     *
     * @param featureSchIdOrNum 灰度功能id或关联的编码
     * @return 灰度功能到期时间, 若缓存查不到，可能包含主动查询数据库
     */
    public static Date getExpireDateByFeatureId(String featureSchIdOrNum) {
        // The argument is used directly as a key in the feature-info cache; see
        // getHasLicGrayFeatureinfo.
        if (StringUtils.isBlank(featureSchIdOrNum)) {
            return null;
        }

        GrayFeature grayFeature = getHasLicGrayFeatureinfo(featureSchIdOrNum);
        if (null == grayFeature) {
            log.debug("LicenseGrayCacheMrg.getExpireDateByFeatureId:expDateStr is null");
            return null;
        }

        return grayFeature.getEndDate();
    }

    /**
     * 取已导入的灰度功能开始时间
     */
    public static Date getBeginDateByFeatureId(Long featureSchemeId) {
        if (featureSchemeId == null) {
            return null;
        }
        // The Long id is turned into a string to use it as the same cache key.
        GrayFeature grayFeature = getHasLicGrayFeatureinfo(String.valueOf(featureSchemeId));
        if (null == grayFeature) {
            return null;
        }
        return grayFeature.getBeginDate();
    }

    /**
     * 获取灰度功能信息
     *
     * @param featureIdAndNum 灰度功能Id或编码
     * @return
     */
    public static GrayFeature getHasLicGrayFeatureinfo(String featureIdAndNum) {
        if (StringUtils.isEmpty(featureIdAndNum)) {
            return null;
        }

        String grayFeatureStr = "";
        // 检查是否已加载过灰度功能数据
        String type = LicenseGrayCacheMrg.getTypeGrayFeatureInfo();
        // A missing DATA_LOADED marker means the feature info was never downloaded into the
        // cluster cache.
        String dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
        if (StringUtils.isBlank(dataLoaded)) {
            try (DLock dLock = DLock.createReentrant("getHasLicGrayFeatureinfo")) {
                dLock.lock();
                dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
                if (StringUtils.isBlank(dataLoaded)) {
                    // downloadGrayLicense writes at least the marker even when the download fails,
                    // so later calls skip this branch.
                    downloadGrayLicense();
                    // The value is read here only on the path that ran the download.
                    grayFeatureStr = LicenseGrayCacheMrg.getCache(type, featureIdAndNum);
                }
            } catch (Exception e) {
                // On failure grayFeatureStr stays empty, so null is returned.
                log.error("LicenseGrayCache.getAllHasLicGrayFeatureinfo error.", e);
            }
        } else {
            grayFeatureStr = LicenseGrayCacheMrg.getCache(type, featureIdAndNum);
        }

        log.debug("LicenseGrayCacheMrg.getHasLicGrayFeatureinfo : featureIdAndNum={},grayFeatureStr={}", featureIdAndNum, grayFeatureStr);
        if (StringUtils.isEmpty(grayFeatureStr)) {
            return null;
        }
        // The cached value is a JSON string of a GrayFeature.
        return (GrayFeature) SerializationUtils.fromJsonString(grayFeatureStr, GrayFeature.class);
    }

    /**
     * 获取当日已提醒灰度的记录
     */
    public static BloomFilter getGLicNoticeRecord() {
        // Returns today's reminder filter from the cluster cache. It returns a new empty filter
        // when nothing is cached, when the record is from another day, or when the date cannot be
        // parsed; in the last two cases the cluster entry is cleared first.
        BloomFilter filter = new BloomFilter();
        String type = LicenseGrayCacheMrg.getTypeGrayLicNoticeRecord();
        Map<String, String> nvMap = LicenseGrayCacheMrg.getCache(type);
        if (CollectionUtils.isEmpty(nvMap)) {
            return filter;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dataExpire = sdf.parse(nvMap.get("time"));
            int days = LicenseUtil.differentDays(new Date(), dataExpire);
            // Only a record written on the current day is deserialized; older ones are discarded.
            if (days == 0) {
                return BloomFilter.deserializeFromString(nvMap.get("filter"));
            } else {
                LicenseGrayCacheMrg.clearCache(type);
            }
        } catch (Exception e) {
            LicenseGrayCacheMrg.clearCache(type);
            log.warn("date parse error.", e);
        }
        return filter;
    }

    /**
     * Builds a map that already carries the DATA_LOADED marker, so the getters treat the cache
     * type as loaded even when it has no other keys.
     */
    public static Map<String, String> newGrayCacheMap(int size) {
        Map<String, String> nvMap = new HashMap<>(size);
        nvMap.put("DATA_LOADED", "DATA_LOADED");
        return nvMap;
    }

    private static void downloadGrayLicense() {
        boolean result = true;
        // The download runs in its own transaction, so its rollback does not touch the caller's
        // transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                UpdateGrayLicense updateGrayLic = new UpdateGrayLicense();
                Map<String, String> map = updateGrayLic.downloadAndUpdateGrayLicense(null, true);
                // Success comes from the "success" entry of the returned map; a null or empty map
                // counts as failure.
                result = CollectionUtils.isEmpty(map) ? false : Boolean.parseBoolean(map.get("success"));
            } catch (Exception e) {
                result = false;
                log.error(e);
                h.markRollback();
            }
        }

        if (!result) {
            // 即使下载失败也要添加一个DATA_LOADED的缓存，以防止每次判断时都再次向服务端查询（结果也都是空）
            Map<String, String> nvMap = newGrayCacheMap(16);
            LicenseCacheMrg.putCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo(), nvMap);
        }
    }

    /**
     * Publishes the entity-to-feature configuration to the cluster cache with the DATA_LOADED
     * marker, then rewrites the control table from the same map.
     */
    private static void reloadGroupCtrl() {
        // T_LIC_GRAYLICGROUPCTRL
        Map<String, String> licGrayLicFeatureCtrl = LicenseGrayConfigHelper.getLicenseGrayConfig();
        // A missing configuration is cached as empty, so lookups return null instead of reloading
        // repeatedly.
        if (null == licGrayLicFeatureCtrl) {
            log.error("reloadGrayLicenseCtrlGroup : licenseGrayConfig is null.");
            licGrayLicFeatureCtrl = new HashMap<>(16);
        }
        licGrayLicFeatureCtrl.put("DATA_LOADED", "DATA_LOADED");
        String type = LicenseGrayCacheMrg.getGrayLicTypeCtrl();
        // The type is cleared first, so entities dropped from the configuration do not linger in
        // the cache.
        LicenseGrayCacheMrg.clearCache(type);
        LicenseGrayCacheMrg.putCache(type, licGrayLicFeatureCtrl);

        // The table rewrite uses a separate transaction; on error it is rolled back after logging.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //移除dataloaded 防止插入数据异常
                licGrayLicFeatureCtrl.remove("DATA_LOADED");
                // All rows are deleted before re-inserting; if no valid feature exists, the early
                // return below leaves nothing to replace them.
                DB.execute(DBRoute.basedata, " delete from " + groupCtrlTable + ";");

                // 查询所有有效数据
                Map<String, GrayFeatureScheme> allValidFeatureNum = LicenseGrayFeatureUtil.getAllFeatureNumberInfos();
                if (CollectionUtils.isEmpty(allValidFeatureNum)) {
                    return;
                }
                List<Object[]> addValues = new ArrayList<>(16);
                for (Entry<String, String> ctrlEntry : licGrayLicFeatureCtrl.entrySet()) {
                    String entityNum = ctrlEntry.getKey();
                    String featureNum = ctrlEntry.getValue();
                    // A configured feature number not found among the valid features is skipped
                    // with a warning, so its entity gets no row.
                    GrayFeatureScheme grayFeatureScheme = allValidFeatureNum.get(featureNum);
                    if (null == grayFeatureScheme) {
                        log.warn("reloadGrayLicenseCtrlGroup : not find featureNum : " + featureNum);
                        continue;
                    }
                    // Row layout: a generated id, the entity number as fbizobjectid, and the
                    // scheme id as fschemeid.
                    Object[] value = {DB.genLongId(groupCtrlTable), entityNum, grayFeatureScheme.getId()};
                    addValues.add(value);
                }
                if (!CollectionUtils.isEmpty(addValues)) {
                    DB.executeBatch(DBRoute.basedata, " insert into " + groupCtrlTable + " (fid,fbizobjectid,fschemeid) values (?,?,?);", addValues);
                }
                // 清除灰度功能的缓存
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("lic_grayfeature");
                if (null == mainEntityType) {
                    return;
                }
                BusinessDataServiceHelper.removeCache(mainEntityType);
            } catch (Exception e) {
                log.error("保存灰度许可控制清单到数据库异常", e);
                h.markRollback();
            }
        }
    }

    private static boolean reloadGrayLicExpiringSoon() {
        // Stops at the first end date whose day difference is 7 or less, negative values included.
        // For example, an end date 10 days ahead gives 10 and the scan continues.
        boolean result = DB.query(DBRoute.base, "select fenddate endDate from t_lic_grayfeature where fenddate is not null", resultSet -> {
            while (resultSet.next()) {
                Date endDate = resultSet.getDate("endDate");
                // 7天内到期或已到期
                int differentDays = LicenseUtil.differentDays(new Date(), endDate);
                if (differentDays <= 7) {
                    return true;
                }
            }
            return false;
        });
        log.debug("reloadGrayLicExpiringSoon:" + result);
        // The result is cached locally and stays until clearAllCache removes it.
        LicenseGrayLocalCache.setGrayLicExpiringSoon(result);
        return result;
    }

    private static boolean reloadImportedGrayLic() {
        // ResultSet::next reports whether at least one row matched, which is all that is needed
        // here.
        boolean result = DB.query(DBRoute.base, "select fid from t_lic_grayfeature where fstatus = '10' ", ResultSet::next);
        log.debug("reloadImportedGrayLic --result: " + result);
        LicenseGrayLocalCache.setImportedGrayLic(result);
        return result;
    }

    /**
     * 清空更新灰度许可后相关的本地缓存与集群缓存
     */
    public static void clearAllCache() {
        // Clears the two local flags, the cluster cache and the derived feature maps, so every
        // getter reloads on its next call.
        LicenseGrayLocalCache.clearImportedGrayLicLocCache();
        LicenseGrayLocalCache.clearIsGrayLicExpiringSoonLocCache();
        LicenseGrayCacheMrg.clearAllCache();
        clearAllGrayFeatureInfo();
    }

    /**
     * 获取灰度功能映射 格式：灰度方案编码-灰度功能
     *
     * @return
     */
    public static Map<String, GrayFeature> getGrayFeature() {
        // Maps scheme number to GrayFeature, filled together with the cloud, app and entity maps.
        Map<String, GrayFeature> grayFeatureCache = LicenseGrayLocalCache.getGrayFeature();
        if (grayFeatureCache != null) {
            return grayFeatureCache;
        }

        // 防止并发情况下重复查询
        String cacheKey = "LicenseGrayCache.getGrayFeature";
        // All four feature-map getters share this lock name because a single reloadGrayFeatures
        // call fills all four. Unlike isImportedGrayLic, failures here propagate to the caller.
        try (DLock dLock = DLock.createReentrant(cacheKey)) {
            dLock.lock();
            grayFeatureCache = LicenseGrayLocalCache.getGrayFeature();
            if (grayFeatureCache == null) {
                reloadGrayFeatures();
                grayFeatureCache = LicenseGrayLocalCache.getGrayFeature();
            }
        }
        // The caller always gets a non-null map, even if the local cache still returns null after
        // the reload.
        return grayFeatureCache == null ? Collections.emptyMap() : grayFeatureCache;
    }

    /**
     * 获取灰度云映射 格式：云_方案编码-灰度特性
     *
     * @return
     */
    public static Map<String, GrayFeatScheCld> getGrayFeatScheCld() {
        // Keys are cloudId_schemeNumber and cloudNumber_schemeNumber; both point to the same
        // object.
        Map<String, GrayFeatScheCld> gLicCloudCache = LicenseGrayLocalCache.getGrayFeatScheCld();
        if (gLicCloudCache != null) {
            return gLicCloudCache;
        }

        // 防止并发情况下重复查询
        String cacheKey = "LicenseGrayCache.getGrayFeature";
        try (DLock dLock = DLock.createReentrant(cacheKey)) {
            dLock.lock();
            gLicCloudCache = LicenseGrayLocalCache.getGrayFeatScheCld();
            if (gLicCloudCache == null) {
                reloadGrayFeatures();
                gLicCloudCache = LicenseGrayLocalCache.getGrayFeatScheCld();
            }
        }
        return gLicCloudCache == null ? Collections.emptyMap() : gLicCloudCache;
    }

    public static Map<String, GrayFeatScheApp> getGrayFeatScheApp() {
        // Keys are appNumber_schemeNumber and appId_schemeNumber, both pointing to the same
        // object. onSale is set when any entity of the same scheme and app has onsale.
        Map<String, GrayFeatScheApp> gLicAppCache = LicenseGrayLocalCache.getGrayFeatScheApp();
        if (gLicAppCache != null) {
            return gLicAppCache;
        }

        // 防止并发情况下重复查询
        String cacheKey = "LicenseGrayCache.getGrayFeature";
        try (DLock dLock = DLock.createReentrant(cacheKey)) {
            dLock.lock();
            gLicAppCache = LicenseGrayLocalCache.getGrayFeatScheApp();
            if (gLicAppCache == null) {
                reloadGrayFeatures();
                gLicAppCache = LicenseGrayLocalCache.getGrayFeatScheApp();
            }
        }
        return gLicAppCache == null ? Collections.emptyMap() : gLicAppCache;
    }

    public static Map<String, GrayFeatScheObj> getGrayFeatScheObj() {
        // Keyed by entity number only, so when several schemes list the same entity, the one
        // loaded last wins.
        Map<String, GrayFeatScheObj> gLicObjCache = LicenseGrayLocalCache.getGrayFeatScheObj();
        if (gLicObjCache != null) {
            return gLicObjCache;
        }

        // 防止并发情况下重复查询
        String cacheKey = "LicenseGrayCache.getGrayFeature";
        try (DLock dLock = DLock.createReentrant(cacheKey)) {
            dLock.lock();
            gLicObjCache = LicenseGrayLocalCache.getGrayFeatScheObj();
            if (gLicObjCache == null) {
                reloadGrayFeatures();
                gLicObjCache = LicenseGrayLocalCache.getGrayFeatScheObj();
            }
        }
        return gLicObjCache == null ? Collections.emptyMap() : gLicObjCache;
    }

    /**
     * 获取所有灰度云相关的信息
     * <pre>
     * key为cloudId
     * value里面经常被访问的key有如下:
     *      valid: 灰度特性是否生效
     * </pre>
     *
     * @return 灰度云相关信息
     */
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        // Built once from the cloud mappings and features, then kept in the local cache until
        // clearAllGrayFeatureInfo removes it.
        Map<String, Map<String, String>> allGrayCloudInfo = LicenseGrayLocalCache.getAllGrayCloudLabelInfo();
        if (allGrayCloudInfo != null) {
            return allGrayCloudInfo;
        }

        Map<String, GrayFeatScheCld> grayFeatScheCldMap = getGrayFeatScheCld();
        // An empty map is cached as well, so an empty result is not rebuilt on every call.
        Map<String, Map<String, String>> cloudLabelMap = new HashMap<>(grayFeatScheCldMap.size());
        if (CollectionUtils.isEmpty(grayFeatScheCldMap)) {
            LicenseGrayLocalCache.putAllGrayCloudLabelInfo(cloudLabelMap);
            return cloudLabelMap;
        }

        Date now = new Date();
        Map<String, GrayFeature> allGrayFeatureInfos = getGrayFeature();
        // Used only as a plain flag that is reset on every iteration.
        AtomicBoolean isAllOnSale = new AtomicBoolean(false);// 是否全量

        for (Entry<String, GrayFeatScheCld> stringGrayFeatScheCldEntry : grayFeatScheCldMap.entrySet()) {
            GrayFeatScheCld grayFeatScheCld = stringGrayFeatScheCldEntry.getValue();
            if (!grayFeatScheCld.getBlack()) {
                continue;
            }

            // The lookup uses the scheme number, which is the key of the getGrayFeature map.
            GrayFeature grayFeature = allGrayFeatureInfos.get(grayFeatScheCld.getGraySchemeNumber());
            if (grayFeature == null) {
                continue;
            }

            // 全量了就不再标记，可以继续弹窗
            isAllOnSale.set(grayFeature.getOnsale());
            if (isAllOnSale.get()) {
                continue;
            }

            Map<String, String> grayInfoMap = new HashMap<>(2);
            // "1" or "0" depending on whether now lies within the feature's begin and end dates.
            grayInfoMap.put("valid", getValidFlag(grayFeature.getBeginDate(), grayFeature.getEndDate(), now));
            // Each mapping appears under two keys in the source map, so the same cloud id may be
            // written twice with the same value.
            cloudLabelMap.put(grayFeatScheCld.getCloudId(), grayInfoMap);
        }

        LicenseGrayLocalCache.putAllGrayCloudLabelInfo(cloudLabelMap);
        return cloudLabelMap;
    }

    /**
     * 获取所有灰度应用相关的信息
     * <pre>
     * key为appNum
     * value里面经常被访问的key有如下:
     *      valid: 灰度特性是否生效
     * </pre>
     *
     * @return 灰度应用相关信息
     */
    public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
        // Non-onsale black app mappings are always added. Onsale ones are added only when every
        // onsale entity of the same scheme and app has license groups and its first group is not
        // effective.
        Map<String, Map<String, String>> allGrayAppInfo = LicenseGrayLocalCache.getAllGrayAppLabelInfo();
        if (allGrayAppInfo != null) {
            return allGrayAppInfo;
        }

        // The source map holds each mapping under both an app-number key and an app-id key; both
        // entries write the same app number here.
        Map<String, GrayFeatScheApp> grayFeatScheAppMap = getGrayFeatScheApp();
        Map<String, Map<String, String>> appLabelMap = new HashMap<>(grayFeatScheAppMap.size());
        if (CollectionUtils.isEmpty(grayFeatScheAppMap)) {
            LicenseGrayLocalCache.putAllGrayAppLabelInfo(appLabelMap);
            return appLabelMap;
        }

        Map<String, GrayFeature> allGrayFeatureInfos = getGrayFeature();
        Date now = new Date();

        for (Entry<String, GrayFeatScheApp> stringGrayFeatScheAppEntry : grayFeatScheAppMap.entrySet()) {
            GrayFeatScheApp grayFeatScheApp = stringGrayFeatScheAppEntry.getValue();
            if (!grayFeatScheApp.getBlack()) {
                continue;
            }

            // Despite the variable name, this is the scheme number, which keys getGrayFeature.
            String grayFeatureSchemeId = grayFeatScheApp.getGraySchemeNumber();
            GrayFeature grayFeature = allGrayFeatureInfos.get(grayFeatureSchemeId);
            if (grayFeature == null) {
                continue;
            }

            boolean isAllOnSale = grayFeature.getOnsale();// 是否全量

            Map<String, String> grayInfoMap = new HashMap<>(2);
            grayInfoMap.put("valid", getValidFlag(grayFeature.getBeginDate(), grayFeature.getEndDate(), now));
            if (!isAllOnSale) {
                // 不是全量添加到map里
                appLabelMap.put(grayFeatScheApp.getAppNum(), grayInfoMap);
                continue;
            }

            boolean groupIsEffect = true;
            for (GrayFeatScheObj grayFeatScheObj : getGrayFeatScheObj().values()) {
                if (!grayFeatureSchemeId.equals(grayFeatScheObj.getGraySchemeNumber())) {
                    continue;
                }
                if (StringUtils.isBlank(grayFeatScheApp.getAppId()) || StringUtils.isBlank(grayFeatScheObj.getAppId())) {
                    continue;
                }
                if (!grayFeatScheApp.getAppId().equals(grayFeatScheObj.getAppId())) {
                    continue;
                }
                if (!grayFeatScheObj.getOnSale()) {
                    continue;
                }
                // The entity's app id is passed, so getLicenseGroupIds resolves groups through
                // that app.
                Set<Long> groupIds = getLicenseGroupIds(grayFeatScheObj.getAppId(), grayFeatScheObj.getEntityNum());
                if (CollectionUtils.isEmpty(groupIds)) {
                    // An onsale entity without license groups keeps the app out of the labels.
                    groupIsEffect = false;
                    break;
                }
                // Only the first id of the set is checked.
                Long groupId = groupIds.iterator().next();
                if (isGroupEffective(groupId)) {
                    groupIsEffect = false;
                    break;
                }
            }

            if (groupIsEffect) {
                appLabelMap.put(grayFeatScheApp.getAppNum(), grayInfoMap);
            }
        }

        LicenseGrayLocalCache.putAllGrayAppLabelInfo(appLabelMap);
        return appLabelMap;
    }

    /**
     * Returns the current-version license groups of the entity. When the entity's form belongs to
     * a different app than the one given, the method recurses with that app, so the groups come
     * from the app that owns the form. A blank or unknown app gives an empty set.
     */
    private static Set<Long> getLicenseGroupIds(String appParamId, String objectNumber) {
        if (StringUtils.isBlank(appParamId)) {
            return Collections.emptySet();
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appParamId);
        if (appInfo == null) {
            return Collections.emptySet();
        }
        String appId = appInfo.getId();

        Set<Long> curVersionGroups = LicenseCache.getLicenseGroupCtrl(appId, objectNumber).getCurVersionGroups();

        String sourceBizAppId = BizAppServiceHelp.getAppIdByFormNum(objectNumber);

        log.debug("LicenseGrayCache#getLicenseCtrlGroupIdsByAppEntity:appIdParam={},appId={},sourceBizAppId={},objectNumber={},curVersionGroups={}", appParamId, appId, sourceBizAppId, objectNumber,
            curVersionGroups);
        // Equal ids end the recursion; otherwise the groups found so far are discarded.
        if (appId.equals(sourceBizAppId)) {
            return curVersionGroups;
        }
        return getLicenseGroupIds(sourceBizAppId, objectNumber);

    }

    /**
     * 获取所有灰度实体相关的信息
     * <pre>
     * key:appNumber
     * value:
     * key:entityNumber
     * value:
     * key: valid
     * value:valid
     * </pre>
     *
     * @return 灰度实体相关信息
     */
    public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
        // Nested map: app number to entity number to {"valid": "1" or "0"}, built from black
        // entity mappings and cached locally.
        Map<String, Map<String, Map<String, String>>> allGrayObjectLabelInfo = LicenseGrayLocalCache.getAllGrayObjectLabelInfo();
        if (allGrayObjectLabelInfo != null) {
            return allGrayObjectLabelInfo;
        }
        Map<String, GrayFeatScheObj> grayFeatScheObjMap = getGrayFeatScheObj();
        Map<String, Map<String, Map<String, String>>> objectLabelMap = new HashMap<>(grayFeatScheObjMap.size());

        if (CollectionUtils.isEmpty(grayFeatScheObjMap)) {
            LicenseGrayLocalCache.putAllGrayObjectLabelInfo(objectLabelMap);
            return objectLabelMap;
        }

        Date now = new Date();
        for (Entry<String, GrayFeatScheObj> stringGrayFeatScheObjEntry : grayFeatScheObjMap.entrySet()) {
            GrayFeatScheObj grayFeatScheObj = stringGrayFeatScheObjEntry.getValue();

            if (!grayFeatScheObj.getBlack()) {
                continue;
            }

            String appNumber = grayFeatScheObj.getAppNum();
            String entityNumber = grayFeatScheObj.getEntityNum();

            // The app entry is created before the entity is checked, so an app may map to an empty
            // inner map.
            Map<String, Map<String, String>> appMap = objectLabelMap.computeIfAbsent(appNumber, k -> new HashMap<>(16));

            Map<String, String> entityMap = new HashMap<>(2);
            // Validity uses the entity mapping's own begin and end dates, not the feature's.
            entityMap.put("valid", getValidFlag(grayFeatScheObj.getBeginDate(), grayFeatScheObj.getEndDate(), now));

            boolean isEffective = true;
            // An onsale entity is excluded when it has no license groups or its first group is
            // effective; a non-onsale entity is always included.
            if (grayFeatScheObj.getOnSale()) {
                Set<Long> groupIds = getLicenseGroupIds(grayFeatScheObj.getAppId(), entityNumber);
                if (CollectionUtils.isEmpty(groupIds) || isGroupEffective(groupIds.iterator().next())) {
                    isEffective = false;
                }
            }

            if (isEffective) {
                appMap.put(entityNumber, entityMap);
            }
        }

        LicenseGrayLocalCache.putAllGrayObjectLabelInfo(objectLabelMap);
        return objectLabelMap;
    }

    /**
     * 灰度功能数据缓存
     */

    private static void reloadGrayFeatures() {
        // Rebuilds the four shared maps from gray features whose status is Success or Suspend,
        // joined to their schemes by scheme number.
        Map<String, GrayFeatScheCld> cloudId2GrayFeatScheCld = new HashMap<>(16);
        Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = new HashMap<>(16);
        Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = new HashMap<>(16);
        Map<String, GrayFeature> number2GrayFeature = new HashMap<>(16);

        // 获取状态有效的灰度功能
        QFilter filterStatus = new QFilter("status", "in", Arrays.asList(GrayLicApplyStatusEnum.Success.toString(), GrayLicApplyStatusEnum.Suspend.toString()));
        DynamicObjectCollection grayFeatureList = QueryServiceHelper.query("lic_grayfeature", "grayfeature.number,begindate,enddate",
            new QFilter[] {filterStatus});

        if (grayFeatureList.size() > 0) {
            Map<String, DynamicObject> number2OriginGrayFeatureMap = new HashMap<>(grayFeatureList.size());
            for (DynamicObject originGrayFeature : grayFeatureList) {
                String grayFeatureScheNum = originGrayFeature.getString("grayfeature.number");
                // Rows with the same scheme number overwrite each other, so the last one read is
                // used.
                number2OriginGrayFeatureMap.put(grayFeatureScheNum, originGrayFeature);
            }

            Date currDate = new Date();
            // Only schemes that have a qualifying gray feature are loaded; the null check below
            // skips any other.
            QFilter filter = new QFilter("number", "in", number2OriginGrayFeatureMap.keySet());
            DynamicObject[] cloudObjs =
                BusinessDataServiceHelper.load(featureSchemeEntity, "number,gray_cloud,cloud_name,isblack_cloud,product_cloud,gray_app," + "app_name,isblack_app,product_app,gray_object,object_name,"
                    + "app,isblack_obj,product_entity,onsale", new QFilter[] {filter});
            for (DynamicObject scheObj : cloudObjs) {
                String featureSchemeNum = scheObj.getString("number");
                DynamicObject featureUpperObj = number2OriginGrayFeatureMap.get(featureSchemeNum);

                if (featureUpperObj == null) {
                    continue;
                }

                // Becomes true when any entity of this scheme is onsale, and is handed to
                // GrayFeature.build.
                boolean featureOnsale = false;
                DynamicObjectCollection cloudColl = scheObj.getDynamicObjectCollection("gray_cloud");
                for (DynamicObject cloudObj : cloudColl) {
                    String cloudId = cloudObj.getString("cloud_name.id");
                    String cloudNumber = cloudObj.getString("cloud_name.number");
                    GrayFeatScheCld grayFeatScheCld = GrayFeatScheCld.build(scheObj, cloudObj, featureUpperObj);
                    // key: cloudId_featureSchemeNum 与 cloudNumber_featureSchemeNum
                    cloudId2GrayFeatScheCld.put(String.format("%s_%s", cloudId, featureSchemeNum), grayFeatScheCld);
                    cloudId2GrayFeatScheCld.put(String.format("%s_%s", cloudNumber, featureSchemeNum), grayFeatScheCld);
                }
                DynamicObjectCollection appColl = scheObj.getDynamicObjectCollection("gray_app");
                // App mappings must be registered before the entity loop below, because that loop
                // looks them up to set onSale.
                for (DynamicObject appObj : appColl) {
                    String appNum = appObj.getString("app_name.number");
                    String appId = appObj.getString("app_name.id");
                    GrayFeatScheApp grayFeatScheApp = GrayFeatScheApp.build(scheObj, appObj, featureUpperObj);
                    // key: appNum_featureSchemeNum 与 appId_featureSchemeNum
                    appNumber2GrayFeatScheApp.put(String.format("%s_%s", appNum, featureSchemeNum), grayFeatScheApp);
                    appNumber2GrayFeatScheApp.put(String.format("%s_%s", appId, featureSchemeNum), grayFeatScheApp);
                }

                DynamicObjectCollection objColl = scheObj.getDynamicObjectCollection("gray_object");
                for (DynamicObject objObj : objColl) {
                    String objectAppNum = objObj.getString("app.number");
                    GrayFeatScheObj grayFeatScheObj = GrayFeatScheObj.build(scheObj, objObj, featureUpperObj);
                    objNumber2GrayFeatScheObj.put(objObj.getString("object_name.number"), grayFeatScheObj);

                    if (objObj.getBoolean("onsale")) {
                        featureOnsale = true;
                        // 有至少一个实体全量，整个应用标记为全量
                        GrayFeatScheApp grayFeatScheApp = appNumber2GrayFeatScheApp.get(String.format("%s_%s", objectAppNum, featureSchemeNum));
                        if (grayFeatScheApp != null) {
                            grayFeatScheApp.setOnSale(true);
                        }
                    }
                }

                GrayFeature grayFeature = GrayFeature.build(featureUpperObj, scheObj, featureOnsale);
                number2GrayFeature.put(featureSchemeNum, grayFeature);
            }
        }
        log.debug("LicenseGrayCache.reloadLicenseGrayFeature cloudId2GrayFeatScheCld={},appNumber2GrayFeatScheApp={},"
            + "objNumber2GrayFeatScheObj={},number2GrayFeature={}", JSONObject.toJSONString(cloudId2GrayFeatScheCld),
            JSONObject.toJSONString(appNumber2GrayFeatScheApp), JSONObject.toJSONString(objNumber2GrayFeatScheObj), JSONObject.toJSONString(number2GrayFeature));
        // All four maps are stored even when empty, which stops the getters from reloading on
        // every call.
        LicenseGrayLocalCache.putGrayFeatScheCld(cloudId2GrayFeatScheCld);
        LicenseGrayLocalCache.putGrayFeatScheApp(appNumber2GrayFeatScheApp);
        LicenseGrayLocalCache.putGrayFeatScheObj(objNumber2GrayFeatScheObj);
        LicenseGrayLocalCache.putGrayFeature(number2GrayFeature);
    }

    /**
     * 清除灰度功能信息时调用
     */
    public static void clearAllGrayFeatureInfo() {
        // Removes the derived label maps and the feature map, so they are rebuilt on next access.
        LicenseGrayLocalCache.removeAllGrayCloudInfo();
        LicenseGrayLocalCache.removeAllGrayAppInfo();
        LicenseGrayLocalCache.removeAllGrayObjectInfo();
        LicenseGrayLocalCache.removeGrayFeature();
    }

    /**
     * 获取有效状态的map的key
     */
    private static String getValidFlag(Date beginDate, Date endDate, Date now) {
        // "1" when LicenseUtil.validDate accepts the dates for now, otherwise "0".
        return LicenseUtil.validDate(beginDate, endDate, now) ? "1" : "0";
    }

    /**
     * Effective only when the group has both dates, now lies strictly between them, and the
     * group's total number is above zero. A missing date gives false.
     */
    private static boolean isGroupEffective(Long groupId) {
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        Date enddateByGroup = LicenseCache.getExpireDateByGroup(groupId);
        if (beginDate == null || enddateByGroup == null) {
            return false;
        }
        int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
        Date now = new Date();
        if (enddateByGroup.after(now) && beginDate.before(now) && totalNumber > 0) {
            return true;
        }
        return false;
    }

    /**************************************************
     * 灰度功能（方案）管理
     **************************************************/
    public static Map<String, GrayFeatScheApp> getGrayFeatureSchemeApp() {
        // 1.本地缓存获取
        Map<String, GrayFeatScheApp> grayAppInfos = LicenseGrayLocalCache.getGrayFeatureSchemeApp();
        // Uses its own lock name, separate from the feature maps. These maps come from
        // reloadGrayFeatureScheme and are not cleared by clearAllGrayFeatureInfo.
        if (grayAppInfos != null) {
            return grayAppInfos;
        }

        // 2.防止并发情况下重复加载
        String cacheKey = "LicenseGrayCache.getGrayFeatureScheme";
        // 获取分布式锁后再次检查本地缓存
        try (DLock dLock = DLock.createReentrant(cacheKey)) {
            dLock.lock();
            grayAppInfos = LicenseGrayLocalCache.getGrayFeatureSchemeApp();
            if (grayAppInfos == null) {
                reloadGrayFeatureScheme();
                grayAppInfos = LicenseGrayLocalCache.getGrayFeatureSchemeApp();
            }
        }

        // A null from the local cache after the reload becomes an empty map.
        return grayAppInfos == null ? Collections.emptyMap() : grayAppInfos;
    }

    public static Map<String, GrayFeatScheObj> getGrayFeatureSchemeObj() {
        // 1.本地缓存获取
        Map<String, GrayFeatScheObj> gLicObjCache = LicenseGrayLocalCache.getGrayFeatureSchemeObj();
        if (gLicObjCache != null) {
            // Keyed by entity number, with later schemes overwriting earlier ones for the same
            // entity.
            return gLicObjCache;
        }

        // 2.防止并发情况下重复加载
        String cacheKey = "LicenseGrayCache.getGrayFeatureScheme";
        // 获取分布式锁后再次检查本地缓存
        try (DLock dLock = DLock.createReentrant(cacheKey)) {
            dLock.lock();
            gLicObjCache = LicenseGrayLocalCache.getGrayFeatureSchemeObj();
            if (gLicObjCache == null) {
                reloadGrayFeatureScheme();
                gLicObjCache = LicenseGrayLocalCache.getGrayFeatureSchemeObj();
            }
        }

        return gLicObjCache == null ? Collections.emptyMap() : gLicObjCache;
    }

    /**
     * 灰度功能管理数据缓存
     */
    private static void reloadGrayFeatureScheme() {
        // Unlike reloadGrayFeatures, this loads every scheme with no status filter, keys apps only
        // by appNumber_schemeNumber, and builds the mappings directly from the row fields.
        Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = new HashMap<>(16);
        Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = new HashMap<>(16);

        // 查询灰度功能方案
        DynamicObject[] cloudObjs = BusinessDataServiceHelper.load(featureSchemeEntity,
            "number,gray_cloud,cloud_name,isblack_cloud,product_cloud,gray_app," + "app_name,isblack_app,product_app,gray_object,object_name," + "app,isblack_obj,product_entity,onsale", null);
        for (DynamicObject scheObj : cloudObjs) {
            // 灰度方案 应用 实体
            String featureSchemeNum = scheObj.getString("number");

            // 灰度方案应用
            DynamicObjectCollection appColl = scheObj.getDynamicObjectCollection("gray_app");
            for (DynamicObject appObj : appColl) {
                String appNum = appObj.getString("app_name.number");
                String appId = appObj.getString("app_name.id");
                String appFeature = appObj.getString("product_app");
                boolean isBlack = appObj.getBoolean("isblack_app");
                // onSale starts false and is switched on below when an entity of the same app and
                // scheme is onsale.
                GrayFeatScheApp grayFeatScheApp = new GrayFeatScheApp(featureSchemeNum, appId, appNum, appFeature, isBlack, false);
                // key: appNum_featureSchemeNum
                appNumber2GrayFeatScheApp.put(String.format("%s_%s", appNum, featureSchemeNum), grayFeatScheApp);
            }

            //灰度方案实体
            DynamicObjectCollection objColl = scheObj.getDynamicObjectCollection("gray_object");
            for (DynamicObject objObj : objColl) {
                String objId = objObj.getString("object_name.id");
                String objNum = objObj.getString("object_name.number");
                String entityAppId = objObj.getString("app.id");
                String entityAppNum = objObj.getString("app.number");
                String entityFeature = objObj.getString("product_entity");
                boolean isBlack = objObj.getBoolean("isblack_obj");
                boolean isOnsale = objObj.getBoolean("onsale");
                objNumber2GrayFeatScheObj.put(objNum, new GrayFeatScheObj(featureSchemeNum, objId, objNum, entityAppId, entityAppNum, entityFeature, isBlack, isOnsale));

                // 实体全量
                if (objObj.getBoolean("onsale")) {
                    // This matches because the key uses the entity's app number, in the same form
                    // as the app keys above.
                    GrayFeatScheApp grayFeatScheApp = appNumber2GrayFeatScheApp.get(String.format("%s_%s", entityAppNum, featureSchemeNum));
                    if (grayFeatScheApp != null) {
                        // 有至少一个实体全量，整个应用标记为全量
                        grayFeatScheApp.setOnSale(true);
                    }
                }
            }
        }

        // Both maps are stored even when empty, so the getters do not reload on every call.
        LicenseGrayLocalCache.putGrayFeatureSchemeApp(appNumber2GrayFeatScheApp);
        LicenseGrayLocalCache.putGrayFeatureSchemeObj(objNumber2GrayFeatScheObj);
    }

}
