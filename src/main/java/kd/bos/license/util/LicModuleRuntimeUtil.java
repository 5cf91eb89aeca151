/*
 * Builds and serves, per tenant account, a map of licensed module runtime info (module key to date
 * ranges and stop flag), kept at two levels: a shared Redis-backed cache through LicenseCacheMrg
 * and an in-memory cache in LicModuleRuntimeLocalCache. Each level carries a version string, and
 * readers trust local data only when its version equals the Redis one. When Redis is empty,
 * reloadRedisCache rebuilds it under a distributed lock from the newest decrypted license
 * snapshot, with module dates checked against the license tables in the database.
 * replaceLocalCache then copies Redis into local memory under a second lock. Background reloads
 * run on a small shared thread pool.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicModuleRuntimeLocalCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicModuleRuntimeUtil {

    private static Log logger = LogFactory.getLog(LicModuleRuntimeUtil.class);


    private static final String VERSION_KEY  = "version";

    /**
     * Runs the fire-and-forget reloads: the stale-local refresh in getModuleRuntimeInfos and the
     * latest-snapshot retry in reloadRedisCache.
     */
    private static final ThreadPool reloadThreadPool =
            ThreadPools.newCachedThreadPool("LIC_MODULE_RUNTIME_POOL", 0, 1);

    private static final String LIC_SNAPSHOT_ENTITY = "lic_snapshot";

    /**
     * Incremented once per reloadRedisCache call, including calls that return early because
     * another caller already filled Redis.
     */
    public static final KDCounter counter =
            KDCounter.build("license_module_runtime_reload_cache_counter", "License Module Runtime Reload Cache Counter");


    /**
     * Static, so it is shared by every caller and tenant in this JVM; it limits how many
     * latest-snapshot retries are queued while snapshot and database dates keep disagreeing.
     */
    private static final AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * 获取当前租户所有模块实例的运行时信息
     *
     * @return moduleNum->LicModuleRuntime
     */
    public static Map<String, LicModuleRuntime> getAllModuleRuntimeInfos() {
        return getModuleRuntimeInfos();
    }


    /**
     * 根据moduleNumberList筛选LicModuleRuntime
     * @return moduleNum->LicModuleRuntime
     */
    public static Map<String, LicModuleRuntime> getModuleRuntimeInfosById(Collection<String> moduleNums) {

        // Returns an immutable empty map for null or empty input rather than loading the caches.
        if (CollectionUtils.isEmpty(moduleNums)) {
            return Collections.emptyMap();
        }

        Map<String, LicModuleRuntime> allLicModuleRuntime = getModuleRuntimeInfos();

        if (CollectionUtils.isEmpty(allLicModuleRuntime)) {
            return Collections.emptyMap();
        }

        // Keys copied here can be module numbers or bizapp primary keys, because the cache stores
        // each runtime under both forms; callers may pass either.
        Map<String, LicModuleRuntime> licModuleRuntimeMap = new HashMap<>(moduleNums.size());

        for (Entry<String, LicModuleRuntime> entry : allLicModuleRuntime.entrySet()) {
            String number = entry.getKey();
            // Matching is exact and case-sensitive against the stored keys, so the lookup cost is
            // one contains call per cached entry.
            if (moduleNums.contains(number)) {
                licModuleRuntimeMap.put(number, entry.getValue());
            }
        }

        return licModuleRuntimeMap;
    }




    /**
     * Chooses a source by comparing versions. Equal versions: use local memory, else Redis, else a
     * blocking rebuild. Different versions: Redis wins when it has data; if Redis is empty but
     * local memory has data, the stale local map is returned at once and a rebuild is queued in
     * the background; if both are empty, the rebuild blocks.
     */
    private static Map<String, LicModuleRuntime> getModuleRuntimeInfos() {
        String versionFromRedisCache = getRedisCacheVersion();
        String verisonFromLocalCache = getLocalCacheVersion();
        logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. versionFromRedisCache : " + versionFromRedisCache
            + "verisonFromLocalCache : " + verisonFromLocalCache);
        if (StringUtils.equals(versionFromRedisCache, verisonFromLocalCache)) {
            Map<String, LicModuleRuntime> allLicModuleRunTimeInfo = getLocalCache();
            if (null != allLicModuleRunTimeInfo) {
                return allLicModuleRunTimeInfo;
            }
            logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. local is blank.");
            Map<String, String> allLicModuleRunTimeInfoFromRedis = getRedisCache();
            if (CollectionUtils.isEmpty(allLicModuleRunTimeInfoFromRedis)) {
                logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. redis is blank.");
                // Synchronous rebuild; the caller waits for the lock and the database work.
                return reloadRedisCache(null);
            }
            return replaceLocalCache(allLicModuleRunTimeInfoFromRedis);
        }
        Map<String, String> allLicModuleRunTimeInfo = getRedisCache();
        if (CollectionUtils.isEmpty(allLicModuleRunTimeInfo)) {
            logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. redis is blank.");
            Map<String, LicModuleRuntime> allLicModuleRunTimeInfoFromLocal = getLocalCache();
            if (null == allLicModuleRunTimeInfoFromLocal) {
                logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. local is blank.");
                return reloadRedisCache(null);
            }
            logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos.reloadRedisCacheTask.");
            // The request context is passed along so the pooled thread resolves the same account
            // id for lock names and cache keys.
            reloadThreadPool.submit(reloadRedisCacheTask(), RequestContext.get());
            return allLicModuleRunTimeInfoFromLocal;
        }
        return replaceLocalCache(allLicModuleRunTimeInfo);
    }

    /**
     * Rebuilds the Redis cache. With null or blank data it reads the stored snapshot with the
     * highest snapshottype; with data it uses that encrypted snapshot string, as
     * latestSnapshotReloadTask does. All failures are caught and logged, so the caller gets
     * whatever map was built before the failure, which may be empty, and never an exception.
     */
    public static Map<String, LicModuleRuntime> reloadRedisCache(String data) {
        logger.debug("LicModuleRuntimeUtil.reloadRedisCache start.");
        counter.inc();
        Map<String, LicModuleRuntime> loadedLicModuleRuntime = new HashMap<>(16);
        Map<String, String> redisResult = new HashMap<>(16);

        try {
            // The lock name includes the account id, so only rebuilds for the same tenant wait on
            // each other.
            try (DLock lock = DLock.createReentrant("reloadModuleRuntimeRedisCache" + RequestContext.get().getAccountId())) {
                lock.lock();

                logger.debug("LicModuleRuntimeUtil.reloadRedisCache get lock.");

                String versionFromRedisCache = getRedisCacheVersion();
                boolean isSpecifiedSnapshotMissing = StringUtils.isBlank(data);
                // Double-check after taking the lock: if another caller already wrote a version to
                // Redis while this one waited, rebuilding is skipped and the cached data is
                // returned. An explicitly supplied snapshot always forces a rebuild.
                if (!StringUtils.isBlank(versionFromRedisCache) && isSpecifiedSnapshotMissing) {
                    logger.debug("LicModuleRuntimeUtil.reloadRedisCache versionFromRedisCache is blank.");
                    Map<String, LicModuleRuntime> allLicModuleRunTimeInfo = getLocalCache();
                    if ( null == allLicModuleRunTimeInfo) {
                        allLicModuleRunTimeInfo = replaceLocalCache(getRedisCache());
                        return allLicModuleRunTimeInfo;
                    }
                    return allLicModuleRunTimeInfo;
                }
                logger.debug("LicModuleRuntimeUtil.reloadRedisCache versionFromRedisCache : " + versionFromRedisCache);

                if (isSpecifiedSnapshotMissing) {
                    // 查询快照
                    DynamicObjectCollection query =
                            QueryServiceHelper.query(LIC_SNAPSHOT_ENTITY, "data, snapshottype", null);
                    // With no snapshot rows, a license download is forced first; updateLicUser
                    // throws if it fails, which the outer catch turns into a logged failure.
                    if (null == query || query.isEmpty()) {
                        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
                        updateLicUser(licenseSyncLog);
                        query = QueryServiceHelper.query(LIC_SNAPSHOT_ENTITY, "data, snapshottype", null);
                    }
                    // Ascending numeric order on snapshottype, so the last element is the highest
                    // type; for types "1" and "2", the row with "2" is used. A non-numeric type
                    // makes parseInt throw.
                    query.sort((d1, d2) ->
                            Integer.parseInt(d1.getString("snapshottype")) - Integer.parseInt(d2.getString("snapshottype")));
                    DynamicObject dynamicObject = query.get(query.size() - 1);
                    data = dynamicObject.getString("data");
                }
                // Snapshot data is stored AES-encrypted; the decrypted text is JSON.
                String lciJsonString = AESUtil.decrypt(data);
                LicenseGeneralSnapshot licenseGeneralSnapshot = null;
                // The platform serializer is tried first; if it throws, fastjson parses the same
                // text as a fallback.
                try {
                    licenseGeneralSnapshot =
                            SerializationUtils.fromJsonString(lciJsonString, LicenseGeneralSnapshot.class);
                } catch (Exception e) {
                    licenseGeneralSnapshot =
                            JSON.parseObject(lciJsonString, LicenseGeneralSnapshot.class);
                }
                if (null == licenseGeneralSnapshot) {
                    throw new KDException("LicGroupRuntimeUtil.reloadRedisCache：LicenseSnapshots is Empty.");
                }

                List<LicenseSnapshot> licenseSnapshots = licenseGeneralSnapshot.getLicenseSnapshots();

                // A snapshot without a license list still completes the rebuild and writes a Redis
                // entry that holds only the version.
                if (licenseSnapshots == null) {
                    licenseSnapshots = new ArrayList<>(16);
                }

                // 从数据库查询各产品下模块的期限：模块期限为空时取许可明细的期限
                Map<String, Map<String,RangeDate>> rangeDatesMap = DB.query(DBRoute.base, "SELECT tll.fproductno fproductno,tlld.fbegindate fbegindate,tlld.fenddate fenddate, tlld.fentryid fentryid,tllga.fbizappid fbizappid,tllga.fmodulebegindate,tllga.fmoduleenddate,tlm.fnumber fmodulenumber from t_lic_license tll LEFT JOIN t_lic_licensedetail tlld on tll.fid = tlld.fid LEFT JOIN t_lic_licensegroupapps tllga ON tllga.fentryid = tlld.fentryid LEFT join t_lic_module tlm on tlm.fid = tllga.fmoduleid", (resultSet) -> {
                    // Result is product number to lowercased module number to date range, read
                    // from license, detail, group-app and module rows joined together.
                    Map<String,Map<String,RangeDate>> rangeDates = new HashMap<>(16);
                    Set<String> bizAppNumbers = new HashSet<>(16);
                    // Seeding the set with null, "0", "" and " " marks these bizapp ids as already
                    // seen, so for such rows the skip decision rests on the module number alone.
                    bizAppNumbers.add(null);
                    bizAppNumbers.add("0");
                    bizAppNumbers.add("");
                    bizAppNumbers.add(" ");
                    while (resultSet.next()) {
                        String productno = resultSet.getString("fproductno");
                        // Every product seen gets an inner map, even when all its rows are skipped
                        // below.
                        Map<String, RangeDate> moduleRangeDates =
                                rangeDates.computeIfAbsent(productno, k -> new HashMap<>(16));

                        String bizappid = resultSet.getString("fbizappid");
                        String modulenumber = resultSet.getString("fmodulenumber");
                        if(modulenumber == null) {
                            continue;
                        }
                        // A row is skipped only when both its bizapp id and its module number are
                        // already in the shared set. For example, two rows with a null bizapp id
                        // and module "m1": the first adds "m1" and is used, the second adds
                        // nothing and is skipped. When the bizapp id is new, the module number is
                        // not added because of short-circuit evaluation.
                        if(!bizAppNumbers.add(bizappid) && !bizAppNumbers.add(modulenumber)) {
                            continue;
                        }

                        // Module-level dates win; the license detail dates fill in only when the
                        // module dates are null.
                        Timestamp moduleBeginDate = resultSet.getTimestamp("fmodulebegindate");
                        if(moduleBeginDate == null) {
                            moduleBeginDate = resultSet.getTimestamp("fbegindate");
                        }
                        Timestamp moduleEndDate = resultSet.getTimestamp("fmoduleenddate");
                        if(moduleEndDate == null) {
                            moduleEndDate = resultSet.getTimestamp("fenddate");
                        }
                        if (moduleBeginDate != null && moduleEndDate != null) {
                            // Lowercased with a fixed locale so the key matches moduleNumberKey
                            // built from the snapshot below.
                            moduleRangeDates.put(modulenumber.toLowerCase(Locale.ENGLISH), new RangeDate(new Date(moduleBeginDate.getTime()), new Date(moduleEndDate.getTime()), 0));
                        }
                    }

                    return rangeDates;
                });


                Map<String, String> lowerCaseModuleMap = new HashMap<>(16);
                // 是否异常
                boolean isDataIllegal = false;
                // Iterates snapshot licenses, their details, and each detail's group apps; null or
                // empty lists at any level are skipped.
                for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
                    List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();

                    if (CollectionUtils.isEmpty(detailSnapshotList)){
                        continue;
                    }

                    // The stop flag of the license is copied onto every module runtime under it.
                    boolean stop = licenseSnapshot.isStop();

                    String productno = licenseSnapshot.getProductno();

                    for (LicenseDetailSnapshot licenseDetailSnapshot : detailSnapshotList) {
                        List<LicenseGroupAppSnapshot> appSnapshotList = licenseDetailSnapshot.getAppSnapshotList();

                        if (CollectionUtils.isEmpty(appSnapshotList)){
                            continue;
                        }

                        for (LicenseGroupAppSnapshot licenseGroupAppSnapshot : appSnapshotList) {
                            if (null == licenseGroupAppSnapshot) {
                                continue;
                            }
                            String moduleNumber = licenseGroupAppSnapshot.getModule();
                            if (StringUtils.isBlank(moduleNumber)) {
                                continue;
                            }
                            // lowerCaseModuleMap links the lowercased form back to the original
                            // spelling for the bizapp lookup later; when a module appears more
                            // than once, the last spelling wins.
                            String moduleNumberKey = moduleNumber.toLowerCase(Locale.ENGLISH);
                            lowerCaseModuleMap.put(moduleNumberKey, moduleNumber);
                            Date beginDate = licenseGroupAppSnapshot.getModuleBeginDate();
                            Date endDate = licenseGroupAppSnapshot.getModuleEndDate();
                            List<RangeDate> rangeDates = new ArrayList<>(1);
                            RangeDate rangeDate = new RangeDate(beginDate, endDate);

                            // 快照中的期限与数据库不一致时以数据库为准，并标记为异常
                            Map<String, RangeDate> dateMap = rangeDatesMap.get(productno);
                            // Only modules with a database range for the same product are checked;
                            // others keep the snapshot dates unchanged.
                            if (dateMap != null) {
                                RangeDate rangeDateInDb = dateMap.get(moduleNumberKey);
                                // Comparison uses RangeDate.equals; on any difference the database
                                // range replaces the snapshot one and the whole rebuild is
                                // flagged.
                                if (rangeDateInDb != null && !rangeDate.equals(rangeDateInDb)) {
                                    logger.warn("LicModuleRuntimeUtil.reloadRedisCache：LicenseSnapshots is not legal. moduleNum:{},beginDateInSnap:{},endDateInSnap:{},beginDateInCache:{},endDateInCache:{},beginDateInDB:{},endDateInDB:{},", moduleNumberKey, beginDate, endDate, rangeDate.getBeginDate(),rangeDate.getEndDate(), rangeDateInDb.getBeginDate(), rangeDateInDb.getEndDate());
                                    rangeDate = rangeDateInDb;
                                    isDataIllegal = true;
                                }
                            }
                            // Each runtime holds a single range; a module listed under several
                            // licenses or details is overwritten by the last one, not merged.
                            rangeDates.add(rangeDate);
                            LicModuleRuntime licModuleRuntime = new LicModuleRuntime(moduleNumber, rangeDates, stop);
                            // The local result and the Redis payload hold the same runtimes; Redis
                            // stores each one as JSON.
                            loadedLicModuleRuntime.put(moduleNumber, licModuleRuntime);
                            redisResult.put(moduleNumber, SerializationUtils.toJsonString(licModuleRuntime));
                        }
                    }
                }

                // On disagreement, the corrected data is still cached now, and a download of the
                // newest snapshot followed by another rebuild is queued, at most three times in a
                // row; a clean rebuild resets the counter.
                if (isDataIllegal) {
                    if (retryCount.getAndIncrement() < 3) {
                        // submit task
                        reloadThreadPool.submit(latestSnapshotReloadTask(), RequestContext.get());
                    }
                } else {
                    retryCount.set(0);
                }

                if (!lowerCaseModuleMap.isEmpty()) {
                    // 查bizApp编号对应的模块快照中的模块id
                    DynamicObject[] bizappDynamicArray = BusinessDataServiceHelper.load("bos_devportal_bizapp",
                         "number", new QFilter("number", "in", lowerCaseModuleMap.keySet()).toArray());

                    // Each bizapp row found by number gets a second copy of the runtime keyed by
                    // its primary key, so lookups work with either the module number or the bizapp
                    // id.
                    if (bizappDynamicArray != null && bizappDynamicArray.length != 0) {
                        for (DynamicObject dynamicObject : bizappDynamicArray) {
                            String modulePkId = dynamicObject.getPkValue().toString();
                            // The bizapp number is used as the lowercase key to recover the
                            // original spelling; a number whose case differs from the lowercased
                            // snapshot value finds no runtime and is skipped.
                            LicModuleRuntime licModuleRuntime = loadedLicModuleRuntime.get(lowerCaseModuleMap.get(dynamicObject.getString("number")));
                            if (null != licModuleRuntime) {
                                LicModuleRuntime realLicModuleRuntime = new LicModuleRuntime(modulePkId, licModuleRuntime.getRangeDates(), licModuleRuntime.isStop());
                                loadedLicModuleRuntime.put(modulePkId, realLicModuleRuntime);
                                redisResult.put(modulePkId, SerializationUtils.toJsonString(realLicModuleRuntime));
                            }
                        }
                    }
                }

                // A fresh generated id becomes the new version, so every instance sees a mismatch
                // on its next read and reloads its local cache from Redis.
                redisResult.put(VERSION_KEY, DB.genStringId(""));
                // Clearing before putting makes sure modules absent from the new snapshot do not
                // remain in Redis.
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicModuelRuntimeType());
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicModuelRuntimeType(), redisResult);
                // A successful rebuild removes the "module" circuit-breaker entry that the failure
                // path sets.
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),"module");
                logger.info("LicModuleRuntimeUtil.reloadRedisCache putRedisCache end . redisResult : {}", redisResult);
            }
        } catch (Exception e) {
            logger.error("LicModuleRuntimeUtil.reloadRedisCache get license failed.", e);
            // On failure the "module" circuit-breaker entry is set for half an hour, and an
            // application log entry points to the monitor log.
            LicenseCacheMrg.putHalfAnHourCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),"module", "DATA_LOADED");
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载模块分组详情，详情请查看monitor日志，关键字：LicModuleRuntimeUtil.reloadRedisCache。", "LicModuleRuntimeUtil_0", "bos-license-business", new Object[0]));
            appLogInfo.setOpName(ResManager.loadKDString("加载许可模块详情","LicModuleRuntimeUtil_1","bos-license-business", new Object[0]));
            LogServiceHelper.addLog(appLogInfo);
        }

        return loadedLicModuleRuntime;
    }

    /**
     * Forces a license download and update through UpdateLicGroupUser; an exception from it is
     * logged and treated the same as a false result, which ends in a KDBizException.
     */
    private static void updateLicUser(LicenseSyncLog licenseSyncLog) {
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean result = false;
        try {
            result = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog,true);
        } catch (Exception e) {
            logger.error("更新许可异常", e);
        }
        // The operator is set on the log object after the download call returns, whatever the
        // result.
        if(null != licenseSyncLog) {
            licenseSyncLog.setOperator(-10000L);
        }
        if(!result) {
            logger.error("更新许可异常");
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business", new Object[0]));
        }
    }

    /**
     * Rebuilds local memory from a Redis map and returns it; returns null when the input is null
     * or empty, which callers treat as no data.
     */
    private static Map<String, LicModuleRuntime> replaceLocalCache(Map<String, String> allLicModuleRunTimeInfoFromRedis) {
        logger.debug("LicModuleRuntimeUtil.replaceLocalCache start.");
        if (CollectionUtils.isEmpty(allLicModuleRunTimeInfoFromRedis)) {
            return null;
        }
        Map<String, LicModuleRuntime> allLicModuleRunTimeInfo = new HashMap<>(16);
        // A separate per-account lock from the rebuild lock, so copying to memory does not wait
        // for a Redis rebuild in progress.
        try (DLock lock = DLock
            .createReentrant("replaceLocalCache_LicModuleRuntime" + RequestContext.get().getAccountId())) {
            lock.lock();
            logger.debug("LicModuleRuntimeUtil.replaceLocalCache get lock.");
            String versionFromRedisCache = getRedisCacheVersion();
            String versionFromLocalCache = getLocalCacheVersion();
            Map<String, LicModuleRuntime> allLicModuleRunTimeInfoFromLocal = getLocalCache();
            // Double-check under the lock: if another thread already brought local memory to the
            // current non-blank Redis version, its map is reused instead of parsing again.
            if (StringUtils.equals(versionFromLocalCache, versionFromRedisCache)
                && !StringUtils.isBlank(versionFromRedisCache) && null != allLicModuleRunTimeInfoFromLocal) {
                logger.debug("LicModuleRuntimeUtil.replaceLocalCache verisonFromLocalCache : " + versionFromLocalCache
                    + " versionFromRedisCache : " + versionFromRedisCache);
                return allLicModuleRunTimeInfoFromLocal;
            }
            logger.debug("LicModuleRuntimeUtil.replaceLocalCache verisonFromLocalCache : " + versionFromLocalCache
                + " versionFromRedisCache : " + versionFromRedisCache);
            String version = null;
            // The version entry sits in the same map as the module entries and is removed here;
            // blank values are ignored.
            for (Entry<String, String> entry : allLicModuleRunTimeInfoFromRedis.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (VERSION_KEY.equals(key)){
                    version = value;
                    continue;
                }
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                LicModuleRuntime licModuleRuntime =
                    SerializationUtils.fromJsonString(value, LicModuleRuntime.class);
                // Keys come from the moduleNumber inside each JSON value, not from the Redis key;
                // bizapp copies carry the primary key there, so both key forms come back.
                allLicModuleRunTimeInfo.put(String.valueOf(licModuleRuntime.getModuleNumber()), licModuleRuntime);
            }
            // The map is stored before the version is set, so a reader that sees the new version
            // finds the new map.
            LicModuleRuntimeLocalCache.putAllLicenseModuleRunTimeInfo(allLicModuleRunTimeInfo);
            // When Redis had module entries but no version, one is generated and written back to
            // Redis so other instances converge on the same value.
            if (null == version) {
                version = DB.genStringId("");
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicModuelRuntimeType(), VERSION_KEY, version);
            }
            LicModuleRuntimeLocalCache.setVersion(version);
            logger.debug("LicModuleRuntimeUtil.replaceLocalCache putAllLicenseModuleRunTimeInfo. version : " + version);
        }
        return allLicModuleRunTimeInfo;
    }

    private static Callable<Map<String, Object>> reloadRedisCacheTask() {
        return () -> {
            reloadRedisCache(null);
            return null;
        };
    }

    /**
     * Forces a license download before reading snapshots, then rebuilds Redis from the newest
     * snapshot's data, which bypasses the skip-when-version-exists check in reloadRedisCache.
     * Unlike the rebuild itself, failures in this task are not caught here.
     */
    private static Callable<Map<String, Object>> latestSnapshotReloadTask() {
        return () -> {
            // 获取最新的快照
            // 查询快照
            // 同步授权 并更新快照
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            updateLicUser(licenseSyncLog);
            DynamicObjectCollection query = QueryServiceHelper.query(LIC_SNAPSHOT_ENTITY, "data, snapshottype", null);
            query.sort((d1, d2) ->
                    Integer.parseInt(d1.getString("snapshottype")) - Integer.parseInt(d2.getString("snapshottype")));
            // Same highest-snapshottype choice as in reloadRedisCache.
            DynamicObject lastSnapshot = query.get(query.size() - 1);
            String data = lastSnapshot.getString("data");
            reloadRedisCache(data);
            return null;
        };
    }

    /**
     * Reads only the version entry of the module runtime cache type; blank or null means Redis
     * holds no module data.
     */
    private static String getRedisCacheVersion() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicModuelRuntimeType(), VERSION_KEY);
    }

    /**
     * 租户下模块运行时信息在Redis中的缓存，包含版本。
     *
     * @return Redis中模块运行时的信息
     */
    private static Map<String, String> getRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicModuelRuntimeType());
    }

    /**
     * 租户下模块运行时信息缓存在服务内存中的版本
     *
     * @return 服务内存中模块运行时信息的版本
     */
    private static String getLocalCacheVersion() {
        return LicModuleRuntimeLocalCache.getVersion();
    }

    /**
     * 租户下模块运行时信息缓存在服务内存中的信息
     *
     * @return 服务内存中模块运行时的信息
     */
    private static Map<String, LicModuleRuntime> getLocalCache() {
        return LicModuleRuntimeLocalCache.getAllLicModuleRunTimeInfo();
    }


}
