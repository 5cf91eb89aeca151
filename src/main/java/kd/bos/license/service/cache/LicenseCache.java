/*
 * Builds, reads and clears the license caches kept in LicenseCacheMrg, plus one local memory cache
 * and LicenseLocaleCache, from license tables, the encrypted system snapshot and the license
 * configuration. Most readers follow one pattern: read the cache; if it is empty, take a
 * distributed lock, read again, then rebuild and write. A DATA_LOADED entry is added so that an
 * empty result still counts as loaded. Control-list data flows from LicenseConfigHelper through
 * buildCtrlGroups into two pairs of cache types (current and latest) and the
 * t_lic_licensegroupctrl table, which getGroups, getLicenseGroupCtrl and getAllControlApps then
 * read. Circuit-breaker entries per type ("ctrl", "bitMap", "module") cut lookups short, and
 * "read"/"write" entries in the license-update cache coordinate pages in high-availability mode.
 */
package kd.bos.license.service.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LicenseUpdateService;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.bean.LicenseGroupType;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.config.AESUtil;
import kd.bos.license.config.AppBizObjGroupCollection;
import kd.bos.license.config.AppBizObjGroupInfo;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.pojo.HuaWeiAuthSnapshot;
import kd.bos.license.pojo.LicGroupCtrlDB;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.lock.StringLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/** 
* 许可相关缓存的读取与重建。
*/
public class LicenseCache {

    private static Log log = LogFactory.getLog(LicenseCache.class);

    /**
     * Entity names passed to QueryServiceHelper; LIC_GROUP feeds both buildGroupCache and the
     * database fallback in getGroupByID.
     */
    public static final String LIC_GROUP = "lic_group";

    public static final String LIC_CTRL_GROUP = "lic_licensegroupctrl";

    public static final String USER_LIC_GROUP = "lic_userlicensegroup";

    public static final String LIC_ISV_PROD = "lic_isvprod";

    private static final String USER_LIC_GROUP_TRIAL = "lic_userlicgroup_trial";

    /**
     * Holds the same entity name as USER_LIC_GROUP.
     */
    private static final String USER_LICENSE_GROUP = "lic_userlicensegroup";


    /**
     * Read by reloadTemporaryLicenseCache and reloadHuaWeiCodeCache; the data field is
     * AES-encrypted JSON that is decrypted with AESUtil before parsing.
     */
    private static final String SNAPSHOT_ENTITY = "lic_snapshot";

    /**
     * Module entity that loadModuleObjects reads and getOrCreateModuleObject adds rows to while
     * the control list is rebuilt.
     */
    private static final String MODULE_ENTITY = "lic_module";

    /**
     * Compared with a license entry's regUsers value; a match marks the license as temporary in
     * reloadTemporaryLicenseCache.
     */
    private static final String MC_TEMPORARY_LICENSE = "MCTEMPORARYLICENSE";
    /**
     * Reads the data of snapshots of type '2'; loadLicenseGroupModules keeps only the first row
     * returned, using the column label in SNAPSHOT_DATA.
     */
    public static final String QUERY_SNAPPSHOT_SYS = "select FDATA from T_LIC_SNAPSHOT where fsnapshottype  = '2' ";
    public static final String SNAPSHOT_DATA = "fdata";
    /**
     * JSON keys of a license original: moduleDetails is an array of entries with moduleName and
     * subModules, and each sub-module carries simpleCode, rentRange, beginDate and endDate.
     */
    public static final String MODULE_DETAILS = "moduleDetails";

    public static final String MODULE_NAME = "moduleName";

    public static final String SUB_MODULES = "subModules";

    public static final String SIMPLE_CODE = "simpleCode";

    public static final String RENT_RANGE = "rentRange";
    public static final String BEGIN_DATE = "beginDate";

    public static final String END_DATE = "endDate";

    /**
     * Keys of the per-module maps that loadLicenseGroupModules produces for each KIT group.
     */
    public static final String MODULEID = "moduleid";

    public static final String BEGINDATE = "begindate";

    public static final String ENDDATE = "enddate";
    /**
     * @MethodName: getAllGroup
     * @Description: 查询所有分组，并且缓存到本地。
     * @return:java.util.List
     */
    public static List<Map<String, Object>> getAllGroup() {
        // Each cache value is a JSON map of id, number and name, keyed by group number.
        List<Map<String, Object>> groupLst = new ArrayList<>(16);
        String type = LicenseCacheMrg.getType4Group();
        Map<String, String> grpCache = LicenseCacheMrg.getCache(type);
        if (null == grpCache || grpCache.isEmpty()) {
            //双重检验
            try (DLock dLock = DLock.createReentrant("getAllGroup_" + RequestContext.get().getAccountId())) {
                dLock.lock();
                grpCache = LicenseCacheMrg.getCache(type);
                if (null == grpCache || grpCache.isEmpty()) {
                    grpCache = buildGroupCache();
                }
            } catch (Exception ex) {
                log.error("reloadALlGroupCache error.", ex);
                return Collections.emptyList();
            }
        }
        // The DATA_LOADED entry is only a marker, so it is skipped when the values are turned back
        // into maps.
        for (String v : grpCache.values()) {
            if ("DATA_LOADED".equals(v)) {
                continue;
            }
            groupLst.add(SerializationUtils.fromJsonString(v, Map.class));
        }
        return groupLst;
    }

