/*
 * Serves per-group license runtime data (total count, date range, activation and expiry dates,
 * stop flag), keyed by group id string, from two cache levels that each carry a version token: a
 * local cache in LicGroupRuntimeLocalCache and a shared cache reached through LicenseCacheMrg.
 * Readers go through loadGroupRuntimeInfos, which compares the two tokens. It then returns the
 * local map, copies the shared map into the local one with replaceLocalCache, or rebuilds both
 * with reloadRedisCache. A rebuild decrypts the newest lic_snapshot row, checks its tenant and its
 * group date ranges against lic_license, and writes one JSON entry per group plus a fresh token.
 * Date mismatches schedule background retries, and any failure sets a "group" circuit breaker that
 * makes the public getters return an empty map until a successful rebuild clears it.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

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
import kd.bos.license.LocalCache.LicGroupRuntimeLocalCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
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

public class LicGroupRuntimeUtil {
    private static Log logger = LogFactory.getLog(LicGroupRuntimeUtil.class);
    /**
     * Key under which the shared map stores the version token next to the group entries;
     * replaceLocalCache reads it separately and never decodes it as a group.
     */
    private static final String versionKey = "version";
    /**
     * Five threads run background rebuilds and date-mismatch retries, so the caller that triggered
     * them does not wait; each task is submitted with the caller's RequestContext.
     */
    private static final ThreadPool reloadPool = ThreadPools.newFixedThreadPool("LIC_GROUP_RUNTIME_POOL", 5);
    private static final String snapshotTable = "lic_snapshot";
    /**
     * Incremented once per reloadRedisCache call, before the lock is taken, so it counts rebuild
     * attempts rather than completed rebuilds.
     */
    public static final KDCounter counter =
            KDCounter.build("license_group_runtime_reload_cache_counter", "License Group Runtime Reload Cache Counter");

    /**
     * Counts consecutive rebuilds that found date mismatches. A retry is scheduled only while the
     * value before incrementing is below 3, so at most three follow in a row (0, 1, 2), and a
     * mismatch-free rebuild resets it to 0.
     */
    private static final AtomicInteger reloadAttempts = new AtomicInteger(0);

    /**
     * 获取所有许可分组的运行时信息
     */
    public static Map<String, LicGroupRuntime> getAllGroupRumtimeInfos() {
        // A recently failed rebuild left the breaker set, so no cache is read and no rebuild is
        // attempted until it is cleared.
        if (LicenseCache.isCircuitBreaker("group")) {
            return Collections.EMPTY_MAP;
        }

        return loadGroupRuntimeInfos();
    }

    /**
     * 根据id在缓存中拿到对应的LicGroupRunTime信息
     */
    public static Map<String, LicGroupRuntime> getGroupRumtimeInfosById(Collection<String> groupIds) {
        // An empty id set returns before the breaker check and before any cache access.
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.EMPTY_MAP;
        }

        if (LicenseCache.isCircuitBreaker("group")) {
            return Collections.EMPTY_MAP;
        }

        Map<String, LicGroupRuntime> allRuntimeInfos = loadGroupRuntimeInfos();

        if (CollectionUtils.isEmpty(allRuntimeInfos)) {
            return Collections.EMPTY_MAP;
        }

        // Only ids present both in the request and in the cache are returned; requested ids with
        // no cached entry are left out.
        Map<String, LicGroupRuntime> runtimeIds = new HashMap<>(groupIds.size());
        for (Map.Entry<String, LicGroupRuntime> entry : allRuntimeInfos.entrySet()) {
            String key = entry.getKey();
            if (groupIds.contains(key)) {
                runtimeIds.put(key, entry.getValue());
            }
        }
        return runtimeIds;
    }

    /**
     * Picks the cheapest consistent source. Matching tokens trust the local map, differing tokens
     * trust the shared map, and a full rebuild happens only when the needed level is empty.
     */
    private static Map<String, LicGroupRuntime> loadGroupRuntimeInfos() {
        String versionFromRedisCache = getRedisVersion();
        String verisonFromLocalCache = getLocalVersion();
        boolean sameVersion = StringUtils.equals(versionFromRedisCache, verisonFromLocalCache);

        if (null == versionFromRedisCache || null == verisonFromLocalCache || !sameVersion) {
            logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. versionFromRedisCache : " + versionFromRedisCache
                    + "verisonFromLocalCache : " + verisonFromLocalCache);
        }

        //若版本一致尝试获取local，若local存在则返回
        if (sameVersion) {
            Map<String, LicGroupRuntime> result = getLocalCache();
            // Tokens match but nothing is held locally, for example on a node that has not read
            // yet: fill it from the shared map, or rebuild if that is empty too.
            if (null == result) {
                logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. local is blank.");

                //version一致，但本地缓存为空。
                Map<String, String> rediscache = (Map<String, String>) getRedisCache();
                if (CollectionUtils.isEmpty(rediscache)) {
                    logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. redis is blank.");
                    result = reloadRedisCache(null);
                } else {
                    result = replaceLocalCache(rediscache);
                }
            }
            return result;
        } else {

            //若版本不一致尝试获取redis，若redis中存在，则更新local并返回；
            Map<String, String> rediscache = (Map<String, String>) getRedisCache();
            if (CollectionUtils.isEmpty(rediscache)) {
                logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. redis is blank.");
                //若redis中为空，尝试获取local，若local存在则填充redis
                Map<String, LicGroupRuntime> localCache = getLocalCache();
                if (null == localCache) {
                    logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. local is blank.");
                    //若local中也为空，则刷新
                    return reloadRedisCache(null);
                }
                // The shared map is empty but local data exists: return the local data now and
                // rebuild the shared cache in the background, so this caller does not wait on the
                // lock and the database.
                logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. reloadRedisCacheTask.");
                reloadPool.submit(createReloadTask(), RequestContext.get());
                return localCache;
            }
            return replaceLocalCache(rediscache);
        }
    }

    /**
     * 重新加载redis缓存；data为空且redis版本存在时返回本地缓存。
     */
    public static Map<String, LicGroupRuntime> reloadRedisCache(String data) {
        logger.info("LicGroupRuntimeUtil.reloadRedisCache start.");
        counter.inc();
        Map<String, LicGroupRuntime> result = new HashMap<>(16);
        Map<String, String> putRedisCache = new HashMap<>(16);
        try {
            // The lock is per account, so rebuilds for one account run one at a time while other
            // accounts rebuild independently.
            String groupLockName = "reloadGroupRuntimeRedisCache" + RequestContext.get().getAccountId();
            // 创建可重入锁
            try (DLock groupLock = DLock.createReentrant(groupLockName)) {
                groupLock.lock();
                logger.debug("LicGroupRuntimeUtil.reloadRedisCache get lock." );
                // The token is read again under the lock. If another thread finished a rebuild
                // while this one waited, its token is now present and a blank-data call returns
                // the cached data instead of rebuilding again.
                String versionFromRedisCache = getRedisVersion();
                boolean isBlankData = Boolean.TRUE;
                if (!StringUtils.isBlank(data)) {
                    isBlankData = Boolean.FALSE;
                }
                logger.debug("LicGroupRuntimeUtil.reloadRedisCache versionFromRedisCache : " + versionFromRedisCache
                        + ",isBlankData: " + isBlankData);
                //若redis的version存在，但是data为空，则返回本地缓存，本地缓存为空时用redis填充
                if (!StringUtils.isBlank(versionFromRedisCache) && isBlankData) {
                    Map<String, LicGroupRuntime> localCache = getLocalCache();
                    if (null == localCache) {
                        localCache = replaceLocalCache(getRedisCache());
                    }
                    return localCache;
                }

                // This gives the group id to group number map. With no groups at all, the method
                // returns before writing any cache or clearing the breaker.
                Map<Long, String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();

                if (CollectionUtils.isEmpty(allGroupIdAndNumber)) {
                    return Collections.EMPTY_MAP;
                }
                if (isBlankData) {
                    // If the snapshot table is empty, a license download and sync fills it first.
                    // A failed sync throws, which lands in the catch below and sets the breaker.
                    DynamicObjectCollection query = QueryServiceHelper.query(snapshotTable, "data, snapshottype", null);
                    if (null == query || query.isEmpty()) {
                        syncLicenseUsers(true, new LicenseSyncLog());
                        query = QueryServiceHelper.query(snapshotTable, "data, snapshottype", null);
                    }
                    // 按snapshottype升序排序
                    query.sort((o1, o2) -> Integer.parseInt(o1.getString("snapshottype")) - Integer.parseInt(o2.getString("snapshottype")));
                    // 默认获取最新版本
                    data = query.get(query.size() - 1).getString("data");
                }
                // 解析失败时改用fastjson解析
                LicenseGeneralSnapshot generalSnapshot;
                String decrypt = AESUtil.decrypt(data);
                try {
                    generalSnapshot = SerializationUtils.fromJsonString(decrypt, LicenseGeneralSnapshot.class);
                } catch (Exception e) {
                    generalSnapshot = JSON.parseObject(decrypt, LicenseGeneralSnapshot.class);
                }
                // A null result from either parser is treated as a failure and ends in the catch
                // block.
                if (null == generalSnapshot) {
                    throw new KDException("LicGroupRuntimeUtil.reloadRedisCache：LicenseSnapshots is Empty.");
                }

                //校验快照所属租户
                String tenantId = generalSnapshot.getTenantId();
                // A snapshot with a blank tenant id is accepted; a non-blank one must equal the
                // current request's tenant.
                if (!StringUtils.equals(RequestContext.get().getTenantId(), tenantId) && !StringUtils.isBlank(tenantId)) {
                    throw new KDException("LicGroupRuntimeUtil.reloadRedisCache：LicenseSnapshots is not legal.");
                }
                List<LicenseSnapshot> licenseSnapshots = generalSnapshot.getLicenseSnapshots();

                // A snapshot with no license list still completes the rebuild, publishing a fresh
                // token with no group entries.
                if (licenseSnapshots == null) {
                    licenseSnapshots = new ArrayList<>(16);
                }

                //校验用户组参与分配范围的起止日期与数据库中的是否一致；
                DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license",
                        "productno,lic_licensedetail.group,lic_licensedetail.begindate,lic_licensedetail.enddate", new QFilter[0]);
                Map<String, Map<Long, RangeDate>> groupDateInDb = new HashMap<>(licenses.length);
                for (DynamicObject license : licenses) {
                    String productno = license.getString("productno");
                    DynamicObjectCollection licensedetails = license.getDynamicObjectCollection("lic_licensedetail");
                    Map<Long, RangeDate> groupInDb = new HashMap<>(licensedetails.size());
                    for (DynamicObject licensedetail : licensedetails) {
                        DynamicObject group = licensedetail.getDynamicObject("group");
                        if (group == null) {
                            continue;
                        }
                        Object pkValue = group.getPkValue();
                        if (pkValue == null) {
                            continue;
                        }
                        Long groupId = Long.valueOf(pkValue.toString());
                        Date begindate = licensedetail.getDate("begindate");
                        Date enddate = licensedetail.getDate("enddate");
                        if (null == begindate || null == enddate) {
                            continue;
                        }
                        // The dates are copied into new Date objects, so the ranges held here do
                        // not share instances with the loaded entities.
                        Date begin = new Date(begindate.getTime());
                        Date end = new Date(enddate.getTime());
                        RangeDate rangeDate = new RangeDate(begin, end, 0);
                        groupInDb.put(groupId, rangeDate);
                    }
                    groupDateInDb.put(productno, groupInDb);
                }
                boolean needRetry = false;
                for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {

                    boolean isstop = licenseSnapshot.isStop();
                    String productNo = licenseSnapshot.getProductno();
                    Date activedate = licenseSnapshot.getActivedate();
                    Date expdate = licenseSnapshot.getExpdate();

                    List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
                    // A license without detail rows contributes no groups.
                    if (CollectionUtils.isEmpty(detailSnapshotList)) {
                        continue;
                    }

                    for (LicenseDetailSnapshot detailSnapshot : detailSnapshotList) {
                        long groupId = detailSnapshot.getGroupId();
                        String groupNumber = allGroupIdAndNumber.get(groupId);
                        // Snapshot groups that LicenseGroupUtil does not know are dropped from
                        // both maps.
                        if (StringUtils.isBlank(groupNumber)) {
                            continue;
                        }
                        int totalcount = detailSnapshot.getTotalcount();
                        Date begindate = detailSnapshot.getBegindate();
                        Date enddate = detailSnapshot.getEnddate();

                        String groupIdStr = String.valueOf(groupId);
                        List<RangeDate> rangeDateList = new ArrayList<>(1);
                        RangeDate rangeDate = new RangeDate(begindate, enddate);
                        RangeDate rangeDateInDb = null;
                        if (groupDateInDb.get(productNo) != null && groupDateInDb.get(productNo).get(groupId) != null) {
                            rangeDateInDb = groupDateInDb.get(productNo).get(groupId);
                        }
                        // On a mismatch, the stored license range replaces the snapshot's, and the
                        // rebuild is marked for retry. Where no stored range exists, the snapshot
                        // range is used unchanged.
                        if (rangeDateInDb != null && !rangeDate.equals(rangeDateInDb)) {
                            needRetry = true;
                            logger.warn("LicGroupRuntimeUtil.reloadRedisCache：LicenseSnapshots is not legal. groupId:{},beginDateInSnap:{},endDateInSnap:{},beginDateInCache:{},endDateInCache:{},beginDateInDB:{},endDateInDB:{},",
                                    groupId, begindate, enddate, rangeDate.getBeginDate(), rangeDate.getEndDate(), rangeDateInDb.getBeginDate(), rangeDateInDb.getEndDate());
                            rangeDate = rangeDateInDb;
                        }
                        rangeDateList.add(rangeDate);
                        // Each group holds a one-element range list. If a group id appears under
                        // two products, the later product's entry overwrites the earlier one in
                        // both maps.
                        LicGroupRuntime licGroupRuntime = new LicGroupRuntime(groupId, groupNumber, totalcount, rangeDateList, activedate, expdate, isstop);
                        putRedisCache.put(groupIdStr, SerializationUtils.toJsonString(licGroupRuntime));
                        result.put(groupIdStr, licGroupRuntime);
                    }
                }

                // Example: three mismatching rebuilds in a row take the counter from 0 to 3 and
                // each schedules a retry; a fourth schedules nothing until a clean rebuild resets
                // the counter.
                if (needRetry) {
                    if (reloadAttempts.getAndIncrement() < 3) {
                        reloadPool.submit(createRetryReloadTask(), RequestContext.get());
                    }
                } else {
                    reloadAttempts.set(0);
                }

                //更新缓存
                String versionInRedis = DB.genStringId("");
                putRedisCache.put(versionKey, versionInRedis);
                // 重建缓存以使无效键被移除
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), putRedisCache);
                // The breaker is lifted only after the new entries are stored, so getters resume
                // against complete data.
                LicenseCache.clearCircuitBreaker("group");

                logger.info("LicGroupRuntimeUtil.reloadRedisCache putRedisCache end . redisResult : {}", putRedisCache);

            }
        } catch (Exception e) {
            // Every failure path ends here, including a sync failure, a parse failure and a tenant
            // mismatch. It sets the "group" breaker and records an application log, and the
            // exception is not rethrown.
            logger.error("LicGroupRuntimeUtil.reloadRedisCache get license failed.", e);
            LicenseCacheMrg.putHalfAnHourCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "group", "DATA_LOADED");
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载许可分组详情，详情请查看monitor日志，关键字：LicGroupRuntimeUtil.reloadRedisCache。", "LicGroupRuntimeUtil_0",
                    "bos-license-business", new Object[0]));
            appLogInfo.setOpName(ResManager.loadKDString("加载许可分组详情", "LicGroupRuntimeUtil_1",
                    "bos-license-business", new Object[0]));
            LogServiceHelper.addLog(appLogInfo);
        }
        return result;

    }

    /**
     * Exceptions from the download are logged and treated as a failed sync, so the caller gets a
     * KDBizException either way. The supplied log's operator is set after the attempt, whether it
     * succeeded or not.
     */
    private static void syncLicenseUsers(boolean targetVersionLog, final LicenseSyncLog log){
        UpdateLicGroupUser licGroupUser = new UpdateLicGroupUser();
        boolean isSuccess = false;
        try {
            isSuccess = licGroupUser.downloadAndUpdateLicUser(true, log, targetVersionLog);
        } catch (Exception e) {
            logger.error("更新许可异常", e);
        }
        if (null != log) {
            log.setOperator(-10000L);
        }
        if (!isSuccess) {
            logger.error("更新许可异常");
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0",
                    "bos-license-business", new Object[0]));
        }
    }

    /**
     * 同步redis和local，适用于version不一致或local没有的情况
     */
    private static Map<String, LicGroupRuntime> replaceLocalCache(Map<String, String> rediscache) {
        logger.debug("LicGroupRuntimeUtil.replaceLocalCache start. " );
        if (CollectionUtils.isEmpty(rediscache)) {
            return null;
        }
        Map<String, LicGroupRuntime> result = new HashMap<>(16);

        // This lock is separate from the rebuild lock, so copying into the local cache does not
        // wait for a rebuild to finish.
        String groupLockName = "replaceLocalCache_LicGroupRuntime" + RequestContext.get().getAccountId();

        // 创建可重入锁
        try (DLock groupLock = DLock.createReentrant(groupLockName)) {
            groupLock.lock();
            logger.debug("LicGroupRuntimeUtil.replaceLocalCache get lock. " );
            String versionFromRedisCache = getRedisVersion();
            String verisonFromLocalCache = getLocalVersion();

            Map<String, LicGroupRuntime> localCache = getLocalCache();
            // The tokens are checked again under the lock. If another thread already synced the
            // local cache to the current shared token, that result is returned without decoding
            // anything.
            if (StringUtils.equals(verisonFromLocalCache, versionFromRedisCache)
                    && !StringUtils.isBlank(versionFromRedisCache)
                    && null != localCache) {
                logger.debug("LicGroupRuntimeUtil.replaceLocalCache. versionFromRedisCache "
                        + versionFromRedisCache + " verisonFromLocalCache：" + verisonFromLocalCache);
                return localCache;
            }
            logger.debug("LicGroupRuntimeUtil.replaceLocalCache. versionFromRedisCache "
                    + versionFromRedisCache + " verisonFromLocalCache：" + verisonFromLocalCache);
            String versionInRedis = null;
            for (Map.Entry<String, String> entry : rediscache.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (versionKey.equals(key)) {
                    versionInRedis = value;
                    continue;
                }
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                // Entries are keyed by the decoded runtime's group id, not by the shared-map key,
                // so the local cache always agrees with the JSON content.
                LicGroupRuntime newRuntime = SerializationUtils.fromJsonString(value, LicGroupRuntime.class);
                result.put(String.valueOf(newRuntime.getGroupId()), newRuntime);
            }
            //填充本地缓存
            LicGroupRuntimeLocalCache.putAllLicenseGroupRunTimeInfo(result);
            // A shared map without a token gets a new one written back, so other nodes compare
            // against the same value on their next read.
            if (null == versionInRedis) {
                versionInRedis = DB.genStringId("");
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), LicGroupRuntimeUtil.versionKey, versionInRedis);
            }
            LicGroupRuntimeLocalCache.setVersion(versionInRedis);
            logger.debug("LicGroupRuntimeUtil.replaceLocalCache end. version " + versionInRedis);
        }
        return result;
    }

    /**
     * Runs a normal rebuild with no data; the returned value is null because the submitting code
     * never reads it.
     */
    private static Callable<Map<String, Object>> createReloadTask() {
        return () -> {
            reloadRedisCache(null);
            return null;
        };
    }

    /**
     * Syncs licenses first, then reloads from the newest snapshot passed in explicitly, so
     * reloadRedisCache skips its early return and rebuilds even though a token exists. A failed
     * sync is ignored and the reload uses whatever snapshot is stored.
     */
    private static Callable<Map<String, Object>> createRetryReloadTask() {
        return () -> {
            LicenseSyncLog log = new LicenseSyncLog();
            try {
                syncLicenseUsers(true, log);
            } catch (Exception e) {}

            DynamicObjectCollection query = QueryServiceHelper.query(snapshotTable, "data, snapshottype", null);
            query.sort((o1, o2) -> Integer.parseInt(o1.getString("snapshottype")) - Integer.parseInt(o2.getString("snapshottype")));
            String targetVersionSnapshot = query.get(query.size() - 1).getString("data");
            reloadRedisCache(targetVersionSnapshot);
            return null;
        };
    }

    /**
     * Reads of the shared cache go through LicenseCacheMrg under the group-runtime type. Reads of
     * the local cache go through LicGroupRuntimeLocalCache, and callers treat a null local map as
     * never filled.
     */
    private static String getRedisVersion() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType(), versionKey);
    }

    private static Map<String, String> getRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType());
    }

    private static String getLocalVersion() {
        return LicGroupRuntimeLocalCache.getVersion();
    }

    private static Map<String, LicGroupRuntime> getLocalCache() {
        return LicGroupRuntimeLocalCache.getAllLicGroupRunTimeInfo();
    }

}
