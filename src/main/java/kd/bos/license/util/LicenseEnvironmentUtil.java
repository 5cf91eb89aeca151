/*
 * Resolves per-account license environment flags (mode type, temporary license, watermark, scene
 * type, deployment status) through three cache layers: a per-thread cache, a JVM-local cache
 * (LicEnvironLocalCache) and a shared cache reached through LicenseCacheMrg. When the shared cache
 * is empty, it rebuilds them from an encrypted license snapshot. The public getters go through
 * getCachedEnvironmentalInfo, which memoizes getLicEnvironmentalInfo per thread and account. That
 * method compares a version string held in both the local and shared caches to decide which layer
 * to trust. replaceLocalCache copies a shared-cache map into the local cache under a per-account
 * write lock. reloadRedisCache, under a distributed lock, decodes the snapshot, derives the flags
 * and writes them to the shared cache with a freshly generated version, so every local copy
 * holding the old version becomes stale.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicEnvironLocalCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicEnvironmentalInfo;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicenseEnvironmentUtil {
    
    private static Log         log            = LogFactory.getLog(LicenseEnvironmentUtil.class);
    /**
     * Keys of the shared-cache map; reloadRedisCache writes and replaceLocalCache reads the same
     * keys, so changing one side alone breaks the round trip.
     */
    private static final String MODE_TYPE_KEY        = "ModeType";
    private static final String TEM_LIC_KEY          = "isTemLic";
    private static final String SHOW_WATER_MARK_KEY  = "isShowWaterMark";
    private static final String SCENE_TYPE_KEY       = "sceneType";
    private static final String DEPLOYMENT_STATUS_KEY = "deploymentStatus";
    private static final String LICENSE_CONTROL_MODE_KEY = "licenseControlMode";
    private static final String VERSION_KEY          = "version";

    /**
     * Entity queried for stored snapshot backups when reloadRedisCache is called without snapshot
     * data.
     */
    private static final String LIC_SNAPSHOT_KEY = "lic_snapshot";

    /**
     * Five worker threads run background rebuilds submitted when the shared cache is empty but a
     * local copy can still be served.
     */
    private static final ThreadPool envPool = ThreadPools.newFixedThreadPool("LIC_ENV_POOL",5);

    /**
     * Incremented on every reloadRedisCache call, including calls that return early after finding
     * the cache already filled.
     */
    public static final KDCounter counter = KDCounter.build("license_environment_reload_cache_counter","License Environment Reload Cache Counter");

    public static String getModeType() {
        LicEnvironmentalInfo arg =  getCachedEnvironmentalInfo();
        // "3" matches the default mode reloadRedisCache starts from, so a missing environment
        // reads like one with no recognised product.
        return null == arg ? "3" : arg.getModeType();
    }

    public static boolean isTemLic() {
        LicEnvironmentalInfo arg =  getCachedEnvironmentalInfo();
        return null == arg ?  false : arg.isTemLic();
    }

    public static boolean isShowWaterMark() {
        LicEnvironmentalInfo arg =  getCachedEnvironmentalInfo();
        return null == arg ?  false : arg.isShowWaterMark();
    }

    public static String getSceneType() {
        LicEnvironmentalInfo arg =  getCachedEnvironmentalInfo();
        return null == arg ? "" : arg.getSceneType();
    }
    
    /**
     * The key is a fixed prefix plus the account id, the same key reloadRedisCache writes at its
     * end, so a completed reload in this thread replaces the memoized value; the supplier only
     * runs on a cache miss.
     */
    private static LicEnvironmentalInfo getCachedEnvironmentalInfo(){
        RequestContext rc = RequestContext.get();
        String thrdName = String.format("%s%s","LicenseEnvironmentUtil#getLicEnvironmentalInfoFromThreadCache_",rc.getAccountId());
        return (LicEnvironmentalInfo)ThreadCache.get(thrdName,()-> getLicEnvironmentalInfo());
    }

    /**
     * Returns local data only while its version equals the shared one, otherwise refreshes from
     * the shared cache, and falls back to a rebuild when both are empty; it can return null when a
     * rebuild finds an empty shared cache and replaceLocalCache gets an empty map.
     */
    private static LicEnvironmentalInfo getLicEnvironmentalInfo(){
        //先取版本号，版本一样从本地JVM缓存取数，版本不一样从redis取数
        String versionFromRedisCache = getVersionFromRedisCache();
        String verisonFromLocalCache = getVersionFromLocalCache();
        log.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:versionFromRedisCache={},verisonFromLocalCache={}",versionFromRedisCache,verisonFromLocalCache);
        //最新版本从本地缓存取数
        if(StringUtils.equals(versionFromRedisCache,verisonFromLocalCache)){
            LicEnvironmentalInfo environmentFromLocalCache = getEnvironmentFromLocalCache();
            log.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromLocalCache={}",environmentFromLocalCache);
            if(null == environmentFromLocalCache){
                Map<String, String> environmentFromRedisCache = getEnvironmentFromRedisCache();
                log.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromRedisCache={}",environmentFromRedisCache);
                if(CollectionUtils.isEmpty(environmentFromRedisCache)){
                    // A null argument makes reloadRedisCache read the newest stored snapshot
                    // instead of using supplied data.
                    return reloadRedisCache(null);
                }
                return replaceLocalCache(environmentFromRedisCache);
            }
            return environmentFromLocalCache;
        }
        //版本不一致从redis取数
        Map<String, String> environmentFromRedisCache = getEnvironmentFromRedisCache();
        log.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromRedisCache={}",environmentFromRedisCache);
        // Versions differ and the shared cache holds nothing, so the local copy, if any, is the
        // only data left.
        if(CollectionUtils.isEmpty(environmentFromRedisCache)) {
            //如果本地JVM缓存也没取到，需要刷一次环境信息到redis
            LicEnvironmentalInfo environmentFromLocalCache = getEnvironmentFromLocalCache();
            log.debug("LicenseEnvironmentUtil#getLicEnvironmentalInfo:environmentFromLocalCache={}",environmentFromLocalCache);
            // Without a local copy the caller waits for a synchronous rebuild; otherwise the
            // rebuild is queued on envPool with the current RequestContext and the stale local
            // copy is served meanwhile.
            if(null == environmentFromLocalCache)
                return reloadRedisCache(null);
            //如果本地JVM缓存有，异步reload，先用本地JVM缓存的数据
            envPool.submit(createReloadTask(),RequestContext.get());
            return environmentFromLocalCache;
        }
        //从redis取到有效数据，替换JVM缓存
        return replaceLocalCache(environmentFromRedisCache);
    }

    /**
     * The task's return value is always null and is not read; only the side effect on the caches
     * matters.
     */
    private static Callable<Map<String, Object>> createReloadTask() {
        return () -> {
            //异步reload环境变量信息
            reloadRedisCache(null);
            return null;
        };
    }

    /**
     * One lock per account id, created lazily by computeIfAbsent and never removed.
     */
    private static final ConcurrentHashMap<String,ReentrantReadWriteLock> readWriteLocks = new ConcurrentHashMap<>(64);


    private static ReentrantReadWriteLock getLock(String accountId){
        return readWriteLocks.computeIfAbsent(accountId,x -> new ReentrantReadWriteLock());
    }

    /**
     * Builds a LicEnvironmentalInfo from the shared map, stores it and its version locally, and
     * returns it; an empty map returns null and leaves the local cache untouched.
     */
    private static LicEnvironmentalInfo replaceLocalCache(Map<String, String> environmentFromRedisCache) {
        log.info("LicenseEnvironmentUtil#replaceLocalCache:environmentFromRedisCache={}",environmentFromRedisCache);
        if(CollectionUtils.isEmpty(environmentFromRedisCache)) {
            return null;
        }
        //替换内存缓存。
        LicEnvironmentalInfo info = new LicEnvironmentalInfo();
        // The lock is chosen by the account of the current RequestContext, so concurrent refreshes
        // of different accounts do not block each other.
        ReentrantReadWriteLock.WriteLock writeLock = LicenseEnvironmentUtil.getLock(RequestContext.get().getAccountId()).writeLock();
        writeLock.lock();
        try {
            //双重检查锁，避免并发更新
            LicEnvironmentalInfo licEnvironmentalInfo = getEnvironmentFromLocalCache();
            // If another thread already stored a local copy whose version equals a non-blank
            // shared version, that copy wins and the info built above is discarded.
            if(StringUtils.equals(getVersionFromLocalCache(),getVersionFromRedisCache()) && !StringUtils.isBlank(getVersionFromRedisCache()) && licEnvironmentalInfo != null){
                return licEnvironmentalInfo;
            }
            info.setModeType(environmentFromRedisCache.get(MODE_TYPE_KEY));
            info.setSceneType(environmentFromRedisCache.get(SCENE_TYPE_KEY));
            // Only the exact string "1" yields true; "0", null or any other value yields false.
            info.setTemLic(StringUtils.equals(environmentFromRedisCache.get(TEM_LIC_KEY),"1"));
            info.setShowWaterMark(StringUtils.equals(environmentFromRedisCache.get(SHOW_WATER_MARK_KEY),"1"));
            info.setDeploymentStatus(environmentFromRedisCache.get(DEPLOYMENT_STATUS_KEY));
            LicEnvironLocalCache.setLicEnvironmentalInfo(info);
            //获取version写进JVM缓存
            String version = environmentFromRedisCache.get(VERSION_KEY);
            //兼容老数据
            if(null == version){
                // Entries written without a version get a new generated id, which is also written
                // back to the shared cache so later version comparisons can match.
                version = DB.genStringId("");
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicEnvironmentalType(),VERSION_KEY,version);
            }
            // The version is stored after the info, both under the write lock, so a matching
            // version never points at an older info.
            LicEnvironLocalCache.setVersion(version);
        } finally {
            //解锁
            writeLock.unlock();
        }
        return info;
    }

    /**
     * data is an encrypted snapshot or blank for the newest stored backup; the result starts from
     * defaults (mode "3", not temporary, no watermark, empty scene) and any exception is logged,
     * returning whatever fields were set before it.
     */
    public static LicEnvironmentalInfo reloadRedisCache(String data){
        counter.inc();
        String modeType = "3";
        boolean isTemLic = false;
        boolean isShowWaterMark = false;
        String sceneType = "";
        // Deployment status always comes from LicenseServiceHelper, never from the snapshot.
        String deploymentStatus = LicenseServiceHelper.getPubTenantType();
        log.debug("LicenseEnvironmentUtil#reloadRedisCache:data={},deploymentStatus={}",data,deploymentStatus);
        LicEnvironmentalInfo info = new LicEnvironmentalInfo(isTemLic, isShowWaterMark, sceneType, modeType, deploymentStatus);
        // The distributed lock name includes the account id, so only one rebuild per account runs
        // at a time; try-with-resources releases it.
        try(DLock lock = DLock.createReentrant("reloadenvironMentRedisCache"+RequestContext.get().getAccountId())) {
            lock.lock();
            //双重校验：缓存中已有版本号且未传入快照时，直接使用缓存
            String versionFromRedisCache = getVersionFromRedisCache();
            boolean emptyCache = StringUtils.isBlank(data);
            // Only a call without data may reuse existing cache content; supplied snapshot data
            // always forces a full rewrite.
            if(!StringUtils.isBlank(versionFromRedisCache) && emptyCache){
                //检查等锁期间是否已经有人填充过数据
                LicEnvironmentalInfo environmentFromLocalCache = getEnvironmentFromLocalCache();
                return null == environmentFromLocalCache ? replaceLocalCache(getEnvironmentFromRedisCache()) : environmentFromLocalCache;
            }
            if (emptyCache) {
                // 如果参数没有快照信息，取snapshottype最大的备份信息
                DynamicObjectCollection snapshotBackup = QueryServiceHelper.query(LIC_SNAPSHOT_KEY, "data, snapshottype", null);
                // With no backups, the defaults are returned and nothing is written, so the next
                // call will try again.
                if (null == snapshotBackup || snapshotBackup.isEmpty()) {
                    return info;
                }else{
                    // Sorts ascending by snapshottype parsed as an int and takes the last, e.g.
                    // types "1","3","2" sort to 1,2,3 and the type-3 row is used; a non-numeric
                    // type throws and ends in the catch below.
                    snapshotBackup.sort((d1,d2) -> Integer.parseInt(d1.getString("snapshottype")) - Integer.parseInt(d2.getString("snapshottype")));
                    DynamicObject lastSnapshot = snapshotBackup.get(snapshotBackup.size() - 1);
                    data = lastSnapshot.getString("data");
                }
            }
            String snapshotStr = AESUtil.decrypt(data);
            LicenseGeneralSnapshot licenseSnapshots = null;
            log.debug("LicenseEnvironmentUtil#reloadRedisCache:snapshotStr={}",snapshotStr);
            // SerializationUtils is tried first; if it throws, fastjson parses the same text, and
            // a failure there also reaches the outer catch.
            try{
                licenseSnapshots = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
            }catch (Exception e){
                licenseSnapshots = JSON.parseObject(snapshotStr, LicenseGeneralSnapshot.class);
            }
            // Thrown inside the try, so it is only logged and the caller still gets the defaults.
            if(null == licenseSnapshots){
                throw new KDException("LicEnvironmentUtil.reloadRedisCache：LicenseSnapshots is Empty.");
            }
            isTemLic = licenseSnapshots.isTempLic();
            info.setTemLic(isTemLic);
            info.setShowWaterMark(licenseSnapshots.isShowWaterMark());
            // A blank scene type on a temporary license becomes "TEMP", e.g. "" with tempLic true
            // gives "TEMP"; a blank scene on a non-temporary license is kept as is.
            sceneType = StringUtils.isBlank(licenseSnapshots.getSceneType()) && isTemLic ? "TEMP" : licenseSnapshots.getSceneType();
            info.setSceneType(sceneType);
            List<LicenseSnapshot> licenseSnapshotList = licenseSnapshots.getLicenseSnapshots();
            // No product entries means the mode stays "3", but the flags are still published with
            // a new version.
            if((null == licenseSnapshotList || licenseSnapshotList.isEmpty())){
                //重置缓存信息
                Map<String,String> environment = new HashMap<>(5);
                environment.put(TEM_LIC_KEY, info.isTemLic() ? "1" : "0");
                environment.put(MODE_TYPE_KEY,info.getModeType());
                environment.put(SHOW_WATER_MARK_KEY,info.isShowWaterMark() ? "1" : "0");
                // A null scene type is stored as an empty string so the map holds no null values.
                environment.put(SCENE_TYPE_KEY,info.getSceneType() == null ? "" : sceneType);
                environment.put(DEPLOYMENT_STATUS_KEY,info.getDeploymentStatus());
                //用一个新的version更新缓存版本
                environment.put(VERSION_KEY,DB.genStringId(""));
                // Clearing before putting removes any keys the new map lacks; the new version
                // makes every local copy stale.
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicEnvironmentalType());
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicEnvironmentalType(),environment);
                return info;
            }
            Map<String, String> prodMap = new HashMap<>(16);
            // Maps product id to product tag so each snapshot's product can be matched by tag.
            Map<Object, DynamicObject> prodCache = BusinessDataServiceHelper.loadFromCache("lic_isvprod", "id,producttag", null);
            if(null != prodCache && !prodCache.isEmpty()){
                for (DynamicObject prodObj : (Collection<DynamicObject>) prodCache.values()) {
                    prodMap.put(prodObj.getString("id"),prodObj.getString("producttag"));
                }
            }
            // Every snapshot is checked and a later match overrides an earlier one, e.g. tags in
            // the order PN-05-2021-0006 then SBOM-2022-1005 give "4" then "2", ending at "2";
            // unmatched tags leave the mode unchanged.
            for (LicenseSnapshot licenseSnapshot : licenseSnapshotList) {
                String prodTag = prodMap.get(licenseSnapshot.getProdid());
                if("SBOM-2022-1005".equals(prodTag)){
                    //老版星空旗舰版
                    modeType = "2";
                    log.info("星空旗舰版。");
                }else if("PN-05-2021-0006".equals(prodTag) || "PN-05-2023-0310".equals(prodTag)){
                    //新版星空旗舰版
                    modeType = "4";
                    log.info("新版星空旗舰版。");
                }
            }
            info.setModeType(modeType);
            log.debug("LicenseEnvironmentUtil#reloadRedisCache:modeType={}",modeType);
            //重置缓存信息
            Map<String,String> environment = new HashMap<>(5);
            environment.put(TEM_LIC_KEY, info.isTemLic() ? "1" : "0");
            environment.put(SHOW_WATER_MARK_KEY,info.isShowWaterMark() ? "1" : "0");
            environment.put(SCENE_TYPE_KEY,info.getSceneType() == null ? "" : sceneType);
            environment.put(MODE_TYPE_KEY,info.getModeType());
            environment.put(DEPLOYMENT_STATUS_KEY,info.getDeploymentStatus());
            //用一个新的version更新缓存版本
            environment.put(VERSION_KEY,DB.genStringId(""));
            // Same clear-then-put publication as the empty-list branch, now with the derived mode
            // type.
            LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicEnvironmentalType());
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicEnvironmentalType(),environment);
        }catch (Exception e){
            // Errors are swallowed, so callers cannot tell a failed rebuild from one that found
            // default values.
            log.error("LicEnvironmentalInfo.reloadRedisCache get license failed.",e);
        }
        RequestContext rc = RequestContext.get();
        String thrdName = String.format("%s%s","LicenseEnvironmentUtil#getLicEnvironmentalInfoFromThreadCache_",rc.getAccountId());
        // Reached only after a full rebuild or an exception; the early returns above leave the
        // thread cache as it was.
        ThreadCache.put(thrdName,info);
        return info;
    }

    /**
     * Runs downloadAndUpdateLicUser with its first flag set to true; an exception there is logged
     * and treated the same as a false result.
     */
    private static void updateLicUser(boolean isInvoke, LicenseSyncLog logRe) {
        UpdateLicGroupUser updateLicUser = new UpdateLicGroupUser();
        // 更新许可信息失败
        boolean res = false;
        try {
            res = updateLicUser.downloadAndUpdateLicUser(true, logRe, isInvoke);
        } catch (Exception e) {
            log.error("更新许可异常", e);
        }
        //以系统身份操作记录日志，把操作人设为系统
        if (null != logRe) {
            // The operator is set even when the update failed, before the failure check below.
            logRe.setOperator(-10000L);
        }
        if (!res) {
            log.error("更新许可异常");
            // The message is loaded through ResManager under the key LicenseCache_0, so callers
            // see a localized business error.
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business",
                    new Object[0]));
        }
    }

    /**
     * A blank or null version means the shared cache was never filled or was cleared, which
     * reloadRedisCache treats as needing a rebuild.
     */
    private static String getVersionFromRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicEnvironmentalType(), VERSION_KEY);
    }
    private static Map<String, String> getEnvironmentFromRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicEnvironmentalType());
    }
    /**
     * Local-cache counterparts of the shared-cache readers; the local version is compared against
     * the shared one to detect staleness.
     */
    private static String getVersionFromLocalCache() {
        return LicEnvironLocalCache.getVersion();
    }
    private static LicEnvironmentalInfo getEnvironmentFromLocalCache() {
        return LicEnvironLocalCache.getLicEnvironmentalInfo();
    }
}