    /**
     * Seeds the map with DATA_LOADED so that a written cache is never empty. When lic_group has no
     * rows, the marker-only map goes back to the caller without being written, so later calls
     * still see an empty cache and query again. Otherwise each group is stored as {id, number,
     * name} JSON under its number; if a number repeats, the last row wins.
     */
    private static Map<String, String> buildGroupCache() {
        Map<String, String> resultCache = new HashMap<>(16);
        resultCache.put("DATA_LOADED", "DATA_LOADED");
        DynamicObjectCollection groups = QueryServiceHelper.query(LIC_GROUP, "id, number, name", null);
        if (CollectionUtils.isEmpty(groups)) {
            return resultCache;
        }

        String type = LicenseCacheMrg.getType4Group();
        for (DynamicObject g : groups) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", g.getLong("id"));
            map.put("number", g.getString("number"));
            map.put("name", g.getString("name"));
            String json = SerializationUtils.toJsonString(map);
            resultCache.put(g.getString("number"), json);
        }
        LicenseCacheMrg.putCache(type, resultCache);
        return resultCache;
    }
    /**
     * Downloads and applies the licensed user assignments, then restores the trial snapshot only
     * when that step reports success. Returns the restore result, or false when the download step
     * returns false. Any exception is logged and rethrown wrapped in a RuntimeException.
     */
    private static boolean reloadTrialLicense(){
        try {

            UpdateLicGroupUser updateLicUser = new UpdateLicGroupUser();
            LicenseSyncLog logs =  LicenseUtil.newLicenseSyncLogAndPkId();
            if(updateLicUser.downloadAndUpdateLicUser(false,logs,true)){
              return  LicenseSnapshotEngine.restoreTrial(null,false);
            }
        }catch (Exception e){
            log.error("LicenseCache.reloadAllLicenseMainRedisCache error." ,e);
            throw  new RuntimeException(e);
        }
        return  false;
    }
    /**
     * 刷新许可主缓存。
     *
     */
    public static boolean reloadAllLicenseMainRedisCache() {
        // The system snapshot JSON is the single source for every runtime cache rebuilt below.
        final String currentLicJson = LicenseSnapshotEngine.getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
        String snapshot = currentLicJson;
        //当前快照
        if(StringUtils.isBlank(currentLicJson)||(!LicenseSnapshotEngine.checkCurrTenantLicSnapshot(currentLicJson))){
            log.info("empty snapshot.");
            //快照为空时，若存在许可明细则按试算恢复
            if(LicenseUtil.isExistLicenseDetailFromDB()){
                return  reloadTrialLicense();
            }else{
                snapshot = LicenseSnapshotEngine.newEmptyLicSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
            }
        }
        // Environment, group-runtime and module-runtime caches are reloaded from the same snapshot
        // before any dependent cache is cleared, so the later warm-up reads the new runtime data.
        LicenseEnvironmentUtil.reloadRedisCache(snapshot);
        LicGroupRuntimeUtil.reloadRedisCache(snapshot);
        LicModuleRuntimeUtil.reloadRedisCache(snapshot);

        // Bitmap-related entries and all circuit breakers are cleared before the warm-up call
        // below. That call then rebuilds bitmaps from fresh data instead of reading stale ones or
        // stopping at a tripped "bitMap" breaker.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getUpdateLicByBitMapType());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserMaxBitMapIndex());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserGroupBitMap());
        //预热位图
        LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null);

        // Each config-version key is cleared before its config type, for both the latest and the
        // current control list and group config. These come back when reloadCtrlGroup runs, for
        // example from getAllControlApps finding them empty.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseConfigVersion(LicenseCacheMrg.getLatestTypeCtrlGroup()));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLatestTypeCtrlGroup());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseConfigVersion(LicenseCacheMrg.getType4CtrlGroup()));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4CtrlGroup());

        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseConfigVersion(LicenseCacheMrg.getLatestTypeLicenseGroupConfig()));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLatestTypeLicenseGroupConfig());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseConfigVersion(LicenseCacheMrg.getType4LicenseGroupConfig()));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4LicenseGroupConfig());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate());

        // Both group caches are dropped; getAllGroup rebuilds the number-keyed one on its next
        // call.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4Group());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4GroupByID());

        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroupsOriginal());
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4LicenseGroupConfigOriginal());
        return true;

    }
    
    /**
     * 获取应用服务下对象ID 对应的授权组ID
     */
    @Deprecated
    public static Long getGroupID(String bizAppID, String bizObjID) {

        // Returns 0 when no group is configured. With several groups, the id returned is whichever
        // one the set yields first on iteration.
        Set<Long> groupIDList = getGroups(bizAppID, bizObjID);
        if (groupIDList == null || groupIDList.isEmpty()) {
            return 0L;
        } else {
            List<Long> list = new ArrayList<>(groupIDList);
            return list.get(0);
        }
    }

    /**
     * 获取应用服务下对象ID 对应的授权组ID
     */
    @Deprecated
    public static Set<Long> getGroups(String bizAppID, String bizObjID) {

        // The key is bizAppID followed directly by bizObjID with no separator, the same form as
        // the appId + bizObjId keys built in buildCtrlGroups.
        String key = bizAppID + bizObjID;
        String productVersion = LicenseServiceHelper.getProductVersion();

        // Only product versions 2.0, 3.0 and 4.0 may fall back to the latest config, and only when
        // the current config for the key is empty and checkAppInLicenseCtrl finds no current entry
        // for the app.
        boolean isOldLicense = "2.0".equals(productVersion)
                || "3.0".equals(productVersion)
		|| "4.0".equals(productVersion);
        String currLicGroup = LicenseConfigUtil.getCurrLicenseConfig(key);

        //如果没查到，取新版本的套餐
        //先判断账套/商城是否注册产品，再判断使用新版旧版套餐
        if (isOldLicense && StringUtils.isEmpty(currLicGroup)
                && StringUtils.isBlank(LicenseCache.checkAppInLicenseCtrl(bizAppID))) {
            currLicGroup = LicenseConfigUtil.getLatestLicenseConfig(key);
        }

        if (StringUtils.isEmpty(currLicGroup)) {
            log.info("key : " + key + " group cache is null");
            return new HashSet<>(0);
        }
        Set<Long> result = new HashSet<>(2);

        //值：groupid_modleInfos
        String[] arr = currLicGroup.split(";");
        // Entries are separated by ';' and the group id is the part before the first '_'. For
        // example, "1001_HR;1002_FI" gives {1001, 1002}, and an entry without '_' is parsed whole.
        // A non-numeric id throws NumberFormatException.
        for (String data : arr) {
            String[] arr2 = data.split("_");
            result.add(Long.parseLong(arr2[0]));
        }
        return result;
    }
    /**
     * 
     * @Description: 是否需要 实时 校验lic_userlicensegroup 关系
     * 
     * @return boolean
     */
    public static boolean isUpdateLicByBitMap() {
        // True when the cache entry for this type is not blank; reloadAllLicenseMainRedisCache
        // clears it.
        return !StringUtils.isBlank(LicenseCacheMrg.getCache(LicenseCacheMrg.getUpdateLicByBitMapType()));
    }
    /**
     * 
     * @Description: 获取当前套餐控制 组和模块组成的信息
     * 
     * @param bizAppID
     * @param bizObjID
     * @return LicenseGroupCtrl
     */
    public static LicenseGroupCtrl getLicenseGroupCtrl(String bizAppID, String bizObjID) {

        LicenseGroupCtrl result = new LicenseGroupCtrl();
        String key = bizAppID + bizObjID;
        boolean isLatestConfig = false;

        String productVersion = LicenseServiceHelper.getProductVersion();
        // Same fallback rule as getGroups, but the old-version list comes from
        // LicenseDefauleDataUtil.OLD_LIC_VERSION_SET, and the fallback is recorded in
        // isLatestConfig.
        boolean isOldLicense = LicenseDefauleDataUtil.OLD_LIC_VERSION_SET.contains(productVersion);

        String currLicGroup = LicenseConfigUtil.getCurrLicenseConfig(key);

        //如果没查到，取新版本的套餐
        //先判断账套/商城是否注册产品，再判断使用新版旧版套餐
        if (isOldLicense && StringUtils.isEmpty(currLicGroup)
                && StringUtils.isBlank(LicenseCache.checkAppInLicenseCtrl(bizAppID))) {
            currLicGroup = LicenseConfigUtil.getLatestLicenseConfig(key);
            isLatestConfig = true;
        }

        if (StringUtils.isEmpty(currLicGroup)) {
            // With no config at all, the result has empty group and module collections.
            return result;
        }

        //值：groupid_modleInfos
        String[] arr = currLicGroup.split(";");
        for (String data : arr) {
            String groupId = null;
            String modleStr = null;
            // Splits at the first underscore only: "1001_HR_X" gives group "1001" with module
            // "HR_X", and "1003" gives a group with no module. Modules are added the same way
            // whichever group set the id goes to.
            if (data != null && data.contains("_")) {
                groupId = data.substring(0, data.indexOf("_"));
                modleStr = data.substring(data.indexOf("_") + 1);
            } else {
                groupId = data;
            }
            // isLatestConfig sends ids to the latest-version set when the fallback config was
            // used, and to the current-version set otherwise.
            if (isLatestConfig) {
                if (groupId != null) {
                    result.getLatestVersionGroups().add(Long.parseLong(groupId));
                }
            } else {
                if (groupId != null) {
                    result.getCurVersionGroups().add(Long.parseLong(groupId));
                }
            }
            if (StringUtils.isNotEmpty(modleStr)) {
                result.getModules().add(modleStr);
            }

        }
        return result;
    }

    public static boolean isCircuitBreaker(final String type) {
        // The result is held in ThreadCache under a key made of the type and the account id, so
        // later calls with the same key reuse it instead of reading LicenseCacheMrg again.
        boolean isBreak =  (Boolean) ThreadCache.get(
                String.format("%s%s%s", "LicenseCache#isCircuitBreakerFromThreadCache_", type, RequestContext.get().getAccountId()),
                () -> !StringUtils.isBlank(LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), type)));
        return isBreak;
    }

    public static void clearCircuitBreaker(final String type) {
        // Both the thread-level value and the shared entry are removed, so the calling thread also
        // sees the cleared state at once.
        ThreadCache.remove(String.format("%s%s%s", "LicenseCache#isCircuitBreakerFromThreadCache_", type, RequestContext.get().getAccountId()));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), type);
    }

    public static void reloadCtrlGroup() {
        AppLogInfo logInfo = null;
        LicenseConfig licenseConfig;
        try{
            // Clearing the "ctrl" breaker happens only after the config has loaded, so a failed
            // load leaves any existing breaker in place.
            licenseConfig = LicenseConfigHelper.getLicenseConfig();
            LicenseCache.clearCircuitBreaker("ctrl");
        }catch(Exception e){
            // On failure an operation log entry is written and the exception is rethrown. When the
            // error code is configNotFound, the "ctrl" breaker is set for half an hour, so
            // getAllControlApps stops triggering reloads during that time.
            logInfo = new AppLogInfo();
            logInfo.setBizAppID("83bfebc8000037ac");
            logInfo.setBizObjID("lic_license");
            logInfo.setOpDescription(ResManager.loadKDString("重建许可控制清单缓存失败。","LicenseCache_3","bos-license-business",new Object[0]));
            logInfo.setOpName(ResManager.loadKDString("重建许可清单","LicenseCache_4","bos-license-business",new Object[0]));
            LogServiceHelper.addLog(logInfo);
            if(e instanceof KDException){
                if(BosErrorCode.configNotFound.equals(((KDException)e).getErrorCode())){
                    LicenseCacheMrg.putHalfAnHourCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "DATA_LOADED");
                }
            }
            log.error("ctrlCircuitBreaker.please check error message and updateLicense.",e);
            throw e;
        }

        //校验是否有重复配置的控制，去除重复
        Set<String> uniqueSet = new HashSet<>(16);
        List<LicGroupCtrlDB> cachedData = buildCtrlGroups(licenseConfig.getAppBizObjGroupCol(), uniqueSet,false);
        buildCtrlGroups(licenseConfig.getLastestAppBizObjGroupCol(),uniqueSet,true);
        log.info("LicenseConfigUtil.reloadCtrlGroup updateRedisCache.");

        //在新事务中保存控制清单
        try(TXHandle txHandle = TX.requiresNew()) {
            try (DLock dLock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
                if (!dLock.tryLock()) {
                    log.debug("存在并发更新控制清单");
                    return ;
                }
                // An empty current config leaves the existing table rows in place.
                if (CollectionUtils.isEmpty(cachedData)) {
                    return;
                }
                // Delete-all followed by insert replaces the table as a whole. Ids are generated
                // in one batch and assigned to rows in list order. Any exception marks the
                // transaction for rollback, so the delete is undone and the old rows remain.
                DB.execute(DBRoute.basedata, " delete from t_lic_licensegroupctrl ");

                long[] pks = DB.genLongIds("t_lic_licensegroupctrl", cachedData.size());
                List<Object[]> rows = new ArrayList<>(200);
                int i = 0;
                for (LicGroupCtrlDB ctrl : cachedData) {
                    rows.add(new Object[]{pks[i++], ctrl.getGroupId(), ctrl.getAppId(), ctrl.getObjId(), ctrl.getModuleId()});
                }

                DB.executeBatch(DBRoute.basedata,
                        "insert into t_lic_licensegroupctrl (fid,fgroupid,fbizappid,fbizobjectid,fmoduleid)" + " values(?,?,?,?,?)",
                        rows);
            } catch(Exception ex) {
                log.error("保存许可分组到数据库异常", ex);
                txHandle.markRollback();
            }
        }
    }

    /**
     * 构建持久化的控制对象，同时构建缓存数据。
     */
    private static List<LicGroupCtrlDB> buildCtrlGroups(AppBizObjGroupCollection appBizObjGroupCollection,Set<String> uniqueSet,boolean latestLic) {
        // latestLic selects which pair of cache types receives this collection's data.
        String typeCtrlGroup = latestLic?LicenseCacheMrg.getLatestTypeCtrlGroup():LicenseCacheMrg.getType4CtrlGroup();
        String typeLicenseGroupConfig = latestLic?LicenseCacheMrg.getLatestTypeLicenseGroupConfig():LicenseCacheMrg.getType4LicenseGroupConfig();
        // An empty collection resets both cache types to the marker alone and persists nothing.
        if(appBizObjGroupCollection ==null||appBizObjGroupCollection.isEmpty()){
            //加载缓存标记
            LicenseCacheMrg.clearCache(typeCtrlGroup);
            LicenseCacheMrg.putCache(typeCtrlGroup, "DATA_LOADED", "DATA_LOADED");
            LicenseCacheMrg.clearCache(typeLicenseGroupConfig);
            LicenseCacheMrg.putCache(typeLicenseGroupConfig, "DATA_LOADED", "DATA_LOADED");
            return Collections.emptyList();
        }
        List<LicGroupCtrlDB> cachedData = new ArrayList<>(appBizObjGroupCollection.size());
        //许可运维（只到组），Map<AppId,Set<groupId>>
        Map<String, Set<String>> uqGroups = new HashMap<>(16);
        //套餐（组和模块） Map<AppId+BizObjId,Set<groupId_Module>>
        Map<String, Set<String>> uqBizGroups = new HashMap<>(16);
        // moduleInfos maps upper-cased module number to its lic_module object. appIdsCache maps
        // app id to app number, which serves as the module number when an entry names none.
        Map<String, DynamicObject> moduleInfos = loadModuleObjects();
        Map<String, String> appIdsCache=new HashMap<>(1024);

        DynamicObjectCollection col=BizAppServiceHelp.getAllBizApps();
        
        if(col!=null&&!col.isEmpty()) {
        	
        	for(DynamicObject appId:col) {
        		appIdsCache.put(appId.getString("id"),appId.getString("number"));
        	}

        }
        
        for(AppBizObjGroupInfo appBizObjGroupInfo : appBizObjGroupCollection) {
            String appId = appBizObjGroupInfo.getAppID();
            String bizObjId = appBizObjGroupInfo.getBizObjID();
            String groupId = appBizObjGroupInfo.getGroupID();
            String moduleNumber = appBizObjGroupInfo.getModule();
            // May insert a new lic_module row and add it to moduleInfos, so later entries in the
            // same run reuse it.
            DynamicObject moduleObject = getOrCreateModuleObject(appId, groupId, moduleNumber, moduleInfos,appIdsCache);
            // When the entry names no module, the resolved module's number is used for the unique
            // key and the cached group string.
            if(StringUtils.isEmpty(moduleNumber) && moduleObject != null){
                moduleNumber = moduleObject.getString("number");
            }
            log.debug("LicenseCtrl info appId: " + appId + ", bizObjId: " + bizObjId + ", groupId: " + groupId + ", moduleNumber: " + moduleNumber);
            // Concatenated without a separator. Entries already seen in this run, or in the
            // current build during a latest build, are skipped entirely.
            String unique = String.join("", appId, bizObjId, groupId, moduleNumber);
            if(uniqueSet.contains(unique)){
                continue;
            }
            //appId+BizObjId唯一
            uqBizGroups.computeIfAbsent(appId + bizObjId, key -> new HashSet<>(1)).add(groupId+"_"+moduleNumber);
            uqGroups.computeIfAbsent(appId, key -> new HashSet<>(1)).add(groupId);
            uniqueSet.add(unique);

            LicGroupCtrlDB ctrlDB = null;
            // A group id that Long.valueOf cannot parse is logged and gets no table row, although
            // it is already in both cache maps and in uniqueSet. The module id is 0 when no module
            // object was found.
            try{
                ctrlDB = new LicGroupCtrlDB(appId, bizObjId, Long.valueOf(groupId), null == moduleObject? Long.valueOf(0L) : (Long) moduleObject.getPkValue());
            } catch (Exception ex) {
                log.error("LicGroupCtrlDB error. appId: " + appId + ", bizObjId: " + bizObjId + ", groupId: " + groupId);
            }
            if(null != ctrlDB) {
                cachedData.add(ctrlDB);
            }
        }

        // joinGroupSets always adds the marker, so this map is never empty and the branch always
        // runs. The fresh id stored as the version marks the config as changed for readers that
        // compare versions.
        Map<String, String> cache = joinGroupSets(uqBizGroups);
        if(!CollectionUtils.isEmpty(cache)){
            LicenseCacheMrg.clearCache(typeCtrlGroup);
            LicenseCacheMrg.putCache(typeCtrlGroup, cache);
            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(typeCtrlGroup), DB.genStringId(""));
        }

        cache = joinGroupSets(uqGroups);
        if(!CollectionUtils.isEmpty(cache)){
            LicenseCacheMrg.clearCache(typeLicenseGroupConfig);
            LicenseCacheMrg.putCache(typeLicenseGroupConfig, cache);
            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(typeLicenseGroupConfig), DB.genStringId(""));
        }
        return cachedData;
    }

    private static Map<String, DynamicObject> loadModuleObjects() {
        Map<String, DynamicObject> result = new HashMap<>(512);
        // Only the number field is loaded; it is the sole field used for lookup here.
        DynamicObject[] dyModules = BusinessDataServiceHelper.load(MODULE_ENTITY, "number", null);
        if(null == dyModules || dyModules.length == 0){
            return result;
        }
        for(DynamicObject m : dyModules){
            // Keys are upper-cased with the English locale so lookups ignore case; when two
            // numbers differ only in case, the later one wins.
            result.put(m.getString("number").toUpperCase(Locale.ENGLISH),m);
        }
        return result;
    }

    private static DynamicObject getOrCreateModuleObject(String appId,
                                                         String groupId,
                                                         String moduleNumber,
                                                         Map<String, DynamicObject> moduleCache,
                                                         Map<String, String> appIdsCache) {
        // Falls back to the app's number from appIdsCache, upper-cased; with neither a given
        // number nor a known app, no module object is returned.
        if(StringUtils.isBlank(moduleNumber)){
            moduleNumber = appIdsCache.get(appId);
            if(!StringUtils.isBlank(moduleNumber)){
                moduleNumber = moduleNumber.toUpperCase(Locale.ENGLISH);
            }
        }
        if(StringUtils.isBlank(moduleNumber)){
            return null;
        }
        // Lookup is by upper-cased number. A miss creates, saves and caches a new module whose
        // stored number keeps the case it had here.
        DynamicObject result = moduleCache.get(moduleNumber.toUpperCase(Locale.ENGLISH));
        if(null == result){
            LocaleString localeString = null;
            AppInfo appInfo = null;
            try{
                // App metadata is looked up by the lower-cased number; a lookup failure is logged
                // and the module name then falls back to the number itself.
                appInfo = AppMetadataCache.getAppInfoByNumber(moduleNumber.toLowerCase(Locale.ENGLISH));
            } catch (Exception ex) {
                log.error("编码为" + moduleNumber + "的应用找不到",ex);
            }
            if(null == appInfo){
                localeString = new LocaleString(moduleNumber);
            } else {
                localeString = appInfo.getName();
            }
            result = BusinessDataServiceHelper.newDynamicObject(MODULE_ENTITY);
            result.set("id", DB.genGlobalLongId());
            result.set("number", moduleNumber);
            result.set("name", localeString);
            // The new module records the group id of the first entry that needed it.
            result.set("group", groupId);
            SaveServiceHelper.save(new DynamicObject[] {result});
            moduleCache.put(moduleNumber.toUpperCase(Locale.ENGLISH), result);
        }
        return result;
    }

    private static Map<String, String> joinGroupSets(Map<String, Set<String>> source){
        Map<String, String> result = new HashMap<>(source.size());
        for(Map.Entry<String, Set<String>> entry : source.entrySet()){
            // Join order follows the set's iteration order, so the order of entries in the string
            // is not fixed.
            String joined = String.join(";", entry.getValue());
            result.put(entry.getKey(), joined);
        }

        //加载缓存标记
        result.put("DATA_LOADED", "DATA_LOADED");
        return result;
    }

    /** 
    * @Description:  判断账套/商城是否注册产品
    * @return  应用对应的控制配置，不存在时为null
    */  
    public static String checkAppInLicenseCtrl(String appId){

        // Up to three attempts are made to get the current app config. A non-null map returns at
        // once, even when the app is absent from it. Three null maps give null.
        for(int i = 0;i < 3; i++){
            Map<String, String> licenseCache = LicenseConfigUtil.getCurrAppConfig();
            if(licenseCache != null){
                return licenseCache.get(appId);
            }
        }
        return null;
    }

    private static Map<String, String> getLicenseGroupConfigCache(){
        //如果没查到，旧版本许可取新版本的套餐
        Map<String, String> appIds = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseGroupConfig());
        Map<String, Object> productInfo = LicenseServiceHelper.getProductInfo();
        String productversion = (String)productInfo.get("productversion");
        if(LicenseDefauleDataUtil.OLD_LIC_VERSION_SET.contains(productversion) && CollectionUtils.isEmpty(appIds)){
            appIds = LicenseCacheMrg.getCache(LicenseCacheMrg.getLatestTypeLicenseGroupConfig());
        }
        return appIds;
    }

    public static Set<String> getAllControlApps(){

        // A non-empty cache skips the lock entirely.
        Map<String, String> appIds = getLicenseGroupConfigCache();
        if(CollectionUtils.isEmpty(appIds)){
            // Under the lock the cache is read again, so only one caller runs reloadCtrlGroup. The
            // "ctrl" breaker prevents repeated reloads after a configNotFound failure.
            DLock dLock = DLock.create("AppInLicenseCtrl");
            dLock.lock();
            try{
	            appIds = getLicenseGroupConfigCache();
	            //若当前应用不存在缓存，则表示不存在控制，避免多次加载，使用熔断
	            if(CollectionUtils.isEmpty(appIds) && !LicenseCache.isCircuitBreaker("ctrl")){
	                LicenseCache.reloadCtrlGroup();
	                appIds = getLicenseGroupConfigCache();
	            }
            }finally {
                dLock.unlock();
            }
            if(CollectionUtils.isEmpty(appIds)){
                return Collections.emptySet();
            }
            // The returned keys are app ids plus the DATA_LOADED marker that joinGroupSets always
            // adds.
            return appIds.keySet();
        }
        return appIds.keySet();
    }

    /**
     * @Description: 根据ID获取授权组对象
     * @param groupID
     * @return: kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getGroupByID(Long groupID) {
        DynamicObject group = null;
        List<String> rlts = new ArrayList<>(1);
        rlts.add(String.valueOf(groupID));
        // The cached group info is tried first, and the lic_group table is queried only when it
        // has no entry for this id.
        Map<String, LicenseGroupInfo> gpInfos = LicenseGroupUtil.getLicenseGroupInfos(rlts);
        if(CollectionUtils.isEmpty(gpInfos)){
            return QueryServiceHelper.queryOne(LIC_GROUP, "id, number, name, type", new QFilter[] {new QFilter("id", "=",groupID)});
        }
        LicenseGroupInfo gpInfo = gpInfos.get(String.valueOf(groupID));
        if(null == gpInfo){
            return QueryServiceHelper.queryOne(LIC_GROUP, "id, number, name, type", new QFilter[] {new QFilter("id", "=",groupID)});
        }
        group = BusinessDataServiceHelper.newDynamicObject(LIC_GROUP);
        group.set("id", gpInfo.getId());
        group.set("number", gpInfo.getNumber());
        group.set("name", gpInfo.getName());
        LicenseGroupType ltp = gpInfo.getType();
        // REUSER maps to type "1" and every other group type to "2".
        group.set("type", LicenseGroupType.REUSER == ltp ? "1" : "2");
        return group;
    }
    
    /**
     * 
     * @Description: 是否模块停用
     * 只要有一个停用就是停用
     * @param moduleNums 模块编码
     * @return boolean
     */
    public static boolean isStopModules(Set<String> moduleNums){
    	// An empty input returns false. Otherwise every module runtime is scanned, and the first
    	// one that is in the given set and marked stopped returns true.
    	if(StringUtils.isBlank(moduleNums)) {
    		return false;
    	}
    	Map<String, LicModuleRuntime> allRunTimes = LicModuleRuntimeUtil.getAllModuleRuntimeInfos();
    	for(Map.Entry<String, LicModuleRuntime> entry:allRunTimes.entrySet()) {
    		LicModuleRuntime v = entry.getValue();
    		String modle=entry.getKey();
    		if(null != v && !StringUtils.isBlank(modle) && moduleNums.contains(modle) && v.isStop()) {
    			 return true;
    		}
    	}
    	return false;
    }
    
    /**
     * 
     * @Description: 是否停用
     * 只要有一个停用就是停用
     * @param groupIds 套餐ID
     * @return boolean
     */
    public static boolean isStopGroups(List<String> groupIds){
    	// Same rule as isStopModules, but for group runtimes; ids are compared as strings.
    	if(StringUtils.isBlank(groupIds)) {
    		return false;
    	}
    	
    	Map<String, LicGroupRuntime> allRunTimes=LicGroupRuntimeUtil.getAllGroupRumtimeInfos();
    	for(Map.Entry<String, LicGroupRuntime> entry:allRunTimes.entrySet()) {
    		LicGroupRuntime v = entry.getValue();
    		String groupID =entry.getKey();
    		if(null != v && !StringUtils.isBlank(groupID) && groupIds.contains(groupID) && v.isStop()) {
    			 return true;
    		}
    	}
    	return false;
    }

    /**
     * 
     * @Description: 判断用户是否在lic_userlicensegroup 有关联关系
     * 在已知套餐的情况下。
     * @param userID
     * @param groupIds 对绑定套餐取交集
     * @return Set<String>
     */
    public static Set<String> getUserLicenseGroups(Long userID, List<Long> groupIds) {
        // Ids 0 and -1 and an empty group list never get groups. The comment inside notes that -1
        // is the default user.
        if(userID == null || userID.equals(0L) || userID.equals(-1L) || CollectionUtils.isEmpty(groupIds)){
            //-1 作为默认用户，不计算套餐
            return Collections.emptySet();
        }
        // With the "bitMap" breaker tripped, no membership check happens and the user appears in
        // no group.
        if(LicenseCache.isCircuitBreaker("bitMap")){
            //熔断默认不校验，那么不存在于范围内。
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>(16);
        Set<Long> userIds = Collections.singleton(userID);
        Map<Long, UserIndex> useridIndexCache = UserIndexUtil.getUserIndexListBySet(userIds);
        if (CollectionUtils.isEmpty(useridIndexCache)) {
            //安全处理，要么为空，要么1个
            return Collections.emptySet();
        }

        // The user's bitmap index is the bit position tested in each group's bitmap.
        int index  = useridIndexCache.get(userID).getIndex();
        
        // Only bitmaps for the requested groups are fetched; an empty result is logged as an
        // error.
        Map<Long, RoaringBitmap> allroaringBitmap=LicenseUserRelEngine.getCurrLicRelBitByVersionMode(groupIds);
        if(CollectionUtils.isEmpty(allroaringBitmap)){
        	log.error("getUserLicenseGroups: allroaringBitmap is Empty. return empty;");
        	return Collections.emptySet();
        }
        
        // For example, with user index 37, group 1001 whose bitmap contains 37 and group 1002
        // whose bitmap does not, the result is {"1001"}; null bitmaps are skipped.
        for(Map.Entry<Long, RoaringBitmap> entry : allroaringBitmap.entrySet()){
            Long groupId = entry.getKey();
            RoaringBitmap bm = entry.getValue();
            if(bm == null){
                continue;
            }
            if(bm.contains(index)){
                result.add(String.valueOf(groupId));
            }
        }
        if(result.isEmpty()){
            log.info("LicenseCache.getUserLicenseGroups:GroupCacheuserID :userID={},index={},userLicenseGroups={}",userID,index,result);
        }
        return result;
    }
    /**
     * 
     * @Description: 判断用户是否在lic_userlicensegroup 有关联关系
     * 
     * @param userID
     * @return Set<String>
     */
    @Deprecated
    public static Set<String> getUserLicenseGroups(Long userID) {
        // Same steps as the overload above, but bitmaps of all groups are checked (null argument)
        // and the result is always logged.
        Set<String> result = new HashSet<>(16);
        if(userID == null || userID.equals(0L) || userID.equals(-1L)){
            //-1 作为默认用户，不计算套餐
            return Collections.emptySet();
        }
        if(LicenseCache.isCircuitBreaker("bitMap")){
            //熔断默认不校验，那么不存在于范围内。
            return Collections.emptySet();
        }
        
        Set<Long> userIds = Collections.singleton(userID);
        Map<Long, UserIndex> useridIndexCache = UserIndexUtil.getUserIndexListBySet(userIds);
        if (CollectionUtils.isEmpty(useridIndexCache)) {
            //安全处理，要么为空，要么1个
            return Collections.emptySet();
        }

        int index  = useridIndexCache.get(userID).getIndex();
        
        Map<Long, RoaringBitmap> allroaringBitmap=LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null);
        if(CollectionUtils.isEmpty(allroaringBitmap)){
        	log.error("getUserLicenseGroups: allroaringBitmap is Empty. return empty;");
        	return Collections.emptySet();
        }
        
        for(Map.Entry<Long, RoaringBitmap> entry : allroaringBitmap.entrySet()){
            Long groupId = entry.getKey();
            RoaringBitmap bm = entry.getValue();
            if(bm == null){
                continue;
            }
            if(bm.contains(index)){
                result.add(String.valueOf(groupId));
            }
        }

        log.info("LicenseCache.getUserLicenseGroups -- GroupCacheuserID : "+result+" -- userID : "+userID+"");
        return result;

    }
    
    
    /**
     * Runs the download with first argument true and the given async flag, and logs any exception.
     * The sync log's operator is then set to -10000, and a KDBizException is thrown whenever the
     * download did not report success.
     */
    private static void updateLicenseUser(boolean isAsync,LicenseSyncLog licenseSyncLog){
    	boolean res=false;
    	UpdateLicGroupUser updateLicUser=new UpdateLicGroupUser();
    	try{
    	     res = updateLicUser.downloadAndUpdateLicUser(true,licenseSyncLog,isAsync);
    	}catch (Exception e){
    		   log.error("更新许可异常",e);
    	}
        if(null != licenseSyncLog){
            licenseSyncLog.setOperator(-10000L);
        }

        if(!res){
        	log.error("更新许可异常");
	        throw new KDBizException(ResManager.loadKDString("更新许可异常","LicenseCache_0","bos-license-business",new Object[0]));
	    }
      
    }
   
    
    /**
     * 
     * @Description: 重建许可明细缓存。
     */
   public static void reLoadLicenseCache(){
		// Delegates to reloadLicenseDetailCache.
		reloadLicenseDetailCache();
	}

    /** 
    * @Description:  缓存每个授权组对应套餐可用人数
    */  
    public static void reloadLicenseDetailCache(){

    	// Maps each group id to its total count from the license detail rows. When the query is
    	// empty, the existing cache is left untouched. Rows with a blank or "0" group are skipped,
    	// and a repeated group keeps the last row's count.
    	DynamicObjectCollection licensedetails = QueryServiceHelper.query("lic_license", "lic_licensedetail.group.id,lic_licensedetail.totalcount", null);

        String typeLicenseDetail = LicenseCacheMrg.getType4LicenseDetail();
        Map<String, String> cacheData = new HashMap<>(16);
        if(CollectionUtils.isEmpty(licensedetails)){
            return ;
        }
        for (DynamicObject license : licensedetails) {
        	String groupId = license.getString("lic_licensedetail.group.id");
        	if(StringUtils.isBlank(groupId) || "0".equals(groupId)) { 
        	    continue;	
        	}
        	String totalcount = license.getString("lic_licensedetail.totalcount");
        	cacheData.put(groupId, totalcount);

        }
        cacheData.put("DATA_LOADED", "DATA_LOADED");

        // Clearing before writing removes groups that no longer have detail rows.
        LicenseCacheMrg.clearCache(typeLicenseDetail);
        LicenseCacheMrg.putCache(typeLicenseDetail, cacheData);

    }

    /**
     * @MethodName: getUploadRegUserProgress
     * @Description: 获取上传注册用户进度缓存
     */
    public static String getUploadRegUserProgress(){

        // Reads and writes a single field of the upload-progress cache type.
        String type = LicenseCacheMrg.getType4UploadRegUserProgress();
        return LicenseCacheMrg.getCache(type, "uploadRegUserProgress");
    }

    /**
     * @MethodName: updateUploadRegUserProgress
     * @Description: 更新上传注册用户进度缓存
     * @param uploadRegUserProgress
     */
    public static void updateUploadRegUserProgress(String uploadRegUserProgress){

        String type = LicenseCacheMrg.getType4UploadRegUserProgress();
        LicenseCacheMrg.putCache(type, "uploadRegUserProgress", uploadRegUserProgress);
    }
    
    public static boolean isCtrlAmount(){
        //忽略去重的租户直接返回true
        if(LicenseDefauleDataUtil.getIgnoreDuplicateRemovalTenantIds().contains(RequestContext.get().getTenantId())){
            return true;
        }

        boolean isTrue = false;
        List<String> values = new ArrayList<>(2);
        values.add("186");
        values.add("187");
        Map<String, LicGroupRuntime> rts = LicGroupRuntimeUtil.getGroupRumtimeInfosById(values);
        if (CollectionUtils.isEmpty(rts)) {
            return isTrue;
        }
    	if(rts.containsKey("187")) {
    		isTrue = true;
    	}else if(rts.containsKey("186")) {
    		isTrue = true;
    	}
    	if(isTrue){
            log.info("LicenseCache.isCtrlAmount is true");
        }
    	return  isTrue;
    }

    public static boolean isCtrlAmountIgnoreTime(){
        // Same result as isCtrlAmount.
        return isCtrlAmount();
    }

    /** 
    * @Description:  更新环境标示
    */  
    public static void updateProductInstance(String productInstance){

        // Stored and read as a single field of the product-instance cache type.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4ProductInstance(), "productInstance", productInstance);

    }

    /** 
    * @Description:  获取环境标示
    */  
    public static String getProductInstance() {

        return LicenseCacheMrg.getCache(LicenseCacheMrg.getType4ProductInstance(), "productInstance");
    }

    public static List<ISVProdInfo> getAllISVProd() {

        // Queries the table on every call; it does not read the cache written by updateAllISVProd.
        // Rows whose isvnumber equals the built-in literal are left out, and an empty query gives
        // an empty list.
        DynamicObjectCollection dycs = QueryServiceHelper.query(LIC_ISV_PROD,
                "prodnumber, prodname, isvnumber, isvname, version", null);
        if(dycs == null || dycs.isEmpty()){
            return new ArrayList<>(0);
        }
        List<ISVProdInfo> result = new ArrayList<>(dycs.size());
        ISVProdInfo ispv;
        for(DynamicObject dy : dycs){
            ispv = new ISVProdInfo();
            ispv.setProdNumber(dy.getString("prodnumber"));
            ispv.setProdName(dy.getString("prodname"));
            ispv.setIsvNumber(dy.getString("isvnumber"));
            ispv.setIsvName(dy.getString("isvname"));
            ispv.setVersion(dy.getString("version"));
            if(!"kingdee".equals(dy.getString("isvnumber"))){
                result.add(ispv);
            }
        }

        return result;

    }

    /**
     * @MethodName: updateAllISVProd
     * @Description: 将所有的已安装ISV的产品信息，保存到本地内存缓存中
     * @param allISVProd
     */
    public static void updateAllISVProd(List<ISVProdInfo> allISVProd){

        // Local memory cache per account named "license", with a timeout of 60 * 60 and a maximum
        // memory size of 300; the list is stored under ALL_ISV_PROD.
        CacheConfigInfo configInfo = new CacheConfigInfo();
        configInfo.setTimeout(60 * 60);
        configInfo.setMaxMemSize(300);
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "license", configInfo)
                .put("ALL_ISV_PROD", allISVProd);

    }

    /**
     * @MethodName: getModelType
     * @Description: 获取模式类型
     */
    public static int  getModelType(){

        // A mode type that is null or not an integer is logged and read as 3.
        String modeType = LicenseEnvironmentUtil.getModeType();
        try{
            return Integer.parseInt(modeType);
        } catch (Exception ex) {
            log.error("modeType is not int.modeType : " + modeType);
            return 3;
        }
    }

    /**
     * @MethodName: clearCache4AvailableApp
     * @Description: 清理可用应用缓存
     */
    public static void clearCache4AvailableApp() {

        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4AvailableApp());
    }

    /**
     * @MethodName: clearCache4Group
     * @Description: 清理授权分组缓存
     */
    public static void clearCache4Group() {
        // Only the by-ID group cache is cleared; the number-keyed cache used by getAllGroup stays.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4GroupByID());
    }

    /**
     * @MethodName: clearLicUpdateCache
     * @Description: 清理锁定标志缓存
     */
    public static void clearLicUpdateCache() {

        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate());
    }

    /**
     * @MethodName: clearCircuitBreakerCache
     * @Description: 清理熔断缓存
     */
    public static void clearCircuitBreakerCache() {

        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType());
    }

    /**
     * @MethodName: getLicenseModules
     * @Description: 获取套餐模块集合
     */
    public static Set<String> getLicenseModules() {
        // With the "module" breaker tripped, the method returns an empty set; otherwise it returns
        // the key set of the module runtime map.
        if(LicenseCache.isCircuitBreaker("module")){
            log.info("LicenseCache.getLicenseModules moduleRuntimeCircuitBreaker");
            return Collections.EMPTY_SET;
        }
        Map<String, LicModuleRuntime> rts = LicModuleRuntimeUtil.getAllModuleRuntimeInfos();
        if(CollectionUtils.isEmpty(rts)){
        	return Collections.EMPTY_SET;
        } else {
            return rts.keySet();
        }
    }

    /**
     * @MethodName: reloadLicenseModules
     * @Description: 刷新套餐模块集合
     */
    public static Set<String> reloadLicenseModules() {

        // Collects the module numbers linked to license groups. It then adds the ids of dev-portal
        // apps whose number matches a module number in lower case, so the set holds both numbers
        // and app ids.
        Set<String> result = DB.query(DBRoute.base,
                " SELECT m.fnumber fnumber FROM T_LIC_LICENSEGROUPAPPS l inner join t_lic_module m on l.fmoduleid = m.fid ",
                new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet resultSet) throws Exception {
                        Set<String> result = new HashSet<>(16);
                        Set<String> moduleNumbers = new HashSet<>(16);
                        while (resultSet.next()) {
                            String number = resultSet.getString("fnumber");
                            result.add(number);
                            moduleNumbers.add(number.toLowerCase(Locale.ENGLISH));
                        }
                        if(!moduleNumbers.isEmpty()){
                            //查内置应用， 可能套餐的模块与内置应用开发者门户的应用编码一致
                            String appEntity = "bos_devportal_bizapp";
                            DynamicObjectCollection col2 = QueryServiceHelper.query(appEntity, "id,number",
                                    new QFilter("number", "in", moduleNumbers).toArray());
                            // With no matching apps, the set holds only the module numbers.
                            if(CollectionUtils.isEmpty(col2)){
                                return result;
                            }
                            for(DynamicObject dy : col2){
                                result.add(dy.getString("id"));
                            }
                        }
                        return result;
                    }
                });

        String type4LicenseModules = LicenseCacheMrg.getType4LicenseModules();
        // The set is stored as JSON in a field named after its own cache type.
        LicenseCacheMrg.putCache(type4LicenseModules, type4LicenseModules,SerializationUtils.toJsonString(result));
        return result;
    }

    public static Date getExpireDateByGroup(final Long groupId){
        if(groupId == null) {
            // A null group reads the first license row's expiry date, moved to the end of the day
            // by LicenseUtil.getDateEndTime, or the current time when there is no row.
            return DB.query(DBRoute.base, "select fexpdate expdate from t_lic_license ", set -> {
                if (set.next()) {
                    return LicenseUtil.getDateEndTime(set.getDate("expdate"));
                }
                return TimeServiceHelper.now();
            });
        }
        String key = String.valueOf(groupId);
        List<String> list = new ArrayList<>(1);
        list.add(key);
        Map<String, LicGroupRuntime> rt = LicGroupRuntimeUtil.getGroupRumtimeInfosById(list);
        if (!CollectionUtils.isEmpty(rt)&&null != rt.get(key)) {
            // Only the first RangeDate of the group runtime is used; a missing runtime, an empty
            // list or a null first entry gives null.
            List<RangeDate> ret = rt.get(key).getRangeDateList();
            if (CollectionUtils.isEmpty(ret)) {
                log.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}", groupId, null);
                return null;
            } else {
                RangeDate rd = ret.get(0);
                if(null == rd){
                    log.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}", groupId, null);
                    return null;
                }
                Date date = rd.getEndDate();
                log.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}", groupId, date);
                return date;
            }
        }
        log.debug("LicenseCache.getExpireDateByGroup:groupId={},dateStr={}", groupId, null);
        return null;
    }

    public static String reloadExpireDateCache(Long groupId) {
        String sql = "SELECT ld.FGROUPID FGROUPID, ld.FENDDATE FENDDATE, l.FEXPDATE FEXPDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";
        // Each group's end date is set to 23:59:59 and formatted as "yyyy-MM-dd HH:mm:ss". Key "0"
        // is overwritten on every row, so it ends up holding the license expiry of the last row
        // read.
        Map<String, String> cache = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet resultSet) throws Exception {
                Map<String, String> result = new HashMap<>(16);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (resultSet.next()) {
                    String groupId = resultSet.getString("FGROUPID");
                    java.sql.Date endDate = resultSet.getDate("FENDDATE");
                    Calendar cl = Calendar.getInstance();
                    cl.setTime(endDate);
                    cl.set(Calendar.HOUR_OF_DAY, 23);
                    cl.set(Calendar.MINUTE, 59);
                    cl.set(Calendar.SECOND, 59);
                    result.put(groupId, sdf.format(cl.getTime()));

                    java.sql.Date expDate = resultSet.getDate("FEXPDATE");
                    cl.setTime(expDate);
                    cl.set(Calendar.HOUR_OF_DAY, 23);
                    cl.set(Calendar.MINUTE, 59);
                    cl.set(Calendar.SECOND, 59);
                    //默认授权结束日期
                    result.put("0", sdf.format(cl.getTime()));
                }

                return result;
            }
        });
        // The cache is cleared before writing so groups removed from the tables disappear. The
        // lookup at the end calls groupId.toString(), so groupId must be non-null.
        cache.put("DATA_LOADED", "DATA_LOADED");
        String type = LicenseCacheMrg.getType4LicenseExpireDate();
        LicenseCacheMrg.clearCache(type);
        LicenseCacheMrg.putCache(type, cache);
        return cache.get(groupId.toString());
    }

    public static Date getBeginDateByGroup(final Long groupId){
        if(groupId == null) {
            // A null group reads the first license row's active date through
            // LicenseUtil.getDateEndTime, or the current time when there is no row.
            return DB.query(DBRoute.base, "select factivedate begindate from t_lic_license ", set -> {
                if (set.next()) {
                    return LicenseUtil.getDateEndTime(set.getDate("begindate"));
                }
                return TimeServiceHelper.now();
            });
        }
        String key = String.valueOf(groupId);
        List<String> list = new ArrayList<>(1);
        list.add(key);
        Map<String, LicGroupRuntime> rt = LicGroupRuntimeUtil.getGroupRumtimeInfosById(list);
        if (!CollectionUtils.isEmpty(rt)&&null != rt.get(key)) {
            List<RangeDate> ret = rt.get(key).getRangeDateList();
            if (CollectionUtils.isEmpty(ret)) {
                log.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}", groupId, null);
                return null;
            } else {
                RangeDate rd = ret.get(0);
                if(null == rd){
                    log.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}", groupId, null);
                    return null;
                }
                // Begin date of the group runtime's first RangeDate, with the same null cases as
                // getExpireDateByGroup.
                Date date = rd.getBeginDate();
                log.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}", groupId, date);
                return date;
            }
        }
        log.debug("LicenseCache.getBeginDateByGroup:groupId={},dateStr={}", groupId, null);
        return null;
    }

    public static String reloadBeginDateCache(Long groupId) {
        String sql = "SELECT ld.FGROUPID FGROUPID, ld.FBEGINDATE FBEGINDATE, l.FACTIVEDATE FACTIVEDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";
        // Mirrors reloadExpireDateCache, but dates are set to 00:00:00 and key "0" holds the
        // active date of the last row read; groupId must be non-null.
        Map<String, String> cache = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet resultSet) throws Exception {
                Map<String, String> result = new HashMap<>(16);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (resultSet.next()) {
                    String groupId = resultSet.getString("FGROUPID");
                    java.sql.Date beginDate = resultSet.getDate("FBEGINDATE");
                    Calendar cl = Calendar.getInstance();
                    cl.setTime(beginDate);
                    cl.set(Calendar.HOUR_OF_DAY, 0);
                    cl.set(Calendar.MINUTE, 0);
                    cl.set(Calendar.SECOND, 0);
                    result.put(groupId, sdf.format(cl.getTime()));

                    java.sql.Date activeDate = resultSet.getDate("FACTIVEDATE");
                    cl.setTime(activeDate);
                    cl.set(Calendar.HOUR_OF_DAY, 0);
                    cl.set(Calendar.MINUTE, 0);
                    cl.set(Calendar.SECOND, 0);
                    //默认授权开始日期
                    result.put("0", sdf.format(cl.getTime()));
                }

                return result;
            }
        });
        cache.put("DATA_LOADED", "DATA_LOADED");
        String type = LicenseCacheMrg.getType4LicenseBeginDate();
        LicenseCacheMrg.clearCache(type);
        LicenseCacheMrg.putCache(type, cache);
        return cache.get(groupId.toString());
    }

    public static Map<String, String> getLicenseCtrl(){

        // Returns the current control-list cache as is, including the DATA_LOADED marker; it is
        // not rebuilt here when empty.
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getType4CtrlGroup());
    }

    /**
     * @MethodName: getMaxUserBitMapIndex
     * @Description: 获取用户最大位图索引值
     */
    public static int getMaxUserBitMapIndex() {
        // A cached 0 means not loaded. The rebuild runs under a tenant-scoped lock with a second
        // check, and it stores the highest index across accounts plus one; highest indexes 41 and
        // 57 give 58. Any failure becomes a KDBizException.
        int result = LicenseCacheMrg.getMaxUserBitMapIndex();
        if(0 != result){
            return result;
        }
        //排他锁处理
        try(DLock dlock = DLock.create("MAXUSERBITMAPINDEX_" + RequestContext.get().getTenantId())) {
            dlock.lock();
            //再次检查缓存
            result = LicenseCacheMrg.getMaxUserBitMapIndex();
            if(0 == result){
                result = queryMaxBitMapIndex() + 1;
                setMaxUserBitMapIndex(result);
            }
        } catch (Exception ex) {
            log.error("GenerateUserIndexCache error.", ex);
            throw new KDBizException(ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。","LicenseCache_2","bos-license-business",new Object[0]));
        }
        return result;
    }

    private static int queryMaxBitMapIndex() {
        int result = 0;
        RequestContext rc = RequestContext.get();
        List<Account> accounts = AccountUtils.getAllAccounts(rc.getTenantId());
        int maxIndex = 0;
        // Scans every account of the tenant. An account without database settings stops the scan
        // with a configNotFound error.
        for(Account account : accounts) {
            Properties props = AccountUtils.getTenantDBInfo(account);
            if (props == null) {
                log.error(ErrorCodeUtils.getDBIntralError());
                throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
            }
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = MCDBUtil.getConnection(account, props);
                ps = conn.prepareStatement("select max(fbitmapindex) maxIndex from t_lic_userbitmapindex");
                rs = ps.executeQuery();
                // MAX over an empty table returns SQL NULL, which getInt reads as 0, so an empty
                // table adds nothing to the maximum.
                if (rs.next()) {
                    int indx = rs.getInt("maxIndex");
                    maxIndex = maxIndex > indx ? maxIndex : indx;
                }
            } catch (Exception e) {
                log.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() +
                        ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } finally {
                //关闭资源
                SQLUtils.cleanup(rs, ps, conn);
            }
        }
        result = maxIndex;
        return result;
    }

    /**
     * @MethodName: IncrMaxUserBitMapIndex
     * @Description: 用户最大位图索引值自增加一
     */
    public static void IncrMaxUserBitMapIndex() {

        // Increments of the stored maximum go straight to LicenseCacheMrg; no lock is taken here.
        LicenseCacheMrg.IncrMaxUserBitMapIndex();
    }

    /**
     * @MethodName: IncrStepMaxUserBitMapIndex
     * @Description: 用户最大位图索引值增加步长
     * @param step
     */
    public static void IncrStepMaxUserBitMapIndex(int step) {

        LicenseCacheMrg.IncrStepMaxUserBitMapIndex(step);
    }

    /**
     * @MethodName: setMaxUserBitMapIndex
     * @Description: 设置用户最大位图索引值
     * @param value
     */
    public static void setMaxUserBitMapIndex(int value) {

        LicenseCacheMrg.setMaxUserBitMapIndex(value);
    }

    /**
     * @MethodName: requireWriteLock
     * @Description: 获取更新许可写锁。
     * 已有写锁时失败；无读锁时直接加写锁；
     * 有读锁时只保留当前会话中仍存在页面的读锁，没有剩余读锁才算获取成功。
     * 获取锁异常时按无锁处理。
     * @return: boolean
     */

    public static boolean requireWriteLock() {
        // Outside high-availability mode no locking is done and the write lock is always granted.
        if(!LicenseUtil.isHighAvailabilityMode()) {
            return true;
        }
        // The per-account distributed lock serializes lock changes, so reading and rewriting the
        // "read" and "write" fields cannot interleave.
        try (DLock dlock = DLock.create("requireWriteLock" + RequestContext.get().getAccountId())) {
	        dlock.lock();
	        String key = LicenseCacheMrg.getTypeLicUpdate();
	        String wLock = LicenseCacheMrg.getCache(key,"write");
	        // An existing "write" value means another update holds the write lock.
	        if(StringUtils.isNotEmpty(wLock)) {
	            //加写锁失败
	            return false;
	        }
	        String rLock = LicenseCacheMrg.getCache(key,"read") ;
	        // With no read lock recorded, the "write" field is set to "true" and the lock is
	        // granted.
	        if(StringUtils.isEmpty(rLock)) {
	            //无读锁，直接加写锁
	            LicenseCacheMrg.putCache(key,"write","true");
	            return true;
	        } else {
	            //其他页面有读锁
	            String[] rLocks = rLock.split("separator");
	            StringBuilder sb = new StringBuilder();
	            //只更新当前会话中页面存在的记录
	            boolean first = true;
	            for(String pid : rLocks) {
	                if(SessionManager.getCurrent().existView(pid)) {
	                    sb.append(first?pid:"separator" + pid);
	                    first = false;
	                }
	            }
	            //更新key值
	            LicenseCacheMrg.putCache(key, "read",sb.toString());
	            return StringUtils.isEmpty(sb);
	        }
        }catch(Exception ex) {
            // Any failure, including a lock failure, is logged and treated as granted.
            log.info("获取许可更新写锁异常,为了不影响业务，按照无锁处理",ex);
            return true;
        }
        

    }

    /**
     * @MethodName: releaseWriteLock
     * @Description: 释放写锁
     */
    public static void releaseWriteLock() {
        // Clears only the "write" field; lock errors here are not caught and reach the caller.
        if(!LicenseUtil.isHighAvailabilityMode()) {
            return ;
        }
        try (DLock dlock = DLock.create("releaseWriteLock" + RequestContext.get().getAccountId())){
        	dlock.lock();
            LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicUpdate(), "write");
        }
    }

    /**
     * @MethodName: releaseReadLock
     * @Description: 页面关闭，释放指定页面id读锁
     * @Param: [pageId]
     */
    public static void releaseReadLock(String pageId) {
        if(!LicenseUtil.isHighAvailabilityMode()) {
            return ;
        }
        try (DLock dlock = DLock.create("releaseReadLock" + RequestContext.get().getAccountId())){
        	dlock.lock();
            String key = LicenseCacheMrg.getTypeLicUpdate() ;
            String rLock = LicenseCacheMrg.getCache(key, "read") ;
            if(StringUtils.isNotEmpty(rLock)) {
                // Removes every occurrence of pageId and also drops pages that no longer exist in
                // the current session. For example, "p1separatorp2separatorp3" released by p2,
                // with p3 closed, becomes "p1".
                String[] rLocks = rLock.split("separator");
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for(String pid : rLocks) {
                    //移除当前页面的读锁
                    if(pid.equals(pageId)) {
                        continue;
                    }
                    //只保留当前会话中页面存在的记录
                    if(SessionManager.getCurrent().existView(pid)) {
                        sb.append(first?pid:"separator" + pid);
                        first = false;
                    }
                }
                //更新key值

                LicenseCacheMrg.putCache(key, "read",sb.toString());
            }
        }
    }

    /**
     * @MethodName: requireReadLock
     * @Description: 获取读锁
     * @Param: [pageId]
     * @return: boolean
     */
    public static boolean requireReadLock(String pageId) {
        // Outside high-availability mode every page gets a read lock.
        if(!LicenseUtil.isHighAvailabilityMode()) {
            return true;
        }
        try (DLock dlock = DLock.create("requireReadLock" + RequestContext.get().getAccountId())) {
	        dlock.lock();
	        String key = LicenseCacheMrg.getTypeLicUpdate();
	        // A held write lock refuses new readers.
	        String wLock = LicenseCacheMrg.getCache(key,"write");
	        if(StringUtils.isNotEmpty(wLock)) {
	            //存在写锁，加读锁失败
	            return false;
	        }
	        // The page id is appended with the literal "separator". The same page may be added
	        // twice, and releaseReadLock removes all copies.
	        String rLock = LicenseCacheMrg.getCache(key,"read");
	        if(StringUtils.isEmpty(rLock)) {
	            //加读锁
	            LicenseCacheMrg.putCache(key,"read",pageId);
	        } else {
	            //追加本页面id
	            LicenseCacheMrg.putCache(key,"read",rLock + "separator" + pageId);
	        }
	        return true;
        }catch(Exception ex) {
            // Failures are logged and treated as granted, as in requireWriteLock.
            log.info("获取许可更新读锁异常,为了不影响业务，按照无锁处理",ex);
            return true;
        }
    }
     /**
      * 
      * @Description: 生成试算位图数据，按账套id存入缓存
      */
	public static void generateTrialRedisMap() {
		 Map<Long,Set<Integer>>  datas = new HashMap<>(32);
		 Set<Long> userIds = new HashSet<>(16);
		 Map<Long,Set<Long>> groupUserrels = new HashMap<>(32);
		DataSet ulg = null;
		try {
			// Only rows with status '1' count. An empty trial table falls back to the main
			// assignment table, so the trial bitmap still reflects current assignments.
			ulg = DB.queryDataSet("selectUserGroupTrial", DBRoute.base,"select fuserid userId,fgroupid groupId from T_LIC_USERLICGROUP_TRIAL where fstatus ='1'");
			if(null == ulg ||ulg.isEmpty()) {
				//试算表为空时读取非试算表
				log.info("试算表为空，可能已经失败，为了显示数据的准确读取非试算表中的数据生成试算位图");
				ulg = DB.queryDataSet("selectUserGroup", DBRoute.base,"select fuserid userId,fgroupid groupId from T_LIC_USERLICENSEGROUP where fstatus ='1'");
			}
			if(null != ulg && !ulg.isEmpty()) {
				while(ulg.hasNext()) {
					//用户id 集合
					Row row = ulg.next();
					Long userId = row.getLong("userId");
					Long groupId=row.getLong("groupId");
					// Groups user ids by group and collects all user ids for one index lookup.
					groupUserrels.computeIfAbsent(groupId, key -> {
						return new HashSet<>();
					}).add(userId);
					userIds.add(userId);
				}	
			} else {
				log.info("无可用分配数据");
			}
		}finally {
			// The DataSet is closed in finally whether or not reading it succeeds.
			if(null != ulg) {
				ulg.close();
			}
		}
		// Users without a bitmap index are skipped. For example, group 1001 with u1 at index 5 and
		// u2 unindexed becomes {1001: [5]}.
		Map<Long,Integer> usertIndex = LicenseUserRelEngine.getUserBitMapIndex(userIds);
		for(Map.Entry<Long, Set<Long>>  entry:groupUserrels.entrySet()){
			Long groupId =entry.getKey();
			Set<Long> users = entry.getValue();
			for(Long user: users) {
				Integer index = usertIndex.get(user);
				if(index == null) {
					continue;
				}
				datas.computeIfAbsent(groupId, key -> {
					return new HashSet<>();
				}).add(index);
			}
		}
		// The JSON is stored in a field named by the account id, so each account keeps its own
		// trial map.
		LicenseCacheMrg.putCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId(),JSON.toJSONString(datas));
	}

    public static Map<String, Integer> getUserIndexFromCache(List<String> characteristics) {
        // A null list gives an empty map. Otherwise the cache is loaded once under a tenant-scoped
        // lock with a second check, and load failures become a KDBizException.
        if(characteristics == null){
            return Collections.emptyMap();
        }
        String type = LicenseCacheMrg.getType4LicenseUserIndex();
        Map<String, String> cache = LicenseCacheMrg.getCache(type);

        if(cache == null || cache.isEmpty()){
            //排他锁处理
            try(DLock dlock = DLock.create("GENERATEUSERINDEXCACHE_" + RequestContext.get().getTenantId())) {
                dlock.lock();
                //再次检查缓存
                cache = LicenseCacheMrg.getCache(type);
                if(cache == null || cache.isEmpty()){
                    cache = loadUserIndexCache();
                }
            } catch (Exception ex) {
                log.error("GenerateUserIndexCache error.", ex);
                throw new KDBizException(ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。","LicenseCache_2","bos-license-business",new Object[0]));
            }
        }

        Map<String, Integer> map = new HashMap<>(characteristics.size());
        // Unknown characteristics map to 0. For example, ["u1", "u9"] with u1 cached as "58" gives
        // {u1: 58, u9: 0}.
        for (String rlt : characteristics) {
            String indexStr = cache.get(rlt);
            if(indexStr == null){
                indexStr = "0";
            }
            map.put(rlt, Integer.valueOf(indexStr));
        }
        return map;
    }

    private static Map<String, String> loadUserIndexCache() {

        // The column read from each row is named by the "field" entry of
        // LicenseUtil.getUniqueCharacteristic, so it has to be one of the selected columns.
        String characteristic = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        String execSql = "select fid,fphone,femail,fusername,fbitmapindex from t_lic_userbitmapindex";
        RequestContext rc = RequestContext.get();
        List<Account> accounts = AccountUtils.getAllAccounts(rc.getTenantId());
        Map<String, String> result = new HashMap<>(1024);
        // Rows from all accounts of the tenant go into one map, so a characteristic repeated
        // across accounts keeps the index read last. Rows with a blank characteristic are skipped.
        for(Account account : accounts) {
            Properties props = AccountUtils.getTenantDBInfo(account);
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = MCDBUtil.getConnection(account, props);
                ps = conn.prepareStatement(execSql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String feature = rs.getString(characteristic);
                    if (StringUtils.isBlank(feature)) {
                        continue;
                    }
                    String indx = rs.getString("fbitmapindex");
                    result.put(feature, indx);
                }
            } catch (SQLException e) {
                // Both catch blocks wrap the error as a sQLConnection KDException with the same
                // message.
                log.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() +
                        ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } catch (Exception e) {
                log.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() +
                        ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } finally {
                //关闭资源
                SQLUtils.cleanup(rs, ps, conn);
            }
        }

        // The map is written first and the marker after it, so the marker-only state never appears
        // when rows exist.
        String type = LicenseCacheMrg.getType4LicenseUserIndex();
        //加载缓存
        LicenseCacheMrg.putCache(type, result);
        //加载缓存标记
        LicenseCacheMrg.putCache(type, "DATA_LOADED", "DATA_LOADED");
        return result;
    }

	public static void addUserIndex(Map<String, Integer> userIndexCache) {
            // A null input is ignored. The forward cache is loaded if empty, under the same lock
            // and check as getUserIndexFromCache.
            if(userIndexCache == null){
            return ;
        }
        String type = LicenseCacheMrg.getType4LicenseUserIndex();
        Map<String, String> cache = LicenseCacheMrg.getCache(type);

        if(cache == null || cache.isEmpty()){
            //排他锁处理
            try(DLock dlock = DLock.create("GENERATEUSERINDEXCACHE_" + RequestContext.get().getTenantId())) {
                dlock.lock();
                //再次检查缓存
                cache = LicenseCacheMrg.getCache(type);
                if(cache == null || cache.isEmpty()){
                    cache = loadUserIndexCache();
                }
            } catch (Exception ex) {
                log.error("GenerateUserIndexCache error.", ex);
                throw new KDBizException(ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。","LicenseCache_2","bos-license-business",new Object[0]));
            }
        }

        // Entries are merged into the forward cache, characteristic to index, and written back.
        // {"u1": 58} adds u1 -> "58".
        for (Map.Entry<String, Integer> rlt : userIndexCache.entrySet()) {
            cache.put(rlt.getKey(), rlt.getValue().toString());
        }
        //加载缓存
        LicenseCacheMrg.putCache(type, cache);
        
        
        // The reverse cache, index to characteristic, is loaded the same way and receives "58" ->
        // u1.
        String indexUserType = LicenseCacheMrg.getType4LicenseIndexUser();
        cache = LicenseCacheMrg.getCache(indexUserType);

        if(cache == null || cache.isEmpty()){
            //排他锁处理
            try(DLock dlock = DLock.create("GENERATEINDEXUSERCACHE_" + RequestContext.get().getTenantId())) {
                dlock.lock();
                //再次检查缓存
                cache = LicenseCacheMrg.getCache(indexUserType);
                if(cache == null || cache.isEmpty()){
                    cache = loadIndexUserCache();
                }
            } catch (Exception ex) {
                log.error("GenerateIndexUserCache error.", ex);
                throw new KDBizException(ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。","LicenseCache_2","bos-license-business",new Object[0]));
            }
        }

        for (Map.Entry<String, Integer> rlt : userIndexCache.entrySet()) {
            cache.put(rlt.getValue().toString(), rlt.getKey());
        }
        //加载缓存
        LicenseCacheMrg.putCache(indexUserType, cache);
	}

    @Deprecated
    public static Map<Integer, String> getUserCharacteristicsFromCache(final List<Integer> indexs) {
        // Indexes with no cached characteristic are left out of the result rather than mapped to
        // null.
        if(indexs == null){
            return Collections.emptyMap();
        }
        String type = LicenseCacheMrg.getType4LicenseIndexUser();
        Map<String, String> cache = LicenseCacheMrg.getCache(type);

        if(cache == null || cache.isEmpty()){
            //排他锁处理
            try(DLock dlock = DLock.create("GENERATEINDEXUSERCACHE_" + RequestContext.get().getTenantId())) {
                dlock.lock();
                //再次检查缓存
                cache = LicenseCacheMrg.getCache(type);
                if(cache == null || cache.isEmpty()){
                    cache = loadIndexUserCache();
                }
            } catch (Exception ex) {
                log.error("GenerateIndexUserCache error.", ex);
                throw new KDBizException(ResManager.loadKDString("加载用户位图下标缓存异常，请联系管理员。","LicenseCache_2","bos-license-business",new Object[0]));
            }
        }

        Map<Integer, String> map = new HashMap<>(indexs.size());
        for (Integer rlt : indexs) {
            String characteristic = cache.get(String.valueOf(rlt));
            if(characteristic == null){
                continue;
            }
            map.put(rlt, characteristic);
        }
        return map;
    }

    private static Map<String, String> loadIndexUserCache() {

        // Builds the reverse map from the same rows as loadUserIndexCache. Blank characteristics
        // are not skipped here, so an index may map to a blank or null value.
        String characteristic = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        String execSql = "select fid,fphone,femail,fusername,fbitmapindex from t_lic_userbitmapindex";
        RequestContext rc = RequestContext.get();
        List<Account> accounts = AccountUtils.getAllAccounts(rc.getTenantId());

        Map<String, String> result = new HashMap<>(1024);
        for(Account account : accounts) {
            Properties props = AccountUtils.getTenantDBInfo(account);
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = MCDBUtil.getConnection(account, props);
                ps = conn.prepareStatement(execSql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String feature = rs.getString(characteristic);
                    String indx = rs.getString("fbitmapindex");
                    result.put(indx, feature);
                }
            } catch (SQLException e) {
                log.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() +
                        ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } catch (Exception e) {
                log.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() +
                        ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } finally {
                //关闭资源
                SQLUtils.cleanup(rs, ps, conn);
            }
        }
        String type = LicenseCacheMrg.getType4LicenseIndexUser();
        //加载缓存
        LicenseCacheMrg.putCache(type, result);
        //加载缓存标记
        LicenseCacheMrg.putCache(type, "DATA_LOADED", "DATA_LOADED");
        return result;

    }
    /** 
    * @Description: 获取各套餐人数
    */
    public static Map<Long, Integer> getGroupTotal() {
    	// Runtime keys are parsed as long group ids; entries with a null runtime or blank key are
    	// skipped.
    	Map<Long, Integer> datas = new HashMap<>(16); 
    	Map<String, LicGroupRuntime> rts = LicGroupRuntimeUtil.getAllGroupRumtimeInfos();
    	if(CollectionUtils.isEmpty(rts)) {
    		return Collections.EMPTY_MAP;
    	}
    	for(Map.Entry<String, LicGroupRuntime> entry:rts.entrySet()) {
    		LicGroupRuntime value=entry.getValue();
    		String key=entry.getKey();
    		if(null != value && !StringUtils.isBlank(key)) {
    			datas.put(Long.parseLong(key), value.getTotalNumber());
    		}
    		
    	}
    	return datas;
    }

    /** 
    * @Description:  获取许可临时提示信息缓存
    * @return isTemLic 是否使用临时许可,1-是 0-否
    *          isShowWaterMark 是否显示水印,1-是 0-否
    */  
    public static Map<String, String> getTempLicenseCache(){
        // Values come from LicenseEnvironmentUtil as "1"/"0" flags plus the scene type.
        Map<String, String> result = new HashMap<>(3);
        result.put("isTemLic", LicenseEnvironmentUtil.isTemLic() ? "1" : "0");
        result.put("isShowWaterMark", LicenseEnvironmentUtil.isShowWaterMark() ? "1" : "0");
        result.put("sceneType", LicenseEnvironmentUtil.getSceneType());
        return  result;
    
    }


    /** 
    * @Description:  构建临时许可和水印标记的缓存
    */  
    private static Map<String, String> reloadTemporaryLicenseCache(){
        boolean isTemLic = false;
        boolean isShowWaterMark = false;
        String sceneType = null;
        try{
            // In high-availability mode the flags come from the stored snapshot; otherwise they
            // come from the license file returned by LicenseMCApiUtil.
            DynamicObjectCollection col = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
            if(LicenseUtil.isHighAvailabilityMode() && col != null && col.size() > 0){
                // Sorting by numeric snapshottype in ascending order puts the highest type last,
                // and that snapshot is decrypted and read.
                col.sort((s1, s2) -> Integer.parseInt(s1.getString("snapshottype")) - Integer.parseInt(s2.getString("snapshottype")));
                LicenseGeneralSnapshot ls = (LicenseGeneralSnapshot) SerializationUtils.fromJsonString(AESUtil.decrypt(col.get(col.size() - 1).getString("data")), LicenseGeneralSnapshot.class);
                isTemLic = ls.isTempLic();
                isShowWaterMark = ls.isShowWaterMark();
                // A temporary license with no scene type gets "TEMP".
                sceneType = StringUtils.isBlank(ls.getSceneType()) && isTemLic ? "TEMP":ls.getSceneType();
            } else {
                PriorityQueue<String> priority = LicenseUpdateService.buildSceneTypePriorityQueue();
                String license = String.valueOf((Object) LicenseMCApiUtil.JsonToMap(LicenseMCApiUtil.getEncryptLicFileFromMc()).get("data"));
                //解密
                if(Encrypters.isEncrypted(license)){
                    license = Encrypters.decode(license);
                }
                log.info("LicenseData : " + LicenseUtil.removeAllRegUsers(license));
                List<String> lics = (List<String>)JSONObject.parseObject(license, List.class);
                for(Object b: lics){
                    JSONObject jo = JSON.parseObject(b.toString());
                    JSONObject content = jo.getJSONObject("content");
                    Object source = content.get("source");
                    boolean isKCB = source == null?false:source.toString().contains("KBC");
                    // isTemLic accumulates across entries. Once one entry is temporary, every
                    // later entry that reaches the queue adds "TEMP" instead of its own scene
                    // type.
                    isTemLic = isTemLic || MC_TEMPORARY_LICENSE.equals(content.get("regUsers")) || LicenseUpdateService.isTrial(content, isKCB);
                    Object showWatermark = content.get("showWatermark");
                    // Only an explicit false showWatermark skips the entry; a missing value counts
                    // as showing the watermark.
                    if(showWatermark != null && !Boolean.parseBoolean(showWatermark.toString())){
                        continue;
                    }
                    isShowWaterMark = true;
					priority.add(isTemLic ? "TEMP" : content.getString("sceneType"));
					log.info("LicenseCache#reloadTemporaryLicenseCache:sceneType={}",content.getString("sceneType"));
                }
				log.info("LicenseCache#reloadTemporaryLicenseCache#sceneTypePriorityQueue={}",priority.toString());
				// The queue from LicenseUpdateService decides which scene type comes out first. A
				// "PRD" result turns the watermark off even when an entry requested it.
				sceneType = priority.poll();
				// PRD场景不显示水印
				if (isShowWaterMark && "PRD".equals(sceneType)) {
					isShowWaterMark = false;
				}
            }
        } catch (Exception ex) {
            // On any failure nothing is cached and an empty map is returned.
            log.error("LicenseCache.reloadTemporaryLicenseCache get license failed.",ex);
            return Collections.EMPTY_MAP;
        }

        String type = LicenseCacheMrg.getType4isTemporaryLicense();
        Map<String, String> value = new HashMap<>(2);
        value.put("isTemLic", isTemLic ? "1" : "0");
        value.put("isShowWaterMark", isShowWaterMark ? "1" : "0");
        // A null scene type is stored as an empty string, so the cache always has all three keys.
        value.put("sceneType", sceneType == null?"":sceneType);

        LicenseCacheMrg.putCache(type, value);
        return value;
    }

    
    /**
     * 
     * @Description: 清理套餐模块时间缓存
     */
    public static void clearLicenseModuleValidDateCache() {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4ModuleValidDate());
    }
    
  
    /**
     * 
     * @Description: 获取每个模块的有效日期范围
     * @return Map<String,List<Date[]>>
     */
    public static Map<String,List<Date[]>> getLicenseModuleValidDateCache() {
    	// Only the first RangeDate of each module is used; modules with no runtime or no range
    	// list are left out.
    	if(LicenseCache.isCircuitBreaker("module")) {
    		return Collections.emptyMap();
    	}
    	Map<String, LicModuleRuntime> rts = LicModuleRuntimeUtil.getAllModuleRuntimeInfos();
    	if (CollectionUtils.isEmpty(rts)) {
            return Collections.emptyMap();
        }
        Map<String,List<Date[]>> datas=new HashMap<>(16);
        for (Map.Entry<String, LicModuleRuntime> rt : rts.entrySet()) {
        	final String number = rt.getKey();
        	LicModuleRuntime runtime = rt.getValue();
        	if(null == runtime) {
        		continue;
        	}
        	List<RangeDate> rangeDates = runtime.getRangeDates();
        	if(null == rangeDates) {
        		continue;
        	}
        	RangeDate rd = rangeDates.get(0);
        	if(null == rd) {
        		continue;
        	}
        	List<Date[]> data = new ArrayList<>(1);
			data.add(new Date[] { rd.getBeginDate(), rd.getEndDate() });
			datas.put(number, data);
        }
       
        return datas;
    }

    /** 
    * @Description:  更新模块套餐有效期缓存，优先取模块设置的有效期，
    * 未设置则取套餐明细的开始和结束日期。开始日期为00:00:00，结束日期为23:59:59
    */  
    public static Map<String, List<Date[]>> reloadModuleValidDateCache(){

        // Joins license detail rows, group-app rows and modules to get each module's own dates and
        // its detail's dates.
        String execSql = "select lm.fnumber,ld.fbegindate,ld.fenddate,lga.fmodulebegindate,lga.fmoduleenddate " +
                " from t_lic_licensedetail ld inner join t_lic_licensegroupapps lga on ld.fentryid = lga.fentryid " +
                "INNER JOIN t_lic_module lm ON lga.fmoduleid = lm.fid;";

        Map<String, List<Date[]>> cacheData = new HashMap<>(16);
        final Map<String,String> modulerangDates=new HashMap<>(16);

        DB.query(DBRoute.base, execSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                String moduleNum;
                java.sql.Date moduleBeginDate;
                java.sql.Date moduleEndDate;
                Date startTime;
                Date endTime;
                while (resultSet.next()) {
                    moduleNum = resultSet.getString("fnumber").toUpperCase();
                    //优先取细粒度时间
                    moduleBeginDate = resultSet.getDate("fmodulebegindate");
                    if(null == moduleBeginDate){
                        moduleBeginDate = resultSet.getDate("fbegindate");
                    }
                    moduleEndDate = resultSet.getDate("fmoduleenddate");
                    if(null == moduleEndDate){
                        moduleEndDate = resultSet.getDate("fenddate");
                    }
                    if (null == moduleBeginDate || null == moduleEndDate) {

                        log.info("module {} begindate or enddate is empty", moduleNum);
                        continue;
                    }
                    // Begin is moved to the start of the day and end to the end of the day before
                    // formatting.
                    startTime = LicenseUtil.getDateStartTime(moduleBeginDate);
                    endTime = LicenseUtil.getDateEndTime(moduleEndDate);
                    SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String beginDate=sd.format(startTime);
                    String endDate=sd.format(endTime);
                                        
                    // Ranges accumulate per upper-cased module as "begin_end;" segments, so two
                    // rows for HR give "b1_e1;b2_e2;". The Date pairs are gathered in parallel for
                    // the return value.
                    String old = modulerangDates.get(moduleNum);
                    if(StringUtils.isBlank(old)) {
                    	modulerangDates.put(moduleNum, String.format("%s_%s;", beginDate, endDate));
                    }else {
                    	modulerangDates.put(moduleNum, String.format("%s%s_%s;", old, beginDate, endDate));
                    }
                    List<Date[]> value = cacheData.computeIfAbsent(moduleNum, key -> {
                        return new ArrayList<>();
                    });

                    value.add(new Date[]{startTime, endTime});
                }
                return null;
            }
        });
        // The cache stores the string form, while the caller gets the Date lists.
        String type = LicenseCacheMrg.getType4ModuleValidDate();
        LicenseCacheMrg.clearCache(type);
        LicenseCacheMrg.putCache(type, modulerangDates);
        return cacheData;
    }

    /** 
    * @Description: 获取授权文件有效期缓存
    * @param groupId
    * @return Object[0]:开始日期 Object[1]：结束日期
    */  
    public static List<Object[]> getGroupLicFileValidDateCache(Long groupId) {
    	
        String key = String.valueOf(groupId);
        List<Object[]> result = new ArrayList<>(16);
        // Reads the license file dates from the group runtime, not from the cache written by
        // reloadGroupLicFileValidDateCache; an unknown group gives an empty list.
        Map<String, LicGroupRuntime> rt = LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singleton(key));
        if (CollectionUtils.isEmpty(rt)) {
            return result;
        }
        LicGroupRuntime lrt = rt.get(key);
        if(null == lrt) {
        	return result;
        }
        java.util.Date startTime = lrt.getLicBeginDate();
        java.util.Date endTime = lrt.getLicEndDate();
        result.add(new Object[] {startTime, endTime});
        return result;
   
    }
    /** 
    * @Description: 授权文件有效期缓存，按套餐记录各产品的生效日期和到期日期。
    */  
    public static String reloadGroupLicFileValidDateCache(Long groupId){

        String execSql = "SELECT ld.FGROUPID FGROUPID, l.FPRODID FPRODID, l.FACTIVEDATE FACTIVEDATE,l.FEXPDATE FEXPDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID ";

        Map<String, String> cache = new HashMap<>(8);

        DB.query(DBRoute.base, execSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                String groupId, prodId;
                java.sql.Date beginDate, endDate;
                Date startTime, endTime;
                String value = null;
                while (resultSet.next()) {
                    groupId = resultSet.getString("FGROUPID");
                    prodId = resultSet.getString("FPRODID");
                    beginDate = resultSet.getDate("FACTIVEDATE");
                    endDate = resultSet.getDate("FEXPDATE");
                    // Rows missing a product id or either date are logged and skipped.
                    if (null == prodId || null == beginDate || null == endDate) {
                        log.info("LicenseCache.reloadGroupLicFileValidDateCache:prodId={},beginDate={},endDate={}",prodId,beginDate,endDate);
                        continue;
                    }
                    startTime = LicenseUtil.getDateStartTime(beginDate);
                    endTime = LicenseUtil.getDateEndTime(endDate);
                    SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String beginDate12=sd.format(startTime);
                    String endDate12=sd.format(endTime);
                    // Segments "prodId_begin_end;" accumulate per group, one for each product
                    // license that covers the group.
                    value = cache.get(groupId);

                    if (StringUtils.isBlank(value)) {

                        cache.put(groupId,
                                String.format("%s_%s_%s;", prodId, beginDate12, endDate12));
                    } else {

                        cache.put(groupId,
                                String.format("%s%s_%s_%s;", value, prodId, beginDate12, endDate12));
                    }
                }
                return null;
            }
        });

        // The cache is replaced as a whole. The value for groupId is returned, so groupId must be
        // non-null.
        String type = LicenseCacheMrg.getType4GroupLicFileValidDate();
        LicenseCacheMrg.clearCache(type);
        LicenseCacheMrg.putCache(type, cache);
        return cache.get(groupId.toString());
    }

    /**
     * @MethodName: putHuaWei
     * @Description: 将华为云鉴权信息存入缓存
     * @param huaWeiAuthMap
     */
    public static void putHuaWei(Map<String, List<HuaWeiAuthSnapshot>> huaWeiAuthMap, boolean isTrial){
    	// isTrial selects the trial type instead of the normal one.
    	String licHuaweiAuthTrialType = LicenseCacheMrg.getLicHuaweiAuthType();
    	if(isTrial) {
    		licHuaweiAuthTrialType = LicenseCacheMrg.getLicHuaweiAuthTrialType();
    	}
        // An empty map leaves only the marker, so readers see the data as loaded and do not
        // reload.
        if(CollectionUtils.isEmpty(huaWeiAuthMap)){
            LicenseCacheMrg.clearCache(licHuaweiAuthTrialType);
            LicenseCacheMrg.putCache(licHuaweiAuthTrialType, "DATA_LOADED", "DATA_LOADED");
            return;
        }
        Map<String, String> cache = new HashMap<>(16);
        // Each product's auth list is stored as JSON, and the marker is added with the data.
        for(Map.Entry<String, List<HuaWeiAuthSnapshot>> entry : huaWeiAuthMap.entrySet()){
            cache.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        cache.put("DATA_LOADED", "DATA_LOADED");
        LicenseCacheMrg.putCache(licHuaweiAuthTrialType, cache);
    }

    /**
     * @MethodName: getHuaWei
     * @Description: 从缓存获取华为云授权信息
     */
    public static Map<String, List<HuaWeiAuthSnapshot>> getHuaWei(boolean isTrial){

        // Passes true so that an empty cache triggers one reload.
        return getHuaWeiCache(isTrial,true);
    }

    private static Map<String, List<HuaWeiAuthSnapshot>> getHuaWeiCache(boolean isTrial,boolean recursion) {

        String licHuaweiAuthType = LicenseCacheMrg.getLicHuaweiAuthType();
        if(isTrial) {
        	licHuaweiAuthType=LicenseCacheMrg.getLicHuaweiAuthTrialType();
        }
        Map<String, String> cache = LicenseCacheMrg.getCache(licHuaweiAuthType);
        // The recursion flag stops an endless cycle: the reload calls back here with false, and a
        // still-empty cache then gives an empty map.
        if(CollectionUtils.isEmpty(cache)){
            return recursion ? reloadHuaWeiCodeCache(isTrial) : Collections.emptyMap();
        }
        Map<String, List<HuaWeiAuthSnapshot>> result = new HashMap<>(8);
        for(Map.Entry<String, String> entry : cache.entrySet()){
            try{
                String cnumber = entry.getKey();
                String sdatas = entry.getValue();
                // The marker entry and blank values are skipped; an entry that fails to parse is
                // logged and left out.
                if (StringUtils.isBlank(sdatas) || "DATA_LOADED".equals(cnumber)) {
                    continue;
                }
                result.put(cnumber, SerializationUtils.fromJsonStringToList(sdatas, HuaWeiAuthSnapshot.class));
            } catch (Exception ex) {
                log.warn("LicenseCache.getHuaWei: " + SerializationUtils.toJsonString(cache), ex);
            }
        }
        return result;
    }

    /**
     * @MethodName: reloadHuaWeiCodeCache
     * @Description: 刷新华为云鉴权的缓存信息
     */
    public static Map<String, List<HuaWeiAuthSnapshot>> reloadHuaWeiCodeCache(boolean isTrial){
        // The trial cache is never rebuilt from the snapshot; the method returns an empty map and
        // writes nothing.
        if(isTrial)
        {
            log.warn("LicenseCache.reloadHuaWeiCodeCache:isTrial");
            return Collections.emptyMap();
        }
        String licHuaweiAuthType = LicenseCacheMrg.getLicHuaweiAuthType();
        // A marker already present means the cache was loaded, possibly with no entries, so it is
        // read without locking.
        if(!StringUtils.isBlank(LicenseCacheMrg.getCache(licHuaweiAuthType, "DATA_LOADED"))){
            return getHuaWeiCache(isTrial,false);
        }
        Map<String, List<HuaWeiAuthSnapshot>> result = new HashMap<>(8);
        //分布式锁
        try(DLock lock = DLock.createReentrant("relaodHuaWeiCodeCache" + RequestContext.get().getAccountId())){
            lock.lock();
            //相互等待条件下，其他线程已经加载完毕
            if(!StringUtils.isBlank(LicenseCacheMrg.getCache(licHuaweiAuthType, "DATA_LOADED"))){
                return getHuaWeiCache(isTrial,false);
            }
            // Reads the type "2" snapshot. Each path that finds no data writes the marker, so
            // later calls do not query again.
            DynamicObject snapshot = QueryServiceHelper.queryOne(SNAPSHOT_ENTITY, "data, snapshottype",
                    new QFilter[] {new QFilter("snapshottype", "=", "2")});
            if(null == snapshot){
                LicenseCacheMrg.putCache(licHuaweiAuthType, "DATA_LOADED", "DATA_LOADED");
                return Collections.emptyMap();
            }
            String sdata = snapshot.getString("data");
            if(StringUtils.isBlank(sdata)){
                LicenseCacheMrg.putCache(licHuaweiAuthType, "DATA_LOADED", "DATA_LOADED");
                return Collections.emptyMap();
            }
            // The snapshot is decrypted and parsed, and each product's non-empty auth list is kept
            // under its product number.
            sdata = AESUtil.decrypt(sdata);
            LicenseGeneralSnapshot ls = (LicenseGeneralSnapshot) SerializationUtils.fromJsonString(sdata, LicenseGeneralSnapshot.class);
            List<LicenseSnapshot> licenseSnapshots = ls.getLicenseSnapshots();
            if(CollectionUtils.isEmpty(licenseSnapshots)){
                LicenseCacheMrg.putCache(licHuaweiAuthType, "DATA_LOADED", "DATA_LOADED");
                return Collections.emptyMap();
            }
            for(LicenseSnapshot snp : licenseSnapshots){
                List<HuaWeiAuthSnapshot> ha = snp.getHuaWeiAuths();
                String prodnumber=snp.getProductno();
                if(CollectionUtils.isEmpty(ha)){
                    continue;
                }
                result.put(prodnumber,ha);
            }
        }
        // Written after the lock is released; an empty result stores the marker only.
        putHuaWei(result,isTrial);
        return result;
    }

    public static Map<String, List<Map<String, Object>>> getKitGroupModules(){
        // Mode types 2 and 4 never have KIT modules.
        int modelType = LicenseServiceHelper.getModeType();
        if(2 == modelType || 4 == modelType){
            return Collections.emptyMap();
        }
        String licenseGroupToModulesType = LicenseCacheMrg.getLicenseGroupToModulesType();
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) LicenseLocaleCache
                .getCacheData(licenseGroupToModulesType);
        if(null == result){
            return loadLicenseGroupModules();
        }
        return result;
    }

    /**
     * @MethodName: loadLicenseGroupModules
     * @Description: 从许可快照原文中加载KIT组件对应的模块
     */
    private static Map<String, List<Map<String, Object>>> loadLicenseGroupModules(){

        // Checked before and after taking the StringLock on the account id, so one caller per key
        // builds the map.
        String licenseGroupToModulesType = LicenseCacheMrg.getLicenseGroupToModulesType();
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) LicenseLocaleCache.getCacheData(licenseGroupToModulesType);
        if(null != result){
            return result;
        }
        result = new HashMap<>(8);
        // The marker key with a null value keeps a built map non-null in LicenseLocaleCache even
        // when it holds no groups.
        result.put("DATA_LOADED", null);
        try(StringLock lock = new StringLock(RequestContext.get().getAccountId()).lock()){
            Map<String, List<Map<String, Object>>> cached = (Map<String, List<Map<String, Object>>>) LicenseLocaleCache.getCacheData(licenseGroupToModulesType);
            if(null != cached){
                return cached;
            }
            // Only the first returned snapshot row is read; a blank result caches the marker-only
            // map.
            String sdata = DB.query(DBRoute.base, QUERY_SNAPPSHOT_SYS, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws Exception {
                    String result = "";
                    while (resultSet.next()) {
                        result = resultSet.getString(SNAPSHOT_DATA);
                        break;
                    }
                    return result;
                }
            });
            if(StringUtils.isBlank(sdata)){
                LicenseLocaleCache.cache(licenseGroupToModulesType, result);
                return result;
            }
            String moduleId = null;
            Date beginTime = null;
            Date endTime = null;
            Map<String, Object> module = null;
            List<Map<String, Object>> moduleObjs = null;
            // Lookup maps from module number to module id and from group number to group id drive
            // the filtering below.
            Map<String, String> allModuleInfo = LicenseModuleUtil.getAllLicenseModuleNumToId();
            Map<String, String> allGroups = LicenseGroupUtil.getAllLicGroupNumberAndId();
            List<Map<String, Object>> rentRange = null;
            String groupId = null;
            JSONArray subModules = null;
            JSONObject subModule = null;
            JSONArray moduleDetails = null;
            Object beginDateTemp = null;
            Object endDateTemp = null;
            String moduleName = null;
            Object rentRangeObject = null;
            LicenseGeneralSnapshot generalSnapshot = SerializationUtils.fromJsonString(AESUtil.decrypt(sdata), LicenseGeneralSnapshot.class);
            List<LicenseSnapshot> licenseSnapshots = generalSnapshot.getLicenseSnapshots();
            if(CollectionUtils.isEmpty(licenseSnapshots)){
                LicenseLocaleCache.cache(licenseGroupToModulesType, result);
                return result;
            }
            for(LicenseSnapshot snp : licenseSnapshots){
                String licenseOriginal = snp.getLicenseOriginal();
                if(StringUtils.isBlank(licenseOriginal)){
                    continue;
                }
                JSONObject licenseOri = JSON.parseObject(licenseOriginal);
                if(null == licenseOri){
                    continue;
                }
                moduleDetails = licenseOri.getJSONArray(MODULE_DETAILS);
                if(CollectionUtils.isEmpty(moduleDetails)){
                    continue;
                }
                for(Object obj : moduleDetails){
                    subModule = (JSONObject)obj;
                    moduleName = subModule.getString(MODULE_NAME);
                    if(StringUtils.isBlank(moduleName)){
                        continue;
                    }
                    moduleName = moduleName.trim();
                    // Only module details whose trimmed name ends in "_KIT" and matches a known
                    // group number are used.
                    if(!moduleName.endsWith("_KIT")){
                        continue;
                    }
                    groupId = allGroups.get(moduleName);
                    if(StringUtils.isBlank(groupId)){
                        continue;
                    }
                    subModules = subModule.getJSONArray(SUB_MODULES);
                    if(CollectionUtils.isEmpty(subModules)){
                        continue;
                    }
                    for(Object obj2 : subModules){
                        module = (Map<String, Object>)obj2;
                        String simpleCodeStr = (String) module.get(SIMPLE_CODE);
                        if(StringUtils.isBlank(simpleCodeStr)){
                            continue;
                        }
                        // A sub-module is kept only when its trimmed simpleCode is a known module
                        // number.
                        moduleId = allModuleInfo.get(simpleCodeStr.trim());
                        if(StringUtils.isBlank(moduleId)){
                            continue;
                        }
                        rentRangeObject = module.get(RENT_RANGE);
                        rentRange = null;
                        if(null != rentRangeObject && !StringUtils.isBlank(rentRangeObject.toString())){
                            rentRange= (List<Map<String, Object>>) JSONObject.parseObject(rentRangeObject.toString(), List.class);
                        }
                        // Without rent ranges, a single entry takes the sub-module's own begin and
                        // end dates. If either is missing, both are stored as null.
                        if(CollectionUtils.isEmpty(rentRange)){

                            beginDateTemp = module.get(BEGIN_DATE);
                            endDateTemp = module.get(END_DATE);
                            if (null == endDateTemp || null == beginDateTemp) {

                                beginTime = null;
                                endTime = null;
                            } else {
                                beginTime = LicenseUtil.parseObject2Date(beginDateTemp);
                                endTime = LicenseUtil.parseObject2EndDate(endDateTemp);
                            }
                            Map<String, Object> modulelv=new HashMap<>(4);
                            modulelv.put(MODULEID, moduleId);
                            modulelv.put(BEGINDATE, beginTime);
                            modulelv.put(ENDDATE, endTime);
                            moduleObjs = result.computeIfAbsent(groupId, k -> new ArrayList<>(1));
                            moduleObjs.add(modulelv);
                        }else{
                            // Each rent range adds its own entry. A sub-module with two ranges
                            // under group 2001 adds two maps with the same moduleid to
                            // result["2001"].
                            for(Map<String, Object> rangeInfo : rentRange){
                                beginDateTemp = rangeInfo.get(BEGIN_DATE);
                                endDateTemp = rangeInfo.get(END_DATE);
                                if (null == endDateTemp || null == beginDateTemp) {

                                    beginTime = null;
                                    endTime = null;
                                } else {
                                    beginTime = LicenseUtil.parseObject2Date(beginDateTemp);
                                    endTime = LicenseUtil.parseObject2EndDate(endDateTemp);
                                }
                                Map<String, Object> modulelv=new HashMap<>(4);
                                modulelv.put(MODULEID, moduleId);
                                modulelv.put(BEGINDATE, beginTime);
                                modulelv.put(ENDDATE, endTime);
                                moduleObjs = result.computeIfAbsent(groupId, k -> new ArrayList<>(1));
                                moduleObjs.add(modulelv);
                            }

                        }

                    }
                }
            }
            LicenseLocaleCache.cache(licenseGroupToModulesType, result);
            return result;
        } catch (Exception ex) {
            log.error("获取许可原文模块信息失败", ex);
            LicenseLocaleCache.cache(licenseGroupToModulesType, result);
            return result;
        }
    }

    /**
     * @MethodName: getLicenseDataCache
     * @Description: 从缓存获取下载的lic信息
     */
    public static Map<String, String> getLicenseDataCache(){

        Map<String, String> cache = LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseDataType());
        // A null cache is returned as an empty map.
        return null == cache ? Collections.emptyMap() : cache;
    }

    /**
     * @MethodName: putLicenseDataCache
     * @Description: 将下载的lic文件信息存入缓存
     * @param contentMap
     */
    public static void putLicenseDataCache(Map<String, String> contentMap){
        // An empty or null map is ignored, so existing data is kept.
        if(CollectionUtils.isEmpty(contentMap)){
            return;
        }
        LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseDataType(), contentMap);
    }

    /**
     * @MethodName: getLicenseInitProgress
     * @Description: 从缓存中获取导入授权文件及注册用户信息的进度
     */
    public static String getLicenseInitProgress(){
        // The progress is kept as a single value of its cache type.
        return LicenseCacheMrg.getSingleCache(LicenseCacheMrg.getInitProgressType());
    }

    /**
     * @MethodName: putLicenseInitProgress
     * @Description: 将导入授权文件及注册用户信息的进度存入缓存
     * @param value
     */
    public static void putLicenseInitProgress(String value){
        // Blank values are ignored; clearLicenseInitProgress is what removes the value.
        if(StringUtils.isBlank(value)){
            return;
        }
        LicenseCacheMrg.putSingleCache(LicenseCacheMrg.getInitProgressType(), value);
    }

    /**
     * @MethodName: clearLicenseInitProgress
     * @Description: 清理导入授权信息的进度缓存
     */
    public static void clearLicenseInitProgress(){
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getInitProgressType());
    }

}
