/*
 * Runs as an upgrade hook around the SQL step of an upgrade. Before the SQL runs, it rebuilds an
 * encrypted license snapshot from the license tables, stores it, and refreshes the group and
 * module runtime caches from it. After the SQL runs, it reads the synced user-to-group rows and
 * caps each group at its cached total. It then turns the users into per-group roaring bitmaps of
 * user indexes, signs them, saves them in one transaction and caches them. The before step holds a
 * per-account distributed lock while it works.
 */
package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicEnvironLocalCache;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.roaringbitmap.RoaringBitmap;

public class LicenseBitMapUpgradeService implements IUpgradeService {

    // 日志类
    private static Log log = LogFactory.getLog(LicenseBitMapUpgradeService.class);

    /**
     * Any exception, including a blank encryption result, is caught and reported through the
     * returned UpgradeResult as failure with its message, so the caller sees an error instead of a
     * thrown exception.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String dbVersion, String buildNumber, String dbRouteKey, String ofdbFilePath) {
        UpgradeResult upgradeResult = new UpgradeResult();
        String tableLicense = "t_lic_license";
        String tableDetail = "t_lic_licensedetail";
        String tableApps = "t_lic_licensegroupapps";
        // The lock name includes the current account id, so only runs for the same account wait on
        // each other; try-with-resources releases it on every exit path.
        try (DLock dlock = DLock.create("LicenseSnapShot" + "_"  + RequestContext.get().getAccountId())) {
            dlock.lock();
            StringBuilder sql4Snapshot = new StringBuilder();
            // The query left-joins license to detail to group app to module, so one license yields
            // one row per app of each detail entry, or a single row with null detail columns when
            // it has no detail.
            sql4Snapshot.append("SELECT tll.ftid,tll.fid fid,tll.ftype ftype,tll.fprodinstcode fprodinstcode,")
                    .append("tll.fproductid fproductid,tll.fproductno fproductno,tll.fsoftwarecode fsoftwarecode,")
                    .append("tll.findustry findustry,tll.fproductversion fproductversion,tll.factivedate factivedate,")
                    .append("tll.fexpdate fexpdate,tll.fsoftwarename fsoftwarename,tll.fprodid fprodid,")
                    .append("tll.fname fname,tll.fscenetype fscenetype,tlld.fentryid fentryid,tlld.fgroupid fgroupid,")
                    .append("tlld.ftotalcount ftotalcount,tlld.fassignedcount fassignedcount,tlld.fremaincount fremaincount,")
                    .append("tlld.fbegindate fbegindate,tlld.fenddate fenddate,tllga.fbizappid fbizappid,")
                    .append("tllga.fmodulebegindate,tllga.fmoduleenddate,tlm.fnumber fmodulenumber from ")
                    .append(tableLicense).append(" tll LEFT JOIN ").append(tableDetail).append(" tlld on tll.fid = tlld.fid ")
                    .append("LEFT JOIN ").append(tableApps).append(" tllga ON tllga.fentryid = tlld.fentryid ")
                    .append(" LEFT join t_lic_module tlm on tlm.fid = tllga.fmoduleid");
            // Rows are folded into a tree: license, then detail entries, then app snapshots. Two
            // maps keyed by license fid and entry id make sure each parent is built only once
            // while its child rows repeat it.
            List<LicenseSnapshot> snapshotList = DB.query(DBRoute.base, sql4Snapshot.toString(), (resultSet)-> {
                List<LicenseSnapshot> licenseSnapshotList = new ArrayList<>(4);
                Map<Long, LicenseSnapshot> cacheLicenseMap = new HashMap<>(4);
                Map<Long, LicenseDetailSnapshot> cacheDetailMap = new HashMap<>(16);
                Set<String> bizAppSet = new HashSet<>(16);

                // Seeding the set with null, "0", "" and " " makes these values count as already
                // seen, so the check below treats them like an app or module already taken.
                bizAppSet.add(null);
                bizAppSet.add("0");
                bizAppSet.add("");
                bizAppSet.add(" ");

                while (resultSet.next()) {
                    long fid = resultSet.getLong("fid");
                    LicenseSnapshot licenseSnapshot = cacheLicenseMap.get(fid);
                    if (licenseSnapshot == null) {
                        String ftype = resultSet.getString("ftype");
                        String fprodinstcode = resultSet.getString("fprodinstcode");
                        String fproductid = resultSet.getString("fproductid");
                        String fproductno = resultSet.getString("fproductno");
                        String fsoftwarecode = resultSet.getString("fsoftwarecode");
                        String findustry = resultSet.getString("findustry");
                        String fproductversion = resultSet.getString("fproductversion");
                        Date factivedate = resultSet.getDate("factivedate");
                        Date fexpdate = resultSet.getDate("fexpdate");
                        String fsoftwarename = resultSet.getString("fsoftwarename");
                        String fprodid = resultSet.getString("fprodid");
                        String fname = resultSet.getString("fname");
                        String ftid = resultSet.getString("ftid");
                        // The license snapshot is created from the first row seen for this fid;
                        // later rows with the same fid only add details and apps to it.
                        licenseSnapshot = new LicenseSnapshot(fid, ftype, fprodinstcode, fproductid, fproductno, fsoftwarecode, findustry, fproductversion, factivedate, fexpdate, fsoftwarename, fprodid, fname, ftid);
                        licenseSnapshot.setSceneType(resultSet.getString("fscenetype"));
                        cacheLicenseMap.put(fid, licenseSnapshot);
                        licenseSnapshotList.add(licenseSnapshot);
                    }

                    String entryIdStr = resultSet.getString("fentryid");
                    // A license with no detail row comes back with null join columns, so it stays
                    // in the list with an empty detail list.
                    if (StringUtils.isEmpty(entryIdStr)) {
                        continue;
                    }
                    // Parsed from the string column because a missing entry has to be told apart
                    // from zero; getLong would return 0 for null.
                    long entryId = Long.parseLong(entryIdStr);
                    LicenseDetailSnapshot detailSnapshot = cacheDetailMap.get(entryId);
                    if (detailSnapshot == null) {
                        long fgroupid = resultSet.getLong("fgroupid");
                        int ftotalcount = resultSet.getInt("ftotalcount");
                        int fassignedcount = resultSet.getInt("fassignedcount");
                        int fremaincount = resultSet.getInt("fremaincount");
                        Date fbegindate = resultSet.getDate("fbegindate");
                        Date fenddate = resultSet.getDate("fenddate");
                        detailSnapshot = new LicenseDetailSnapshot(fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate);
                        cacheDetailMap.put(entryId, detailSnapshot);
                        // A detail is attached only to the license of the row that first produced
                        // it, so each entry id appears once in the snapshot.
                        licenseSnapshot.getDetailSnapshotList().add(detailSnapshot);
                    }

                    String bizappIdStr = resultSet.getString("fbizappid");
                    String module = resultSet.getString("fmodulenumber");
                    // The set is shared across all licenses and details. A row is skipped only
                    // when both its bizapp id and its module are already in the set. Because &&
                    // stops early, the module is not added when the bizapp id is new. Example:
                    // bizapp "A" with module "m" is kept; a later row with "A" and "m" is skipped;
                    // a row with null bizapp id and new module "n" is kept and "n" is recorded.
                    if (!bizAppSet.add(bizappIdStr) && !bizAppSet.add(module)) {
                        continue;
                    }
                    Date moduleBeginDate = resultSet.getDate("fmodulebegindate");
                    // Module dates fall back to the detail entry's begin and end dates when the
                    // app row has none.
                    if (null == moduleBeginDate) {
                        moduleBeginDate = resultSet.getDate("fbegindate");
                    }
                    Date moduleEndDate = resultSet.getDate("fmoduleenddate");
                    if (null == moduleEndDate) {
                        moduleEndDate = resultSet.getDate("fenddate");
                    }
                    LicenseGroupAppSnapshot appSnapshot = new LicenseGroupAppSnapshot(bizappIdStr, module, moduleBeginDate, moduleEndDate);
                    detailSnapshot.getAppSnapshotList().add(appSnapshot);
                }
                return licenseSnapshotList;
            });

            LicenseGeneralSnapshot snapshot = new LicenseGeneralSnapshot();
            snapshot.setLicenseSnapshots(snapshotList);
            // Flags from the cached temporary-license info: isTemLic must be exactly "1" to mark a
            // temporary license, while the watermark stays on unless isShowWaterMark is exactly
            // "0".
            Map<String, String> licenseRelatedInfo = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense());
            snapshot.setTempLic("1".equals(licenseRelatedInfo.get("isTemLic")));
            snapshot.setShowWaterMark(!"0".equals(licenseRelatedInfo.get("isShowWaterMark")));
            snapshot.setSceneType((String)licenseRelatedInfo.get("sceneType"));

            // All earlier snapshots of type "2" are deleted before the new one is inserted, so
            // only one snapshot of this type stays in the table.
            DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ?", new Object[]{"2"});
            String encryptMsg = AESUtil.encrypt(SerializationUtils.toJsonString(snapshot));
            // A blank result is taken to mean the AES-256 cipher is not usable; throwing here
            // stops the run before an empty snapshot is stored.
            if (StringUtils.isBlank(encryptMsg)) {
                throw new KDException("please check jdk aes-256。");
            }
            DB.execute(DBRoute.base, "INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)", new Object[] { DB.genLongId("T_LIC_Snapshot"), encryptMsg, new java.util.Date(), "0", "2"});

            // Both reloads decrypt and parse the snapshot just stored, so the caches are filled
            // from the same data as the table row.
            reloadGroupCache(encryptMsg);
            reloadModuleCache(encryptMsg);
            // Clearing the environment cache has its own catch, so a failure there is only logged
            // as a warning and does not mark the upgrade as failed.
            try {
                String environment = LicenseCacheMrg.getLicEnvironmentalType();
                log.info("removeEnvironment start. currData:{}", LicenseCacheMrg.getCache(environment));
                LicenseCacheMrg.clearCache(environment);
                LicEnvironLocalCache.clear();
            } catch (Exception e) {
                log.warn("removeEnvironment error.", e);
            }
        } catch (Exception e) {
            log.error("LicenseBitMapUpgradeService before.", e);
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
    }

    /**
     * Failures inside the query callback propagate to the catch and mark the result failed. When
     * no group totals are cached, the callback returns early and no bitmaps are written.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String dbVersion, String buildNumber, String dbRouteKey, String ofdbFilePath) {
        final UpgradeResult result = new UpgradeResult();
        try {
            // Only rows with sync status '1' in groups of type '1' are read, ordered by fid, so
            // earlier assignments get a group's seats first.
            DB.query(DBRoute.base, "select a.fgroupid, a.fuserid from t_lic_userlicensegroup a inner join t_lic_group b on a.fgroupid = b.fid where a.fsyncstatus = '1' and b.ftype = '1' order by a.fid", resultSet -> {
                Set<Long> userIdSet = new HashSet(1024);
                Map<Long, Set<Long>> groupIdUserIdMap = new HashMap(16);

                // Each row takes one seat from the cached total of its group. Rows of groups with
                // no total, or with no seats left, are dropped. Example: total 2 and users 5, 7, 9
                // in fid order keep 5 and 7 and drop 9.
                Map<Long, Integer> groupIdTotal = LicenseCache.getGroupTotal();
                if (null == groupIdTotal || groupIdTotal.isEmpty()) {
                    return false;
                }
                while (resultSet.next()) {
                    long userId = resultSet.getLong("fuserid");
                    long groupId = resultSet.getLong("fgroupid");

                    Integer totalLicense = groupIdTotal.get(groupId);
                    if (null == totalLicense || totalLicense <= 0) {
                        continue;
                    }
                    groupIdTotal.put(groupId, totalLicense - 1);
                    userIdSet.add(userId);
                    groupIdUserIdMap.computeIfAbsent(groupId, (key) -> new HashSet<>()).add(userId);
                }

                // User ids are mapped to bitmap indexes by the engine. Users without an index are
                // left out of every group's bitmap.
                Map<Long, Integer> userIdBitmapIndexMap = LicenseUserRelEngine.getUserBitMapIndex(userIdSet);
                Map<Long, List<Integer>> groupIdBitMapIndexMap = new HashMap<>(groupIdUserIdMap.size());

                for (Map.Entry<Long, Set<Long>> groupIdUserIdEntry : groupIdUserIdMap.entrySet()) {
                    Long tmpGroupId = groupIdUserIdEntry.getKey();
                    Set<Long> tmpUserIdSet = groupIdUserIdEntry.getValue();
                    for (Long tmpUserId : tmpUserIdSet) {
                        Integer bitMapIndex = userIdBitmapIndexMap.get(tmpUserId);
                        if (null == bitMapIndex) {
                            continue;
                        }
                        groupIdBitMapIndexMap.computeIfAbsent(tmpGroupId, (key) -> new ArrayList<>()).add(userIdBitmapIndexMap.get(tmpUserId));
                    }
                }

                saveGroupBitmaps(groupIdBitMapIndexMap);
                return true;
            });
        } catch (Exception e) {
            log.error("LicenseBitMapUpgradeService after.", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Decrypts and parses the snapshot, then writes one LicGroupRuntime JSON per detail entry,
     * keyed by group id, into the group runtime cache. It uses the fastjson parser when the
     * framework parser throws.
     */
    private void reloadGroupCache(String encryptMsg) {
        LicenseGeneralSnapshot snapshot = null;
        if (StringUtils.isBlank(encryptMsg)) {
            return;
        }
        String snapshotJson = AESUtil.decrypt(encryptMsg);
        try {
            snapshot = SerializationUtils.fromJsonString(snapshotJson, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            snapshot = JSON.parseObject(snapshotJson, LicenseGeneralSnapshot.class);
        }
        if (null == snapshot) {
            return;
        }
        Map<Long, String> groupNumMap = new HashMap<>(16);
        Map<String, String> redisMap = new HashMap<>(16);
        // Group numbers are loaded for all groups. Detail entries whose group has no number are
        // left out of the cache.
        DB.query(DBRoute.base, "select fid groupId ,fnumber groupNum from t_lic_group ", (resultSet) -> {
            while (resultSet.next()) {
                groupNumMap.put(resultSet.getLong("groupId"), resultSet.getString("groupNum"));
            }
            return null;
        });
        List<LicenseSnapshot> snapshotList = snapshot.getLicenseSnapshots();
        if (snapshotList == null) {
            snapshotList = new ArrayList<>(16);
        }
        for (LicenseSnapshot licenseSnapshot : snapshotList) {
            java.util.Date activedate = licenseSnapshot.getActivedate();
            java.util.Date expdate = licenseSnapshot.getExpdate();
            List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
            if (CollectionUtils.isEmpty(detailSnapshotList)) {
                continue;
            }
            for (LicenseDetailSnapshot detailSnapshot : detailSnapshotList) {
                long groupId = detailSnapshot.getGroupId();
                String groupNum = groupNumMap.get(groupId);
                if (StringUtils.isBlank(groupNum)) {
                    continue;
                }
                int totalcount = detailSnapshot.getTotalcount();
                java.util.Date begindate = detailSnapshot.getBegindate();
                java.util.Date enddate = detailSnapshot.getEnddate();
                String groupIdStr = String.valueOf(groupId);
                List<RangeDate> dates = new ArrayList<RangeDate>(1);
                RangeDate rangeDate = new RangeDate(begindate, enddate);
                dates.add(rangeDate);
                // When several detail entries share a group id, the later one overwrites the
                // earlier, and each value holds a single date range.
                redisMap.put(groupIdStr, SerializationUtils.toJsonString(new LicGroupRuntime(groupId, groupNum, totalcount, dates, activedate, expdate)));
            }
        }
        // A fresh version id is written with the data. The cache is cleared before it is filled,
        // and the group circuit breaker is reset afterwards.
        redisMap.put("version", DB.genStringId(""));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
        LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), redisMap);
        LicenseCache.clearCircuitBreaker("group");
        log.info("LicenseBitMapUpgradeService.reloadRedisCache putRedisCache. data : {}", redisMap);
    }

    /**
     * Builds one LicModuleRuntime per module number from the snapshot's app entries, then copies
     * each under the bizapp id whose number matches. The whole map goes to the module runtime
     * cache with a new version.
     */
    private void reloadModuleCache(String encryptMsg) {
        LicenseGeneralSnapshot snapshot = null;
        if (StringUtils.isBlank(encryptMsg)) {
            return;
        }
        String snapshotJson = AESUtil.decrypt(encryptMsg);
        try {
            snapshot = SerializationUtils.fromJsonString(snapshotJson, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            snapshot = JSON.parseObject(snapshotJson, LicenseGeneralSnapshot.class);
        }
        if (null == snapshot) {
            return;
        }
        Map<String, String> redisMap = new HashMap<>(16);
        Map<String, LicModuleRuntime> licModuleRuntimeMap = new HashMap<>(16);
        List<LicenseSnapshot> snapshotList = snapshot.getLicenseSnapshots();
        if (snapshotList == null) {
            snapshotList = new ArrayList<>(16);
        }
        Map<String, String> numberComparison = new HashMap<>(16);
        for (LicenseSnapshot licenseSnapshot : snapshotList) {
            List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
            if (CollectionUtils.isEmpty(detailSnapshotList)) {
                continue;
            }
            for (LicenseDetailSnapshot detailSnapshot : detailSnapshotList) {
                List<LicenseGroupAppSnapshot> appSnapshotList = detailSnapshot.getAppSnapshotList();
                if (CollectionUtils.isEmpty(appSnapshotList)) {
                    continue;
                }
                for (LicenseGroupAppSnapshot appSnapshot : appSnapshotList) {
                    if (null == appSnapshot) {
                        continue;
                    }
                    String module = appSnapshot.getModule();
                    if (StringUtils.isBlank(module)) {
                        continue;
                    }
                    // Maps the lower-cased module number to the original one, so app numbers from
                    // metadata can be matched back to a module entry.
                    numberComparison.put(module.toLowerCase(Locale.ENGLISH), module);
                    java.util.Date moduleBeginDate = appSnapshot.getModuleBeginDate();
                    java.util.Date moduleEndDate = appSnapshot.getModuleEndDate();
                    List<RangeDate> dateArray = new ArrayList<RangeDate>(1);
                    dateArray.add(new RangeDate(moduleBeginDate, moduleEndDate));
                    LicModuleRuntime licModuleRuntime = new LicModuleRuntime(module, dateArray);
                    // When a module occurs in several apps or details, the last one read decides
                    // its date range.
                    licModuleRuntimeMap.put(module, licModuleRuntime);
                    redisMap.put(module, SerializationUtils.toJsonString(licModuleRuntime));
                }
            }
        }

        if (!numberComparison.isEmpty()) {
            // The lookup uses the app number as it is read, so only app numbers equal to a module
            // number's lower-cased form match. Matches are stored a second time under the app's id
            // with the same date ranges.
            DB.query(DBRoute.meta, "select fid appId, fnumber appNum from t_meta_bizapp;", (dbResult) -> {
                while (dbResult.next()) {
                    String bizAppId = dbResult.getString("appId");
                    LicModuleRuntime module = (LicModuleRuntime) licModuleRuntimeMap.get(numberComparison.get(dbResult.getString("appNum")));
                    if (null == module) {
                        continue;
                    }
                    module = new LicModuleRuntime(bizAppId, module.getRangeDates());
                    licModuleRuntimeMap.put(bizAppId, module);
                    redisMap.put(bizAppId, SerializationUtils.toJsonString(module));
                }
                return null;
            });
        }

        redisMap.put("version", DB.genStringId(""));
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicModuelRuntimeType());
        LicenseCacheMrg.putCache(LicenseCacheMrg.getLicModuelRuntimeType(), redisMap);
        // Only the "module" entry of the circuit-breaker cache is cleared after the new data is in
        // place.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "module");
        log.info("LicModuleRuntimeUtil.reloadRedisCache putRedisCache end . data : {}", redisMap);
    }

    /**
     * Replaces every stored group bitmap with the given groups in one transaction, then caches the
     * bitmaps rebuilt from the saved bytes. An empty map returns at once, leaving the table and
     * cache untouched.
     */
    private void saveGroupBitmaps(Map<Long, List<Integer>> groupIdBitMapIndexMap) {
        if (CollectionUtils.isEmpty(groupIdBitMapIndexMap)) {
            return;
        }
        List<Map<String, Object>> bitmapRecordList = buildBitmapRecords(groupIdBitMapIndexMap);
        // One timestamp is shared by all inserted rows of this run.
        java.util.Date updateTime = TimeServiceHelper.now();
        List<Object[]> listParam = new ArrayList<>(bitmapRecordList.size());
        bitmapRecordList.forEach(item -> {
            listParam.add(new Object[]{DB.genGlobalLongId(), item.get("groupId"), item.get("byte"), item.get("sign"), updateTime});
        });

        try (TXHandle handle = TX.required("save_or_update_lic_rel_bit_tx")) {
            try {
                //清理表中历史数据
                DB.execute(DBRoute.base, "delete from T_LIC_GroupBitMap;");
                DB.executeBatch(DBRoute.base
                        , "insert into T_LIC_GroupBitMap (fid, fgroupid, fbitmap, fsign, fcreatetime) values (?, ?, ?, ?, ?);"
                        , listParam);
            } catch (Exception e) {
                handle.markRollback();
                log.error("存储位图信息异常", e);
                throw e;
            }
            Map<Long, RoaringBitmap> groupIdBitMapMap = new HashMap<>(16);
            for (Map<String, Object> item : bitmapRecordList) {
                byte[] bitmapByteArr = (byte[]) item.get("byte");
                Long groupId = (Long) item.get("groupId");
                // The cached bitmaps are rebuilt from the same bytes that were stored, using the
                // account id and group id, rather than reusing the bitmaps built earlier.
                groupIdBitMapMap.put(groupId, LicenseUserRelEngine.desRoaringBitmapByteArr(bitmapByteArr, RequestContext.get().getAccountId(), groupId));
            }

            putBitmapCache(groupIdBitMapMap, LicenseCacheMrg.getType4UserGroupBitMap());
        }
    }

    /**
     * Each group's index list becomes a run-optimized RoaringBitmap serialized by the engine. A
     * parallel string of its sorted indexes is what gets signed, and every record must receive a
     * non-blank signature.
     */
    private List<Map<String, Object>> buildBitmapRecords(Map<Long, List<Integer>> groupIdBitMapIndexMap) {
        Map<String, String> groupIdBitMapIndexStrMap = new HashMap<String, String>(groupIdBitMapIndexMap.size());
        List<Map<String, Object>> bitmapRecordList = new ArrayList<>(groupIdBitMapIndexMap.size());
        for (Map.Entry<Long, List<Integer>> groupIdBitMapIndexEntry : groupIdBitMapIndexMap.entrySet()) {
            Long tmpGroupId = groupIdBitMapIndexEntry.getKey();
            List<Integer> bitMapIndexList = groupIdBitMapIndexEntry.getValue();
            // Duplicate indexes collapse because a bitmap holds each value once.
            RoaringBitmap tmpRb = RoaringBitmap.bitmapOf(bitMapIndexList.stream().mapToInt((x) -> x).toArray());
            tmpRb.runOptimize();
            byte[] byteArr = LicenseUserRelEngine.serRoaringBitmap(tmpRb);
            Map<String, Object> bitmapRecord = new HashMap(16);
            bitmapRecord.put("groupId", groupIdBitMapIndexEntry.getKey());
            bitmapRecord.put("byte", byteArr);
            bitmapRecordList.add(bitmapRecord);
            // Indexes are joined in ascending order with no separator. For example, {3, 12}
            // becomes "312".
            String bitMapStr = Arrays.stream(tmpRb.toArray()).mapToObj(String::valueOf).collect(Collectors.joining(""));
            groupIdBitMapIndexStrMap.put(String.valueOf(tmpGroupId), bitMapStr);
        }

        // region 簽名計算
        JSONObject signObj = generateSignatureJson(groupIdBitMapIndexStrMap);
        // endregion

        for (Map<String, Object> item : bitmapRecordList) {
            // Signatures come back keyed by the group id as a string. A group missing from the
            // response fails the whole build.
            String sign = signObj.getString(String.valueOf(item.get("groupId")));
            if (StringUtils.isBlank(sign)) {
                throw new KDBizException("generateSignature sign is Blank. ");
            }
            item.put("sign", sign);
        }

        return bitmapRecordList;
    }

    /**
     * Signs the per-group index strings with the encryption scheme numbered LICENCE-SIGNATURE. It
     * returns the "data" object when the response reports success, and throws when the scheme is
     * missing, the response is null, the data is null or success is false.
     */
    private JSONObject generateSignatureJson(Map<String, String> groupIdBitMapIndexStrMap) {
        JSONObject signJson = null;
        try (DataSet licenseScheme = DB.queryDataSet("queryLicenseScheme",
                DBRoute.base,
                "select fid from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE' ")) {
            // Only the first scheme row is used. With no row, signJson stays null and the null
            // check below throws.
            if (null != licenseScheme && !licenseScheme.isEmpty()) {
                Row row = licenseScheme.next();
                signJson = PermissionServiceHelper.generateSignature(groupIdBitMapIndexStrMap, row.getLong("fid"));
            }
        }

        if (null == signJson) {
            throw new KDBizException("PermissionServiceHelper.generateSignature get signJson is null.");
        }

        String tenantId = RequestContext.get().getAccountId();
        if (signJson.getBooleanValue("success")) {
            JSONObject dataObj = signJson.getJSONObject("data");
            if (Objects.nonNull(dataObj)) {
                return dataObj;
            } else {
                throw new KDException("PermissionServiceHelper.generateSignature get data is null.");
            }
        } else {
            // On failure, the service's description becomes the exception message and is logged
            // with the tenant id before it is thrown.
            String description = signJson.getString("description");
            KDBizException ex = new KDBizException(description);
            log.error(String.format("数据中心【%s】许可加签失败...", tenantId), ex);
            throw ex;
        }
    }

    /**
     * Serializes each bitmap and stores it as a string keyed by group id. ISO-8859-1 maps every
     * byte to one char, so the bytes survive the round trip unchanged.
     */
    private static void putBitmapCache(Map<Long, RoaringBitmap> groupIdUserIdBitMapMap, String subTableType) {
        Map<String, String> groupIdUserIdBitMapByteMap = new HashMap<>(groupIdUserIdBitMapMap.size());
        for (Map.Entry<Long, RoaringBitmap> item : groupIdUserIdBitMapMap.entrySet()) {
            byte[] byteArr = LicenseUserRelEngine.serRoaringBitmap(item.getValue());
            groupIdUserIdBitMapByteMap.put(String.valueOf(item.getKey()), new String(byteArr, StandardCharsets.ISO_8859_1));
        }

        // The version key here is "VERSION" in upper case, unlike the "version" key used by the
        // runtime caches.
        groupIdUserIdBitMapByteMap.put("VERSION", DB.genStringId(""));
        LicenseCacheMrg.putCache(subTableType, groupIdUserIdBitMapByteMap);
    }
}
