/*
 * Keeps, for each licence group, a RoaringBitmap of user bitmap indexes that records which users
 * hold that licence. Each bitmap is stored as a signed row in T_LIC_GroupBitMap and cached as a
 * field of a distributed hash, with a node-local copy besides. Reads try the cache first. Groups
 * missing from it are loaded from the database under a per-account distributed lock, checked
 * against fresh signatures and licence totals, and written back with a new VERSION so other nodes
 * drop stale local copies. Writes change a bitmap, sign it, store it in a transaction, evict its
 * cache fields and rebuild them; user index assignment comes last.
 */
package kd.bos.license.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.User;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.pojo.LicUserRelBitDTO;
import kd.bos.license.service.cache.LicenseBitMapLocalCache;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.UserUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

import org.roaringbitmap.RoaringBitmap;

/**
 * 类描述：这是一个License的引擎类
 */
public class LicenseUserRelEngine {
    private static final Log LOG = LogFactory.getLog(LicenseUserRelEngine.class);
    /**
     * Resource project id passed to every ResManager.loadKDString call below, so all localized
     * messages of this class are looked up under one project.
     */
    private static final String APP_ID = "bos-license-business";

    /**
     * Entity queried for licence snapshots, with fields data and snapshottype, when signature
     * verification fails and a snapshot restore has to run before reloading.
     */
    private static final String SNAPSHOT_ENTITY = "lic_snapshot";
    /**
     * Keys read from signature-service replies: success marks the call, data holds a JSON object
     * mapping group id strings to signatures, and description carries the failure text. status and
     * message are read from the reply of the cross-account rebuild call.
     */
    private static final String DATA_KEY = "data";
    private static final String SUCCESS_KEY = "success";
    private static final String STATUS_KEY = "status";
    private static final String DESCRIPTION_KEY = "description";
    private static final String MESSAGE_KEY = "message";
    /** 签名加密 */
    private static final String SIGNATURE_SCHEME = "LICENCE-SIGNATURE";

    /** 组别ID列名 */
    private static final String GROUP_ID_COLUMN = "fgroupid";
    /** 版本键 */
    private static final String VERSION_KEY = "VERSION";
    /** 过期天数 */
    private static final int EXPIRE_DAYS = 365;

    /** 插入位图数据 */
    private static final String INSERT_BITMAP_SQL = "insert into T_LIC_GroupBitMap (fid, fgroupid, fbitmap, fsign, fcreatetime) values (?, ?, ?, ?, ?);";
    /** 删除位图数据 */
    private static final String DELETE_BITMAP_SQL = "delete from T_LIC_GroupBitMap;";
    /** 更新位图数据 */
    private static final String UPDATE_BITMAP_SQL = "update T_LIC_GroupBitMap set fbitmap = ?, fsign = ?, fcreatetime = ? where fgroupid = ?;";

    /** bitMap多数据中心缓存实例 */
    private static final DistributeSessionlessCache bitMapCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("LIC_USER_BIT_CACHE", new DistributeCacheHAPolicy());
    /** 重建bitmap线程池 */
    private static final ThreadPool rebuildThreadPool = ThreadPools
            .newFixedThreadPool("LicenseUserRelEngine_POOL", 5);

    /** Kryo Pool */
    private static final Pool<Kryo> kryoPool = new Pool<Kryo>(true, false, 20) {
        // Each pooled Kryo is configured once here and then reused. The pool is thread-safe, uses
        // no soft references and keeps at most 20 idle instances. serRoaringBitmap and
        // desRoaringBitmapByteArr take an instance from it and always return it in a finally
        // block.
        @Override
        protected Kryo create() {
            Kryo kryo = new Kryo();
            // RoaringBitmap is registered but registration stays optional. Reference tracking is
            // off, so every object is written in full rather than as a back-reference.
            kryo.register(RoaringBitmap.class);
            kryo.setReferences(false);
            kryo.setRegistrationRequired(false);
            return kryo;
        }
    };

    /**
     * 获取各组别已分配的用户数
     *
     * @param groupIds 授权组ID
     * @return 授权组已占用的用户数
     */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(final List<Long> groupIds) {
        // Counts assigned users per group as the number of indexes in the group's bitmap; for
        // example, bitmap {3, 7, 9} gives 3. When amount control ignores time, only the current
        // account's bitmaps are used. Otherwise the bitmaps of every account of the tenant are
        // OR-merged first, so an index that appears in two accounts is counted once. An empty list
        // returns an immutable empty map.
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }

        final Map<Long, Integer> licGroupParamMap = new HashMap<>(groupIds.size());
        final Map<Long, RoaringBitmap> licRelBitMap = LicenseCache.isCtrlAmountIgnoreTime()
                ? getLicRelBitFromCurrAccount(groupIds) : getLicRelBitFromAllAccounts(groupIds);
        for (Entry<Long, RoaringBitmap> entry : licRelBitMap.entrySet()) {
            licGroupParamMap.put(entry.getKey(), entry.getValue().toArray().length);
        }
        return licGroupParamMap;
    }

    /**
     * 获取用户所在的授权组ID
     *
     * @param groupIds 授权组ID
     * @param userIndexes 用户索引
     * @return 包含该用户的授权组ID
     */
    public static List<Long> getUserLicFromCurrAccount(final List<Long> groupIds, final int userIndexes) {
        // Returns the ids of the given groups whose current-account bitmap contains the user
        // index. For example, index 7 with bitmaps A {3, 7} and B {1} yields [A]. Only the current
        // account is consulted, whatever the time-control setting.
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyList();
        }

        final Map<Long, RoaringBitmap> licRelBitMap = getLicRelBitFromCurrAccount(groupIds);
        if (CollectionUtils.isEmpty(licRelBitMap)) {
            return Collections.emptyList();
        }

        final List<Long> licIds = new ArrayList<>(groupIds.size());
        final Set<Entry<Long, RoaringBitmap>> licRelBitMapEntry = licRelBitMap.entrySet();
        for (Entry<Long, RoaringBitmap> entry : licRelBitMapEntry) {
            final RoaringBitmap bit = entry.getValue();
            if (bit.contains(userIndexes)) {
                licIds.add(entry.getKey());
            }
        }
        return licIds;
    }

    /**
     * 根据分组获取所有的用户
     *
     * @param groupIds 用户组
     * @return 分组对应用户
     */
    public static Map<Long, List<Integer>> getLicAllocateUserByGroupIds(final List<Long> groupIds) {
        // Chooses its source the same way as getLicAllocateNumberByGroupIds, but expands each
        // bitmap into its ascending user indexes instead of counting them; for example, {9, 2, 5}
        // becomes [2, 5, 9].
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }

        final Map<Long, RoaringBitmap> licRelBitMap = LicenseCache.isCtrlAmountIgnoreTime()
                ? getLicRelBitFromCurrAccount(groupIds) : getLicRelBitFromAllAccounts(groupIds);
        final Map<Long, List<Integer>> allocateUserByGroupMap = new HashMap<>(groupIds.size());
        for (Entry<Long, RoaringBitmap> entry : licRelBitMap.entrySet()) {
            final List<Integer> userBitMap = Arrays.stream(entry.getValue().toArray())
                    .boxed().collect(Collectors.toList());
            allocateUserByGroupMap.put(entry.getKey(), userBitMap);
        }
        return allocateUserByGroupMap;
    }

    /**
     * 获取所有数据中心授权组位图数据并按授权组合并
     *
     * @param groupIds 授权组ID集合
     * @return 合并后的位图集合
     */
    private static Map<Long, RoaringBitmap> getLicRelBitFromAllAccounts(final List<Long> groupIds) {
        // Builds a list per group: first the current account's bitmap, then one bitmap from each
        // other account. Each list is then folded with OR; for example, current {1, 2} and another
        // account {2, 5} give {1, 2, 5}. The OR modifies the first bitmap of each list in place,
        // so the returned object is the same instance that came from the current-account lookup.
        final Map<Long, List<RoaringBitmap>> licAccountBits = new HashMap<>(groupIds.size());
        Map<Long, RoaringBitmap> currAccountBitMap = getLicRelBitFromCurrAccount(groupIds);
        currAccountBitMap.forEach((groupId, bit) -> licAccountBits
                .computeIfAbsent(groupId, k -> new ArrayList<>(16)).add(bit));

        RequestContext rc = RequestContext.get();
        final String tenantId = rc.getTenantId();
        final String accountId = rc.getAccountId();
        List<Account> allAccounts = AccountUtils.getAllAccounts(tenantId);
        // Accounts with a blank id are skipped. The current account is skipped too, because its
        // bitmaps were added above. Every other account is read through its own cache key and its
        // own database.
        for (Account account : allAccounts) {
            String oAccountId = account.getAccountId();
            if (StringUtils.isBlank(oAccountId)) {
                continue;
            }
            if (oAccountId.equals(accountId)) {
                continue;
            }
            Map<Long, RoaringBitmap> otherAccountBitMap = getLicRelBitFromAccount(groupIds, tenantId, account);
            otherAccountBitMap.forEach((groupId, bit) -> licAccountBits
                    .computeIfAbsent(groupId, k -> new ArrayList<>(16)).add(bit));
        }

        final Map<Long, RoaringBitmap> licBitMap = new HashMap<>(groupIds.size());
        // Every list holds at least one bitmap, because computeIfAbsent only creates a list at the
        // moment a bitmap is added to it. runOptimize after each OR keeps the union's containers
        // compact as it grows.
        for (Entry<Long, List<RoaringBitmap>> entry : licAccountBits.entrySet()) {
            List<RoaringBitmap> bits = entry.getValue();
            RoaringBitmap bit = bits.get(0);
            for (int i = 1; i < bits.size(); i++) {
                bit.or(bits.get(i));
                bit.runOptimize();
            }
            licBitMap.put(entry.getKey(), bit);
        }
        return licBitMap;
    }

    /**
     * 获取指定数据中心授权组位图数据.
     * 1.1 获取redis中缓存数据.
     * 1.2 校验缓存中是否存在缓存数据缺失.
     * 1.3 若缓存数据不缺失,直接返回redis中数据.
     *
     * 1.4 若缓存数据缺失,进行重建处理.
     * 1.5 根据account在对应的数据中心获取数据.
     * 1.6 将获取的数据写入redis并与缓存数据合并返回.
     */
    private static Map<Long, RoaringBitmap> getLicRelBitFromAccount(final Collection<Long> groupIds, final String tenantId, Account account) {
        // Serves another account from that account's cache key and loads from its database only
        // the groups the cache lacks. The load runs under that account's lic_modify lock, the key
        // rebuildCurrAccountLicRelBit also uses, so two rebuilds of one account never overlap.
        // Groups that have no row even in the database are cached as empty bitmaps, so later calls
        // find them in the cache instead of querying again.
        String type4GroupBitMap = LicenseCacheMrg.getType4UserGroupBitMap(account.getAccountId());
        Map<Long, RoaringBitmap> bitMapsFromRedis = loadBitMapsFromRedis(groupIds, type4GroupBitMap
                , account.getAccountId());
        final Set<Long> noBitMapGroupIds = new HashSet<>(groupIds);
        noBitMapGroupIds.removeAll(bitMapsFromRedis.keySet());
        if (noBitMapGroupIds.isEmpty()) {
            return bitMapsFromRedis;
        }
        DLock lock = DLock.createReentrant(modifyLockKey(account.getAccountId()));
        lock.lock();
        try {
            Map<Long, RoaringBitmap> noBitMap = loadBitMapsWithRestore(noBitMapGroupIds, tenantId, account);
            Map<Long, RoaringBitmap> result = mergeMissingBitMaps(type4GroupBitMap, noBitMapGroupIds, noBitMap);
            bitMapsFromRedis.putAll(result);
            return bitMapsFromRedis;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 合并缺失的授权数据
     * 1.1 将已获取的授权组位图写入redis
     * 1.2 仍缺失的授权组以空位图写入redis中
     */
    private static Map<Long, RoaringBitmap> mergeMissingBitMaps(String key, Set<Long> groupIds,
                                                                Map<Long, RoaringBitmap> sourceBitMaps) {
        // groupIds is the caller's set of missing ids and is changed in place: loaded ids are
        // removed from it, leaving only the groups without a database row. Each saveBitMapsToRedis
        // call also writes a fresh VERSION into the key, so when both branches run the version
        // changes twice.
        Map<Long, RoaringBitmap> result = new HashMap<>(groupIds.size());
        if (!sourceBitMaps.isEmpty()) {
            result.putAll(sourceBitMaps);
            saveBitMapsToRedis(sourceBitMaps, key);
        }
        groupIds.removeAll(sourceBitMaps.keySet());
        if (!groupIds.isEmpty()) {
            Map<Long, RoaringBitmap> emptyBitMaps = new HashMap<>(groupIds.size());
            groupIds.forEach(groupId -> {
                RoaringBitmap roaringBitmap = new RoaringBitmap();
                roaringBitmap.runOptimize();
                emptyBitMaps.put(groupId, roaringBitmap);
            });
            result.putAll(emptyBitMaps);
            saveBitMapsToRedis(emptyBitMaps, key);
        }
        return result;
    }

    /**
     * 从数据中心加载并验签位图数据,验签失败时恢复快照后重新加载
     */
    private static Map<Long, RoaringBitmap> loadBitMapsWithRestore(Collection<Long> groupIds, String tenantId,
                                                                   Account account) {
        // Rows come over the target account's own database connection. The tenant id and that
        // account's id are passed through to the signature service when the rows are verified.
        List<LicUserRelBitDTO> bitMaps = queryGroupBitMapRows(groupIds, account);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap where ");
        sqlBuilder.appendIn("fgroupid", groupIds.toArray());
        Map<Long, RoaringBitmap> result = null;
        boolean isError = false;
        // Any deserialization or verification failure is logged. If the update-by-bitmap flag is
        // already set, the exception propagates at once; that flag is set after the restore below.
        // Otherwise the snapshot recovery that follows runs.
        try {
            result = deserializeBitMaps(bitMaps, tenantId, account.getAccountId());
        } catch (Exception e) {
            LOG.error("存在分组校验异常", e);
            isError = true;
            if (LicenseCache.isUpdateLicByBitMap()) {
                throw e;
            }
        }
        // Recovery: if no snapshot rows exist, licence users are downloaded with a forced update,
        // which throws if it did not run, and the snapshots are queried again. The loop keeps the
        // data of the row with the highest numeric snapshottype. A global lic_snapshot_restore
        // lock guards restoreSysSnapAllaccount, which runs only while the flag is unset and then
        // sets it, so concurrent failures restore only once.
        if (isError) {
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            String snapData = null;
            DynamicObjectCollection query = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
            if (CollectionUtils.isEmpty(query)) {
                boolean forceUpdate = true;
                downloadLicUsers(forceUpdate, licenseSyncLog);
                query = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
            }
            int snapType = Integer.MIN_VALUE;
            for (DynamicObject dynamicObject : query) {
                int type = Integer.parseInt(dynamicObject.getString("snapshottype"));
                if (type > snapType) {
                    snapType = type;
                    snapData = dynamicObject.getString("data");
                }
            }
            DLock lockRestore = DLock.createReentrant("lic_snapshot_restore");
            try {
                lockRestore.lock();
                if (!LicenseCache.isUpdateLicByBitMap()) {
                    LicenseSnapshotEngine.restoreSysSnapAllaccount();
                    bitMapCache.put(LicenseCacheMrg.getUpdateLicByBitMapType(), "DATA_LOADED");
                }
            } finally {
                if (null != lockRestore) {
                    lockRestore.close();
                }
            }
            // The rows are read again after the restore and verified a second time; a second
            // failure propagates to the caller with no further recovery.
            bitMaps = queryGroupBitMapRows(groupIds, account);
            result = deserializeBitMaps(bitMaps, tenantId, account.getAccountId());
        }

        return result;
    }

    /** 跨数据中心查询位图数据. */
    private static List<LicUserRelBitDTO> queryGroupBitMapRows(Collection<Long> groupIds, Account account) {
        // Opens a direct JDBC connection to the account's database from its tenant DB properties
        // and reads every row whose id is in the joined list; for example, ids 11 and 12 give
        // "fgroupid in (11,12)". Any SQLException becomes a KDBizException, and the result set,
        // statement and connection are always released in finally.
        Connection connection = null;
        PreparedStatement pstm = null;
        ResultSet resultSet = null;
        List<LicUserRelBitDTO> crossBitMaps = new ArrayList<>(10);
        try {
            Properties prop = AccountUtils.getTenantDBInfo(account);
            connection = MCDBUtil.getConnection(account, prop);
            List<String> collect = groupIds.stream().map(String::valueOf).collect(Collectors.toList());
            StringBuilder sql = new StringBuilder();
            sql.append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap where fgroupid in (");
            sql.append(String.join(",", collect)).append(") ");
            pstm = connection.prepareStatement(sql.toString());
            resultSet = pstm.executeQuery();
            crossBitMaps.addAll(readBitMapRows(resultSet));
        } catch (SQLException e) {
            LOG.error("跨数据中心查询数据发生异常", e);
            throw new KDBizException("deserialization bit data fail.");
        } finally {
            SQLUtils.cleanup(resultSet, pstm, connection);
        }
        return crossBitMaps;
    }

    /**
     * Turns each row into a LicUserRelBitDTO holding the group id, the raw Kryo bytes and the
     * stored signature. The bitmap itself is filled in later by deserialization.
     */
    private static List<LicUserRelBitDTO> readBitMapRows(ResultSet resultset) throws SQLException {
        List<LicUserRelBitDTO> crossBitMaps = new ArrayList<>(10);
        while (resultset.next()) {
            final Long group = resultset.getLong("fgroupid");
            final byte[] bytes = resultset.getBytes("fbitmap");
            LicUserRelBitDTO dto = new LicUserRelBitDTO(group, bytes, resultset.getString("fsign"));
            crossBitMaps.add(dto);
        }
        return crossBitMaps;
    }

    /**
     * Deserializes every row, stores the bitmap on its DTO and builds the text that gets signed:
     * the ascending indexes concatenated with no separator, so {12, 3, 1} becomes "1312". An empty
     * row list returns an empty map without calling the signature service.
     */
    private static Map<Long, RoaringBitmap> deserializeBitMaps(List<LicUserRelBitDTO> dalBits,
                                                               String tenantId, String accountId) {
        if (dalBits.isEmpty()) {
            return (new HashMap<>(0));
        }
        Map<String, String> bitMap = new HashMap<>(16);
        for (LicUserRelBitDTO dto : dalBits) {
            Long groupId = dto.getGroupId();
            RoaringBitmap bit = desRoaringBitmapByteArr(dto.getBytes(), accountId, groupId);
            dto.setBit(bit);
            String bitStr = Arrays.stream(bit.toArray()).mapToObj(String::valueOf).collect(Collectors.joining(""));
            bitMap.put(String.valueOf(groupId), bitStr);
        }
        // 验签并获取数据
        Map<Long, RoaringBitmap> result = verifyBitMapSigns(dalBits, bitMap, tenantId, accountId);

        // 校验分组数据
        for (Entry<Long, RoaringBitmap> entry : result.entrySet()) {
            // Once the signatures match, no group's bitmap may exceed its licence total from
            // LicenseServiceHelper. For example, a total of 50 with 51 indexes fails the whole
            // call, even when every other group is within its total.
            Long groupId = entry.getKey();
            int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
            int assignNumber = entry.getValue().toArray().length;
            if (totalNumber < assignNumber) {
                KDBizException licRebuildError = new KDBizException(
                        ResManager.loadKDString("重建许可缓存失败，有用户许可分组超过最大许可数量。", "LicenseUserRelEngine_9",
                                APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时位图中的许可用户超过了许可总数。", accountId, groupId), licRebuildError);
                throw licRebuildError;
            }
        }
        return result;
    }

    /**
     * 校验位图签名,签名缺失或前后不一致时抛出异常.
     */
    private static Map<Long, RoaringBitmap> verifyBitMapSigns(List<LicUserRelBitDTO> dbBitMaps, Map<String, String> bitMap
            , String tenantId, String accountId) {
        // Signs all groups in one service call, then compares each row's returned signature with
        // its stored fsign. A blank returned signature or any mismatch throws, so the method
        // returns either every row's bitmap or nothing.
        Map<Long, RoaringBitmap> result = new HashMap<>(16);
        JSONObject responseObj = signBitMapData(bitMap, tenantId, accountId);
        JSONObject data = responseObj.getJSONObject(DATA_KEY);
        for (LicUserRelBitDTO dalBit : dbBitMaps) {
            String sign = data.getString(String.valueOf(dalBit.getGroupId()));
            if (StringUtils.isBlank(sign)) {
                KDBizException signException = new KDBizException(
                        ResManager.loadKDString("重建许可分组缓存时无法获取签名信息。", "LicenseUserRelEngine_3",
                                APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时无法获取签名信息。", accountId, dalBit.getGroupId()),
                        signException);
                throw signException;
            }
            if (!sign.equals(dalBit.getSign())) {
                KDBizException signException = new KDBizException(
                        ResManager.loadKDString("有许可信息签名前后不一致，验签失败。", "LicenseUserRelEngine_4", APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】许可信息签名前后不一致，验签失败。", accountId, dalBit.getGroupId()),
                        signException);
                throw signException;
            }
            result.put(dalBit.getGroupId(), dalBit.getBit());
        }
        return result;
    }

    /**
     * 调用其他数据中心的重建缓存接口.
     */
    private static void callRebuildApi(Collection<Long> noLicBitMapIds, String apiDomain,
                                       String accountId, String accessToken) {
        // Asks another account to rebuild its cache for the given groups by posting
        // {"groupIds":[...]} to the rebuild path under apiDomain, with the access token sent as a
        // header. Transport errors, a blank reply and a reply whose status is not true all raise
        // KDBizException. In the last case the exception carries the reply's message.
        String url = String.format("%skapi/v2/base/license/rebuild?accountId=%s", apiDomain, accountId);
        Map<String, Object> paramHeader = new HashMap<>(1);
        paramHeader.put("groupIds", noLicBitMapIds);

        String data;
        try {
            Map<String, String> headers = new HashMap<>(4);
            headers.put("Content-type", "application/json");
            headers.put("charset", "utf-8");
            headers.put("access_token", accessToken);
            data = HttpClientUtils.postjson(url, headers, JSON.toJSONString(paramHeader), 10000, 10000);
        } catch (Exception e) {
            LOG.error(String.format("重建许可缓存失败，数据中心为【%s】，接口地址为【%s】，参数为【%s】.", accountId, url,
                    JSON.toJSONString(paramHeader)), e);
            throw new KDBizException(ResManager.loadKDString("重建许可缓存失败，请联系管理员。", "LicenseUserRelEngine_10",
                    APP_ID));
        }

        if (StringUtils.isBlank(data)) {
            KDBizException licRebuildError = new KDBizException(
                    ResManager.loadKDString("重建许可缓存接口异常，请联系管理员。", "LicenseUserRelEngine_11", APP_ID));
            LOG.error(String.format("重建许可缓存失败，跨数据中心重建缓存接口返回值为空，数据中心为【%s】，接口地址为【%s】，参数为【%s】.", accountId, url,
                    JSON.toJSONString(paramHeader)), licRebuildError);
            throw licRebuildError;
        }
        JSONObject jSONObject = JSON.parseObject(data);
        boolean isSuccess = jSONObject.getBooleanValue(STATUS_KEY);
        if (!isSuccess) {
            throw new KDBizException(jSONObject.getString(MESSAGE_KEY));
        }
    }

    /** 移除缓存. */
    public static void removeCache(String key, String type) {
        // Writes a new VERSION before removing the field. Every node whose local cache still
        // carries the old version then sees a mismatch in getCurrLicRelBitByVersionMode and
        // reloads. The new version expires after EXPIRE_DAYS days.
        bitMapCache.put(type, VERSION_KEY, DB.genStringId(""), EXPIRE_DAYS, TimeUnit.DAYS);
        bitMapCache.remove(type, key);
    }

    /**
     * 获取当前授权组ID对应的用户集合
     *
     * @param groupId 授权组ID
     * @param account 数据中心对象
     * @return 分组签名与用户索引
     */
    public static Map<String, List<Integer>> getGroupIndexes(final Long groupId, final Account account) {
        // Returns a one-entry map from the group's stored signature to its ascending user indexes
        // in the given account. The bitmap comes through the cache path of
        // getLicRelBitFromAccount, while the signature is read straight from that account's table.
        // When the table has no row for the group, the class name becomes the key, and the list is
        // whatever the cache path produced, normally empty.
        Map<String, List<Integer>> groupIndexes = new HashMap<>(1);
        // 用户集合
        RequestContext requestContext = RequestContext.get();
        String tenantId = requestContext.getTenantId();
        RoaringBitmap roaringBitmap = getLicRelBitFromAccount(Collections.singleton(groupId), tenantId, account)
                .get(groupId);
        final List<Integer> indexList;
        if (null == roaringBitmap) {
            indexList = Collections.emptyList();
        } else {
            indexList = Arrays.stream(roaringBitmap.toArray()).boxed().collect(Collectors.toList());
        }

        // 分组签名
        final Map<Long, String> groupSign = querySignsByGroup(Collections.singleton(groupId), account);
        if (groupSign.isEmpty()) {
            groupIndexes.put(LicenseUserRelEngine.class.getName(), indexList);
        } else {
            groupIndexes.put(groupSign.get(groupId), indexList);
        }
        return groupIndexes;
    }

    private static Map<Long, String> querySignsByGroup(final Collection<Long> groupId, final Account account) {
        // Reads fgroupid and fsign for the ids from the account's own database over a direct
        // connection. SQL failures become KDBizException, and resources are released in finally.
        Connection connection = null;
        PreparedStatement pstm = null;
        ResultSet resultSet = null;
        final Map<Long, String> groupIndexes = new HashMap<>(10);
        try {
            Properties prop = AccountUtils.getTenantDBInfo(account);
            connection = MCDBUtil.getConnection(account, prop);
            List<String> collect = groupId.stream().map(String::valueOf).collect(Collectors.toList());
            StringBuilder sql = new StringBuilder();
            sql.append("select fgroupid,fsign from T_LIC_GroupBitMap where fgroupid in (");
            sql.append(String.join(",", collect)).append(") ");
            pstm = connection.prepareStatement(sql.toString());
            resultSet = pstm.executeQuery();
            while (resultSet.next()) {
                groupIndexes.put(resultSet.getLong(GROUP_ID_COLUMN), resultSet.getString("fsign"));
            }
        } catch (SQLException e) {
            LOG.error("跨数据中心查询数据发生异常", e);
            throw new KDBizException("select license sign fail.");
        } finally {
            SQLUtils.cleanup(resultSet, pstm, connection);
        }
        return groupIndexes;
    }

    /** 重建本地缓存并初始化 */
    private static void rebuildLocalCacheSafely(Collection<Long> groupIds, List<String> groupIdStrs) {
        // Fills the node-local cache from the current account's database only when that cache is
        // empty. The per-account lock lets one builder run at a time, and the emptiness check
        // inside it makes threads that waited return without loading again. Rows are deserialized
        // without signature checks, requested groups with no row get empty bitmaps, and the map is
        // stored keyed by group id string.
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }
        List<Long> cacheMissingIds = new ArrayList<>(groupIds);
        final String dcId = RequestContext.get().getAccountId();
        DLock buildLocalModifyLock = DLock.createReentrant(String.format("lic_rebuild_Local%s", dcId));
        try {
            buildLocalModifyLock.lock();
            if (!CollectionUtils.isEmpty(LicenseBitMapLocalCache.getAllBitMap())) {
                return;
            }

            Map<Long, RoaringBitmap> completeBitMap = new HashMap<>(cacheMissingIds.size());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap;");

            // Reads every row of the table, not only the requested groups, so one build covers all
            // groups.
            List<LicUserRelBitDTO> dbBitMaps = DB.query(DBRoute.base, sqlBuilder, rs -> {
                List<LicUserRelBitDTO> crossBitMaps = new ArrayList<>(10);
                while (rs.next()) {
                    final Long group = rs.getLong("fgroupid");
                    final byte[] bytes = rs.getBytes("fbitmap");
                    LicUserRelBitDTO dto = new LicUserRelBitDTO(group, bytes, rs.getString("fsign"));
                    crossBitMaps.add(dto);
                }
                return crossBitMaps;
            });

            Map<Long, RoaringBitmap> bitMap = deserializeRows(dbBitMaps);
            if (!bitMap.isEmpty()) {
                completeBitMap.putAll(bitMap);
            }
            cacheMissingIds.removeAll(bitMap.keySet());

            if (!cacheMissingIds.isEmpty()) {
                cacheMissingIds.forEach(groupId -> {
                    RoaringBitmap emptyBit = new RoaringBitmap();
                    emptyBit.runOptimize();
                    completeBitMap.put(groupId, emptyBit);
                });
            }

            Map<String, RoaringBitmap> localCache = new HashMap<>(completeBitMap.size());
            for (Entry<Long, RoaringBitmap> entry : completeBitMap.entrySet()) {
                localCache.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            LicenseBitMapLocalCache.putBitMap(localCache);
        } finally {
            if (null != buildLocalModifyLock) {
                buildLocalModifyLock.close();
            }
        }
    }

    /** 版本不一致时用redis数据替换本地缓存,并获取bitmap信息 */
    private static List<RoaringBitmap> replaceLocalCacheIfNeeded(
            Map<String, String> redisBitMaps, List<String> groupIdStrs, String quickGroupBitMap) {
        // Checks the version again under a per-account lock, because another thread may have
        // replaced the local cache while this one waited. If the versions match and a local cache
        // exists, it serves the request. Otherwise every cached field is deserialized into the
        // local cache and the local version is set to the cached one; if the cache had no version,
        // one is created and stored, so the next call finds the two equal.
        if (CollectionUtils.isEmpty(redisBitMaps) || CollectionUtils.isEmpty(groupIdStrs)) {
            return Collections.emptyList();
        }

        List<RoaringBitmap> bitMapList = new ArrayList<>(16);
        DLock replaceLocalModifyLock = DLock.createReentrant("replaceLocalCache_"
                + RequestContext.get().getAccountId());
        try {
            replaceLocalModifyLock.lock();
            String redisVersion = redisBitMaps.get(VERSION_KEY);
            String localCacheVersion = LicenseBitMapLocalCache.getVersion();
            LOG.debug("LicenseUserRelEngine " + SerializationUtils.toJsonString(redisBitMaps));
            if (StringUtils.equals(redisVersion, localCacheVersion) && null != LicenseBitMapLocalCache.getAllBitMap()) {
                bitMapList = LicenseBitMapLocalCache.getBitMap(groupIdStrs);
                LOG.debug("LicenseUserRelEngine no replace. in " + groupIdStrs + " return " + bitMapList);
            } else {
                Map<String, RoaringBitmap> allLocalCache = deserializeCacheMap(redisBitMaps);
                LicenseBitMapLocalCache.putAllBitMap(allLocalCache);
                if (null == redisVersion) {
                    redisVersion = DB.genStringId("");
                    bitMapCache.put(quickGroupBitMap, VERSION_KEY, redisVersion, EXPIRE_DAYS, TimeUnit.DAYS);
                }
                LicenseBitMapLocalCache.putVersion(redisVersion);
                bitMapList.addAll(LicenseBitMapLocalCache.getBitMap(groupIdStrs));
                LOG.debug("LicenseUserRelEngine replace. in " + groupIdStrs + " return " + bitMapList);
            }
        } finally {
            if (replaceLocalModifyLock != null) {
                replaceLocalModifyLock.close();
            }
        }
        return bitMapList;
    }

    /** 反序列化localCache */
    private static Map<String, RoaringBitmap> deserializeCacheMap(Map<String, String> redisBitMaps) {
        // Skips the VERSION field, turns blank values into empty bitmaps, and decodes the rest
        // from ISO-8859-1 text back to Kryo bytes. The group id is passed as null, so a failed
        // decode logs only the account.
        if (CollectionUtils.isEmpty(redisBitMaps)) {
            return Collections.emptyMap();
        }
        Map<String, RoaringBitmap> cacheBitMap = new HashMap<>(redisBitMaps.size());
        for (Entry<String, String> entry : redisBitMaps.entrySet()) {
            String value = entry.getValue();
            String key = entry.getKey();
            if (VERSION_KEY.equals(key)) {
                continue;
            }
            if (StringUtils.isBlank(value)) {
                cacheBitMap.put(key, new RoaringBitmap());
                continue;
            }
            RoaringBitmap bit = desRoaringBitmapByteArr(value.getBytes(StandardCharsets.ISO_8859_1),
                    RequestContext.get().getAccountId(), null);
            cacheBitMap.put(key, bit);
        }
        return cacheBitMap;
    }

    /** 重建本地缓存后获取bitmap信息,并异步重建redis缓存 */
    private static List<RoaringBitmap> getBitMapsFromLocalCache(Collection<Long> groupIds, List<String> groupIdStrs) {
        // Used when the distributed cache is missing or incomplete. The local cache is rebuilt
        // synchronously from the database so this request can be answered, and a rebuild of the
        // distributed cache is queued on the five-thread pool with the current request context.
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupIdStrs)) {
            return Collections.emptyList();
        }
        LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.quickRebuildCurrAccountLocalCacheLicRelBit.");
        rebuildLocalCacheSafely(groupIds, groupIdStrs);
        LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.rebuildCurrAccountLicRelBitTask.");
        rebuildThreadPool.submit(
                buildRebuildTask(new HashSet<>(groupIds)), RequestContext.get());
        return LicenseBitMapLocalCache.getBitMap(groupIdStrs);
    }

    /**
     * VERSION模式
     * 获取当前数据中心的 AccountId-GroupId-BitMap 关系
     *
     * 0. 如果未传递groupId,则获取全量groupId.
     * 1. 校验版本是否一致.
     * 2. 校验本地缓存完整.
     * 3. 校验cache完整,若不完全,则重建兜底.
     *
     * 1.1 本地缓存完整 返回
     * 1.2 cache完整,本地cache不完整 先清空本地cache->取cache中有的放到本地cache->返回
     * 1.3 cache不完整 返回本地cache->异步重建cache.
     */
    public static Map<Long, RoaringBitmap> getCurrLicRelBitByVersionMode(final Collection<Long> groupIds) {
        LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.");
        // With no ids, every fgroupid in t_lic_licensedetail is used. If the versions are equal
        // and a local cache exists, it serves the request. If the versions are equal but there is
        // no local cache, a complete distributed cache replaces it; otherwise the local cache is
        // rebuilt from the database. If the versions differ, a complete distributed cache replaces
        // the local one; if the distributed cache is incomplete, an existing local cache answers
        // while a rebuild is queued, or the local cache is built first when absent.
        Collection<Long> quickGroupIds = groupIds;
        if (CollectionUtils.isEmpty(quickGroupIds)) {
            quickGroupIds = DB.query(DBRoute.base, "select fgroupid from t_lic_licensedetail ", rs -> {
                List<Long> groupList = new ArrayList<>(16);
                while (rs.next()) {
                    groupList.add(rs.getLong("fgroupid"));
                }
                return groupList;
            });
        }

        String quickGroupBitMap = LicenseCacheMrg.getType4UserGroupBitMap();
        String redisVersion = bitMapCache.get(quickGroupBitMap, VERSION_KEY);
        String localCacheVersion = LicenseBitMapLocalCache.getVersion();
        final Map<Long, RoaringBitmap> groupBitMap = new HashMap<>(quickGroupIds.size());
        // The id order fixed here is the order that every branch's bitmap list follows; the final
        // loop pairs position i of this list with position i of that list.
        final List<String> groupIdStrs = quickGroupIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<RoaringBitmap> bitMapList;
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            Map<String, RoaringBitmap> allLocalCache = LicenseBitMapLocalCache.getAllBitMap();
            if (null == allLocalCache) {
                LOG.info("LicenseUserRelEngine.getCurrLicRelBitByVersionMode. localCache is blank");
                Map<String, String> redisBitMaps = bitMapCache.getAll(quickGroupBitMap);
                if (CollectionUtils.isEmpty(redisBitMaps) || !isBitMapCacheComplete(redisBitMaps)) {
                    LOG.info("LicenseUserRelEngine.getCurrLicRelBitByVersionMode. redisCache is blank.");
                    bitMapList = getBitMapsFromLocalCache(quickGroupIds, groupIdStrs);
                } else {
                    LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.replaceLocalCache");
                    bitMapList = replaceLocalCacheIfNeeded(redisBitMaps, groupIdStrs, quickGroupBitMap);
                }
            } else {
                bitMapList = new ArrayList<>(groupIdStrs.size());
                for (String groupIdStr : groupIdStrs) {
                    bitMapList.add(allLocalCache.get(groupIdStr));
                }
                LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.return loaclCache");
            }
        } else {
            LOG.info("LicenseUserRelEngine.getCurrLicRelBitByVersionMode. redisVersion : " + redisVersion
                    + " localCacheVersion : " + localCacheVersion);
            Map<String, String> redisBitMaps = bitMapCache.getAll(quickGroupBitMap);
            if (CollectionUtils.isEmpty(redisBitMaps) || !isBitMapCacheComplete(redisBitMaps)) {
                LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode. redisCache is blank");
                Map<String, RoaringBitmap> allLocalCache = LicenseBitMapLocalCache.getAllBitMap();
                if (null == allLocalCache) {
                    LOG.info("LicenseUserRelEngine.getCurrLicRelBitByVersionMode. localCache is blank");
                    bitMapList = getBitMapsFromLocalCache(quickGroupIds, groupIdStrs);
                } else {
                    LOG.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.rebuildCurrAccountLicRelBitTask");
                    rebuildThreadPool.submit(buildRebuildTask(
                            new HashSet<>(quickGroupIds)), RequestContext.get());
                    bitMapList = new ArrayList<>(groupIdStrs.size());
                    for (String groupIdStr : groupIdStrs) {
                        bitMapList.add(allLocalCache.get(groupIdStr));
                    }
                }
            } else {
                bitMapList = replaceLocalCacheIfNeeded(redisBitMaps, groupIdStrs, quickGroupBitMap);
            }
        }

        // A group with no bitmap at its position, for example one absent from the local cache,
        // gets a new empty bitmap, so the result always has one entry per requested id.
        for (int i = 0; i < groupIdStrs.size(); i++) {
            Long groupId = Long.valueOf(groupIdStrs.get(i));
            RoaringBitmap roaringBitmap = bitMapList.get(i);
            if (null != roaringBitmap) {
                groupBitMap.put(groupId, roaringBitmap);
            } else {
                groupBitMap.put(groupId, new RoaringBitmap());
            }
        }
        return groupBitMap;
    }

    private static boolean isBitMapCacheComplete(Map<String, String> redisBitMaps) {
        // Complete means every group id in the table is a field of the cached hash; extra fields
        // such as VERSION do not matter. For example, table {1, 2, 3} with cached fields {1, 2,
        // VERSION} is incomplete. An empty cache counts as incomplete without querying the table.
        if (CollectionUtils.isEmpty(redisBitMaps)) {
            return false;
        }
        String sql = "select fgroupid from T_LIC_GroupBitMap;";
        Set<String> groupIds = DB.query(DBRoute.base,
                sql, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet resultset) throws Exception {
                        Set<String> result = new HashSet<>(16);
                        while (resultset.next()) {
                            result.add(resultset.getString("fgroupid"));
                        }
                        return result;
                    }
                });
        groupIds.removeAll(redisBitMaps.keySet());
        if (groupIds.isEmpty()) {
            return true;
        }
        return false;
    }

    private static Callable<Map<Long, RoaringBitmap>> buildRebuildTask(Set<Long> groupIds) {
        // The task rebuilds every group present in the table, read now on the calling thread,
        // rather than the ids passed in. When the table is empty a task that does nothing is
        // returned.
        String sql = "select fgroupid from T_LIC_GroupBitMap;";
        Set<Long> dbGroupIds = DB.query(DBRoute.base,
                sql, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet resultset) throws Exception {
                        Set<Long> result = new HashSet<>(16);
                        while (resultset.next()) {
                            result.add(resultset.getLong("fgroupid"));
                        }
                        return result;
                    }
                });
        if (CollectionUtils.isEmpty(dbGroupIds)) {
            return () -> new HashMap<>(0);
        }
        return () -> {
            return rebuildCurrAccountLicRelBit(dbGroupIds);
        };
    }

    /**
     * 获取当前数据中心的 AccountId-GroupId-BitMap 关系
     *
     * 1.1 尝试从缓存中获取位图数据.
     * 1.2 与目标数据源进行判断,找到本地缓存缺失的授权组数据.
     * 1.3 尝试在目标数据源获取缺失的授权组数据.
     * 1.4 将获取到的缺失的授权组数据缓存.
     * 1.6 将获取到的缓存中存在和源数据中校验完成的授权组数据返回.
     */
    public static Map<Long, RoaringBitmap> getLicRelBitFromCurrAccount(final Collection<Long> groupIds) {
        // Serves the current account from the distributed cache and rebuilds only the groups it
        // lacks. For example, a request for {1, 2, 3} with 1 and 2 cached rebuilds {3} and adds it
        // to the cached result.
        String type4UserGroupBitMap = LicenseCacheMrg.getType4UserGroupBitMap();
        Map<Long, RoaringBitmap> bitMapsFromRedis = loadBitMapsFromRedis(groupIds, type4UserGroupBitMap
                , RequestContext.get().getAccountId());
        final Set<Long> noBitMapGroupIds = new HashSet<>(groupIds);
        noBitMapGroupIds.removeAll(bitMapsFromRedis.keySet());
        if (noBitMapGroupIds.isEmpty()) {
            return bitMapsFromRedis;
        }
        Map<Long, RoaringBitmap> noLicBitMaps = rebuildCurrAccountLicRelBit(noBitMapGroupIds);
        bitMapsFromRedis.putAll(noLicBitMaps);
        return bitMapsFromRedis;
    }

    /**
     * 重建当前缺失数据中心的 AccountId-GroupId-BitMap 关系
     */
    public static Map<Long, RoaringBitmap> rebuildCurrAccountLicRelBit(final Set<Long> noLicBitMapIds) {
        // Rebuilds with isUpdating false, so signing looks up the scheme by its number rather than
        // by the stored scheme id.
        return rebuildCurrAccountLicRelBit(noLicBitMapIds, false);
    }

    /**
     * 重建当前缺失数据中心的 AccountId-GroupId-BitMap 关系.
     *
     * 1.1 记录待重建授权组,将其写入redis.
     * 1.2 根据授权组ID再次在redis中加载位图数据.
     * 1.3 从数据库获取位图信息.
     * 1.4 校验位图数据.
     * 1.5 位图信息合入redis并返回.
     */
    public static Map<Long, RoaringBitmap> rebuildCurrAccountLicRelBit(Set<Long> noLicBitMapIds, boolean isUpdating) {
        // The pending ids go into the shared set lic_rebuild_<account> before the lock is taken.
        // While one thread rebuilds, the ids of waiting threads collect there, and the lock holder
        // loads them all in one database read. tenantId here holds the account id from the request
        // context.
        final String tenantId = RequestContext.get().getAccountId();
        String rebuildIdKey = String.format("lic_rebuild_%s", tenantId);
        String[] groupIdStrSet = noLicBitMapIds.stream().map(String::valueOf).toArray(String[]::new);
        bitMapCache.addToSet(rebuildIdKey, groupIdStrSet);
        final DLock caControlLock = DLock.createReentrant(modifyLockKey(tenantId));
        caControlLock.lock();
        try {
            final String quickGroupBitMap = LicenseCacheMrg.getType4UserGroupBitMap();
            // Second check under the lock: if another holder already cached every requested group,
            // they are returned without touching the database, and only a missing VERSION is
            // created.
            Map<Long, RoaringBitmap> redisBitMap = loadBitMapsFromRedis(noLicBitMapIds, quickGroupBitMap, tenantId);
            if (noLicBitMapIds.size() == redisBitMap.size()) {
                String verCache = bitMapCache.get(quickGroupBitMap, VERSION_KEY);
                if (StringUtils.isBlank(verCache)) {
                    bitMapCache.put(quickGroupBitMap, VERSION_KEY, DB.genStringId(""), EXPIRE_DAYS, TimeUnit.DAYS);
                }
                return redisBitMap;
            }

            // The passed set is changed in place to keep only the groups still missing. The
            // database load covers those plus every pending id read from the shared set.
            // Afterwards only the members read at that moment are removed, so ids added later stay
            // there for the next holder.
            noLicBitMapIds.removeAll(redisBitMap.keySet());
            Set<Long> groupIds = new HashSet<>(noLicBitMapIds);
            String[] members = bitMapCache.getSetValues(rebuildIdKey);
            if (null != members && members.length > 0) {
                groupIds.addAll(Arrays.stream(members).mapToLong(Long::parseLong).boxed().collect(Collectors.toList()));
            }

            // fillEmptyBitMaps caches every loaded group, and an empty bitmap for each group with
            // no row, under a new VERSION. Only the caller's missing groups are copied into the
            // returned map.
            Map<Long, RoaringBitmap> accessBitMaps = fillEmptyBitMaps(groupIds,
                    loadBitMapsByGroups(groupIds, false, isUpdating));

            noLicBitMapIds.forEach(groupId -> redisBitMap.put(groupId, accessBitMaps.get(groupId)));
            if (null != members && members.length > 0) {
                bitMapCache.removeSetValues(rebuildIdKey, members);
            }
            // Success clears the bitMap circuit breaker. Any failure is logged for the monitor and
            // the application log, sets the breaker for half an hour and is rethrown. The lock is
            // always released in finally.
            LicenseCache.clearCircuitBreaker("bitMap");
            return redisBitMap;
        } catch (Exception e) {
            LOG.error("bitMapCircuitBreaker.please check error message and updateLicense.", e);
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(
                    ResManager.loadKDString("重建许可位图缓存失败，详情请查看monitor日志，关键字：bitMapCircuitBreaker。",
                            "LicenseUserRelEngine_12", APP_ID));
            appLogInfo.setOpName(ResManager.loadKDString("重建许可位图", "LicenseUserRelEngine_13", APP_ID));
            LogServiceHelper.addLog(appLogInfo);
            LicenseCacheMrg.putHalfAnHourCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),
                    "bitMap", "DATA_LOADED");
            throw e;
        } finally {
            caControlLock.unlock();
        }
    }

    private static Map<Long, RoaringBitmap> fillEmptyBitMaps(Set<Long> groupIds, Map<Long, RoaringBitmap> accessBitMaps) {

        // groupIds is changed in place: loaded ids are removed and the rest receive empty bitmaps.
        // The combined map is then cached in one write that also renews VERSION.
        String quickGroupBitMap = LicenseCacheMrg.getType4UserGroupBitMap();
        Map<Long, RoaringBitmap> groupBitMap = new HashMap<>(groupIds.size());
        if (!accessBitMaps.isEmpty()) {
            groupBitMap.putAll(accessBitMaps);
        }
        groupIds.removeAll(accessBitMaps.keySet());
        if (!groupIds.isEmpty()) {
            groupIds.forEach(groupId -> {
                RoaringBitmap emptyBit = new RoaringBitmap();
                emptyBit.runOptimize();
                groupBitMap.put(groupId, emptyBit);
            });
        }
        saveBitMapsToRedis(groupBitMap, quickGroupBitMap);
        return groupBitMap;
    }

    /** 从当前数据中心数据库查询并校验位图数据. */
    private static Map<Long, RoaringBitmap> loadBitMapsByGroups(Collection<Long> groupSet, boolean isUpdateByBitMap,
                                                                boolean isUpdating) {
        // With isUpdateByBitMap set, the rows are only deserialized. Otherwise they are
        // deserialized, signed and checked against licence totals, with the same snapshot recovery
        // as loadBitMapsWithRestore when that fails. isUpdating selects how the signing scheme is
        // found.
        if (CollectionUtils.isEmpty(groupSet)) {
            return new HashMap<>(0);
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap where");
        sqlBuilder.appendIn("fgroupid", groupSet.toArray());
        List<LicUserRelBitDTO> dbBitMaps = DB.query(DBRoute.base, sqlBuilder, rs -> {
            List<LicUserRelBitDTO> crossBitMaps = new ArrayList<>(10);
            while (rs.next()) {
                final Long group = rs.getLong("fgroupid");
                final byte[] bytes = rs.getBytes("fbitmap");
                LicUserRelBitDTO dto = new LicUserRelBitDTO(group, bytes, rs.getString("fsign"));
                crossBitMaps.add(dto);
            }
            return crossBitMaps;
        });

        if (isUpdateByBitMap) {
            return deserializeRows(dbBitMaps);
        }

        Map<Long, RoaringBitmap> result = null;
        boolean isError = false;
        try {
            result = deserializeBitMapRows(dbBitMaps, isUpdating);
        } catch (Exception e) {
            LOG.error("存在分组校验异常", e);
            isError = true;
            if (LicenseCache.isUpdateLicByBitMap()) {
                throw e;
            }
        }

        // Same recovery as loadBitMapsWithRestore, but on the current account's base route. A
        // snapshot is ensured, a restore runs once under the global lock while the flag is unset,
        // and then the same query and verification run again; a second failure propagates.
        if (isError) {
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            String snapData = null;
            DynamicObjectCollection query = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
            if (CollectionUtils.isEmpty(query)) {
                boolean forceUpdate = true;
                downloadLicUsers(forceUpdate, licenseSyncLog);
                query = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
            }
            int snapType = Integer.MIN_VALUE;
            for (DynamicObject dynamicObject : query) {
                int type = Integer.parseInt(dynamicObject.getString("snapshottype"));
                if (type > snapType) {
                    snapType = type;
                    snapData = dynamicObject.getString("data");
                }
            }
            DLock lockRestore = DLock.createReentrant("lic_snapshot_restore");
            try {
                lockRestore.lock();
                if (!LicenseCache.isUpdateLicByBitMap()) {
                    LicenseSnapshotEngine.restoreSysSnapAllaccount();
                    bitMapCache.put(LicenseCacheMrg.getUpdateLicByBitMapType(), "DATA_LOADED");
                }
            } finally {
                if (null != lockRestore) {
                    lockRestore.close();
                }
            }

            // Runs the original query again after the restore, so verification sees the restored
            // rows.
            List<LicUserRelBitDTO> deserializeRows = DB.query(DBRoute.base, sqlBuilder, rs -> {
                List<LicUserRelBitDTO> crossBitMaps = new ArrayList<>(10);
                while (rs.next()) {
                    final Long group = rs.getLong("fgroupid");
                    final byte[] bytes = rs.getBytes("fbitmap");
                    LicUserRelBitDTO dto = new LicUserRelBitDTO(group, bytes, rs.getString("fsign"));
                    crossBitMaps.add(dto);
                }
                return crossBitMaps;
            });
            result = deserializeBitMapRows(deserializeRows, isUpdating);
        }

        return result;
    }

    private static void downloadLicUsers(boolean forceUpdate, LicenseSyncLog licenseSyncLog) {
        // Runs a forced download and update of licence users. An exception is only logged and
        // leaves running false, which is then reported as an update failure. The sync log's
        // operator is set either way.
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean running = false;
        try {
            running = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog, forceUpdate);
        } catch (Exception e) {
            LOG.error("更新许可异常", e);
        }
        if (null != licenseSyncLog) {
            licenseSyncLog.setOperator(-10000L);
        }
        if (!running) {
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", APP_ID));
        }
    }

    private static Map<Long, RoaringBitmap> deserializeRows(List<LicUserRelBitDTO> dalBits) {
        // Deserializes rows with no signature or total check and skips null entries. It is used
        // where the table's data is copied as it is into a cache.
        if (dalBits.isEmpty()) {
            return (new HashMap<>(0));
        }
        Map<Long, RoaringBitmap> result = new HashMap<>(16);
        for (LicUserRelBitDTO dto : dalBits) {
            if (null == dto) {
                continue;
            }
            RoaringBitmap bit = desRoaringBitmapByteArr(dto.getBytes(), null, null);
            result.put(dto.getGroupId(), bit);
        }
        return result;
    }

    private static Map<Long, RoaringBitmap> deserializeBitMapRows(List<LicUserRelBitDTO> dalBits,
                                                                  boolean isUpdating) {
        if (dalBits.isEmpty()) {
            return (new HashMap<>(0));
        }
        // Same as deserializeBitMaps but for the current account. Bitmaps are joined into index
        // strings with no separator, for example {4, 10} as "410", signed through
        // generateSignatureForScheme and compared. Then each group is checked against its licence
        // total, and both counts are logged on failure.
        final String tenantId = RequestContext.get().getAccountId();
        Map<String, String> bitMap = new HashMap<>(dalBits.size());
        for (LicUserRelBitDTO dto : dalBits) {
            Long groupId = dto.getGroupId();
            RoaringBitmap bit = desRoaringBitmapByteArr(dto.getBytes(), tenantId, groupId);
            dto.setBit(bit);
            String bitStr = Arrays.stream(bit.toArray()).mapToObj(String::valueOf).collect(Collectors.joining(""));
            bitMap.put(groupId.toString(), bitStr);
        }

        // 验签并获取数据
        Map<Long, RoaringBitmap> result = verifySignatures(dalBits, bitMap, isUpdating);

        // 校验分组数据
        for (Entry<Long, RoaringBitmap> entry : result.entrySet()) {
            Long groupId = entry.getKey();
            int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
            int assignNumber = entry.getValue().toArray().length;
            if (totalNumber < assignNumber) {
                KDBizException licRebuildError = new KDBizException(
                        ResManager.loadKDString("重建许可缓存失败，有用户许可分组超过最大许可数量。", "LicenseUserRelEngine_9", APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时位图中的许可用户超过了许可总数。" +
                        "totalCount【%s】，assignCount【%s】", tenantId, groupId, totalNumber, assignNumber), licRebuildError);
                throw licRebuildError;
            }
        }
        return result;
    }

    private static Map<Long, RoaringBitmap> verifySignatures(List<LicUserRelBitDTO> dalBits,
                                                             Map<String, String> bitMap,
                                                             boolean isUpdating) {
        // Same comparison as verifyBitMapSigns. Only after every row matches is the
        // update-by-bitmap flag type removed, so a later verification failure can trigger a
        // snapshot restore again.
        Map<Long, RoaringBitmap> result = new HashMap<>(16);

        JSONObject data = generateSignatureForScheme(bitMap, isUpdating);
        final String accountId = RequestContext.get().getAccountId();
        for (LicUserRelBitDTO dalBit : dalBits) {
            String sign = data.getString(String.valueOf(dalBit.getGroupId()));
            if (StringUtils.isBlank(sign)) {
                KDBizException signException = new KDBizException(
                        ResManager.loadKDString("重建许可分组缓存时无法获取签名信息。", "LicenseUserRelEngine_3",
                                APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时无法获取签名信息。", accountId, dalBit.getGroupId()),
                        signException);
                throw signException;
            }
            if (!sign.equals(dalBit.getSign())) {
                KDBizException signException = new KDBizException(
                        ResManager.loadKDString("有许可信息签名前后不一致，验签失败。", "LicenseUserRelEngine_4", APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】许可信息签名前后不一致，验签失败。", accountId, dalBit.getGroupId()),
                        signException);
                throw signException;
            }
            result.put(dalBit.getGroupId(), dalBit.getBit());
        }

        bitMapCache.removeType(LicenseCacheMrg.getUpdateLicByBitMapType());
        return result;
    }

    /** 从cache中获取授权组位图信息. */
    private static Map<Long, RoaringBitmap> loadBitMapsFromRedis(final Collection<Long> groupIds,
                                                                 String key, String accountId) {
        // Fetches the requested fields in one call and reads the reply by position, so the i-th
        // value belongs to the i-th id. Blank or absent values are left out of the result, which
        // is how callers detect missing groups.
        Map<Long, RoaringBitmap> result = new HashMap<>(groupIds.size());
        String[] groupIdStrs = groupIds.stream().map(String::valueOf).toArray(String[]::new);
        List<String> bitCaches = bitMapCache.get(key, groupIdStrs);
        RoaringBitmap bits;
        for (int i = 0; i < groupIdStrs.length; i++) {
            String groupIdStr = groupIdStrs[i];
            if (!StringUtils.equals(VERSION_KEY, groupIdStr)) {
                Long groupId = Long.valueOf(groupIdStr);
                String bitCache = (String) bitCaches.get(i);
                if (StringUtils.isNotBlank(bitCache)) {
                    bits = desRoaringBitmapByteArr(bitCache.getBytes(StandardCharsets.ISO_8859_1),
                            accountId, groupId);
                    result.put(groupId, bits);
                }
            }
        }
        return result;
    }

    /** 将信息加入缓存. */
    private static void saveBitMapsToRedis(Map<Long, RoaringBitmap> licBitMap, String key) {
        // Encodes each bitmap's Kryo bytes as ISO-8859-1 text, which maps every byte value to one
        // character and back again. All fields and a newly generated VERSION are written in one
        // call with EXPIRE_DAYS expiry. Every write therefore changes the version and makes other
        // nodes reload their local caches.
        Map<String, String> bitMapCacheMap = new HashMap<>(licBitMap.size());
        for (Entry<Long, RoaringBitmap> entry : licBitMap.entrySet()) {
            byte[] bytes = serRoaringBitmap(entry.getValue());
            bitMapCacheMap.put(String.valueOf(entry.getKey()),
                    new String(bytes, StandardCharsets.ISO_8859_1));
        }
        bitMapCacheMap.put(VERSION_KEY, DB.genStringId(""));
        bitMapCache.put(key, bitMapCacheMap, EXPIRE_DAYS, TimeUnit.DAYS);
    }

    /**
     * Key of the per-account distributed lock shared by every rebuild and write path; for example,
     * account a1 gives lic_modify_a1.
     */
    private static String modifyLockKey(String dcId) {
        return String.format("lic_modify_%s", dcId);
    }

    /** 重置当前数据中心许可缓存信息. */
    public static void resetCurrAccountLicUserRelBit(final Map<Long, List<Integer>> currAccountLicUserRelMap) {
        boolean isUpdating = false;
        resetCurrAccountLicUserRelBit(currAccountLicUserRelMap, isUpdating);
    }

    /** 重置当前数据中心许可缓存信息. */
    public static void resetCurrAccountLicUserRelBit(final Map<Long, List<Integer>> currAccountLicUserRelMap,
                                                     boolean isUpdating) {
        // An empty map wipes the table and drops the whole cache type without taking the lock.
        // Otherwise signatures are computed before the lock is taken; under the lock all rows are
        // deleted and inserted again, the cache type is dropped and then rebuilt from the new
        // rows. Any failure marks the transaction for rollback and is rethrown as KDBizException.
        if (currAccountLicUserRelMap.isEmpty()) {
            LOG.debug("LicenseUserRelEngine.resetCurrAccountLicUserRelBit. remove "
                    + "LicenseCacheMrg.getType4UserGroupBitMap()|LicenseCacheMrg.getCurrBitMapVersionType()");
            DB.execute(DBRoute.base, DELETE_BITMAP_SQL);
            bitMapCache.removeType(LicenseCacheMrg.getType4UserGroupBitMap());
            return;
        }
        List<LicUserRelInfo> licUserRelInfos = buildRelInfos(currAccountLicUserRelMap, isUpdating);
        final DLock caControlLock = DLock.createReentrant(modifyLockKey(RequestContext.get().getAccountId()));
        caControlLock.lock();
        try {
            final Date cDate = TimeServiceHelper.now();
            List<Object[]> batchInsertDatas = new ArrayList<>(licUserRelInfos.size());
            licUserRelInfos.forEach(info -> {
                // Each inserted row gets a new global id. The parameter order follows
                // INSERT_BITMAP_SQL: fid, fgroupid, fbitmap, fsign, fcreatetime.
                Object[] parameters = {DB.genGlobalLongId(), info.groupId, info.bytes, info.sign, cDate};
                batchInsertDatas.add(parameters);
            });
            TXHandle requiresNew = TX.required("save_or_update_lic_rel_bit_tx");
            try {
                // The delete and the insert share one transaction handle, so a failed insert marks
                // the delete for rollback too.
                DB.execute(DBRoute.base, DELETE_BITMAP_SQL);
                DB.executeBatch(DBRoute.base, INSERT_BITMAP_SQL, batchInsertDatas);
                // The whole cache type is dropped, then rebuilt from the new rows for the map's
                // groups; the rebuild also writes a fresh VERSION.
                bitMapCache.removeType(LicenseCacheMrg.getType4UserGroupBitMap());
                LOG.debug("LicenseUserRelEngine.resetCurrAccountLicUserRelBit. remove LicenseCacheMrg.getType4UserGroupBitMap()"
                        + "|LicenseCacheMrg.getCurrBitMapVersionType()");
                rebuildCurrAccountLicRelBit(currAccountLicUserRelMap.keySet(), isUpdating);
            } catch (Exception e) {
                requiresNew.markRollback();
                LOG.error("存储位图信息异常", e);
                throw new KDBizException(ResManager.loadKDString("存储许可关系位图信息异常，请联系管理员。", "LicenseUserRelEngine_0", APP_ID));
            } finally {
                requiresNew.close();
            }
        } finally {
            caControlLock.unlock();
        }
    }

    /** 构建位图信息. */
    private static List<LicUserRelInfo> buildRelInfos(Map<Long, List<Integer>> currAccountLicUserRelMap,
                                                      boolean isUpdating) {
        // Builds each group's bitmap from its index list, serializes it and collects its index
        // string with no separator; for example, [5, 1, 5] gives bitmap {1, 5} and "15". All
        // strings are signed in one call, and a blank signature for any group aborts the reset
        // before the database is touched.
        Map<String, String> bitMapCacheMap = new HashMap<>(currAccountLicUserRelMap.size());
        List<LicUserRelInfo> licUserRelInfos = new ArrayList<>(currAccountLicUserRelMap.size());
        Iterator<Map.Entry<Long, List<Integer>>> iterator= currAccountLicUserRelMap.entrySet().iterator();
        Map.Entry<Long, List<Integer>> rEntry;
        while(iterator.hasNext()) {
            rEntry=iterator.next();
            List<Integer> value = rEntry.getValue();
            RoaringBitmap bitmap = RoaringBitmap.bitmapOf(value.stream().mapToInt(i -> i).toArray());
            bitmap.runOptimize();
            final byte[] serRoaringBitmap = serRoaringBitmap(bitmap);
            licUserRelInfos.add(new LicUserRelInfo(rEntry.getKey(), serRoaringBitmap));
            String bitMapString = Arrays.stream(bitmap.toArray()).mapToObj(String::valueOf).collect(Collectors.joining(""));
            bitMapCacheMap.put(String.valueOf(rEntry.getKey()), bitMapString);
        }
        JSONObject data = generateSignatureForScheme(bitMapCacheMap, isUpdating);
        for (LicUserRelInfo info : licUserRelInfos) {
            final String sign = data.getString(String.valueOf(info.groupId));
            if (StringUtils.isBlank(sign)) {
                KDBizException signError = new KDBizException(
                        ResManager.loadKDString("许可分组加签失败。", "LicenseUserRelEngine_5", APP_ID));
                LOG.error(String.format("数据中心【%s】，许可分组【%s】验签失败：", RequestContext.get().getAccountId(),
                        info.groupId), signError);
                throw signError;
            }
            info.sign = sign;
        }
        return licUserRelInfos;
    }

    /** 清空指定授权组的用户数据. */
    public static void clearLicUserGroup(final Collection<Long> groupIds) {
        // Resets the given groups to empty bitmaps by updating existing rows only, so a group
        // without a row still has none afterwards. Under the lock and a transaction the rows are
        // updated, the groups' cache fields are removed and VERSION is renewed. Failures mark
        // rollback and surface as KDBizException.
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }

        final boolean isUpdating = false;
        List<LicUserRelInfo> licUserRelInfos = buildEmptyRelInfos(groupIds, isUpdating);
        final DLock caControlLock = DLock.createReentrant(modifyLockKey(RequestContext.get().getAccountId()));
        caControlLock.lock();
        try {
            final Date cDate = TimeServiceHelper.now();
            List<Object[]> batchInsertDatas = new ArrayList<>(licUserRelInfos.size());
            licUserRelInfos.forEach(info -> {
                // The parameter order follows UPDATE_BITMAP_SQL: bitmap, sign, time, then the
                // group id for the where clause.
                Object[] parameters = {info.bytes, info.sign, cDate, info.groupId};
                batchInsertDatas.add(parameters);
            });
            TXHandle requiresNew = TX.required("save_or_update_lic_rel_bit_tx");
            try {
                DB.executeBatch(DBRoute.base, UPDATE_BITMAP_SQL, batchInsertDatas);
                String[] groupIdStrs = groupIds.stream().map(String::valueOf).toArray(String[]::new);
                // Only the cleared groups' fields are evicted. The new VERSION makes every node's
                // local cache stale, and the next read rebuilds the fields from the emptied rows.
                bitMapCache.remove(LicenseCacheMrg.getType4UserGroupBitMap(), groupIdStrs);
                bitMapCache.put(LicenseCacheMrg.getType4UserGroupBitMap(), VERSION_KEY,
                        DB.genStringId(""), EXPIRE_DAYS, TimeUnit.DAYS);
            } catch (Exception e) {
                requiresNew.markRollback();
                LOG.error("存储位图信息异常", e);
                throw new KDBizException(ResManager.loadKDString("存储许可关系位图信息异常，请联系管理员。", "LicenseUserRelEngine_0", APP_ID));
            } finally {
                requiresNew.close();
            }
        } finally {
            caControlLock.unlock();
        }
    }

    /** 构建空位图信息. */
    private static List<LicUserRelInfo> buildEmptyRelInfos(Collection<Long> groupIds, boolean isUpdating) {
        // All groups share one serialized empty-bitmap array, and each is signed over an empty
        // index string. Any blank signature aborts before anything is written.
        Map<String, String> bitMapCacheMap = new HashMap<>(groupIds.size());
        List<LicUserRelInfo> licUserRelInfos = new ArrayList<>(groupIds.size());
        RoaringBitmap emptyBitMap = new RoaringBitmap();
        emptyBitMap.runOptimize();
        byte[] serRoaringBitmap = serRoaringBitmap(emptyBitMap);

        for (Long groupId : groupIds) {
            licUserRelInfos.add(new LicUserRelInfo(groupId, serRoaringBitmap));
            bitMapCacheMap.put(String.valueOf(groupId), "");
        }
        JSONObject data = generateSignatureForScheme(bitMapCacheMap, isUpdating);
        for (LicUserRelInfo info : licUserRelInfos) {
            final String sign = data.getString(String.valueOf(info.groupId));
            if (StringUtils.isBlank(sign)) {
                KDBizException signError = new KDBizException(
                        ResManager.loadKDString("许可分组加签失败。", "LicenseUserRelEngine_5", APP_ID));
                LOG.error(String.format("清除许可分组信息时，许可分组【%s】加签失败：", info.groupId), signError);
                throw signError;
            }
            info.sign = sign;
        }
        return licUserRelInfos;
    }

    /** 增量更新分组用户数据，清除对应用户index. */
    public static List<Long> removeLicUserGroup(final Map<Long, List<Integer>> licUserRelMap) {
        // Under the account lock, the current bitmaps are loaded, the given indexes are removed
        // and the results are signed. Groups that got a signature are updated in one batch, which
        // also evicts and rebuilds their cache fields. The ids of the updated groups are returned.
        if (CollectionUtils.isEmpty(licUserRelMap)) {
            return Collections.emptyList();
        }
        final DLock caControlLock = DLock.createReentrant(modifyLockKey(RequestContext.get().getAccountId()));
        caControlLock.lock();
        try {
            Map<Long, RoaringBitmap> bitMap = getLicRelBitFromCurrAccount(licUserRelMap.keySet());
            boolean isAddAction = false;
            boolean isUpdating = false;
            List<LicUserRelInfo> licUserRelInfos = applyBitMapChanges(
                    licUserRelMap, bitMap, isAddAction, isUpdating);
            final Date cDate = TimeServiceHelper.now();
            int batchSize = licUserRelMap.size();
            List<Long> batchUpdateDataIds = new ArrayList<>(batchSize);
            List<Object[]> batchUpdateDatas = new ArrayList<>(batchSize);
            Iterator<LicUserRelInfo> iterator = licUserRelInfos.iterator();
            while (iterator.hasNext()) {
                LicUserRelInfo next = iterator.next();
                // Signed groups move from the info list into the batch. Unsigned ones stay in the
                // list, and addAssignLogs writes one log per user index listed for those groups.
                if (!StringUtils.isNotBlank(next.sign)) {
                    continue;
                }
                batchUpdateDatas.add(new Object[]{next.bytes, next.sign, cDate, next.groupId});
                batchUpdateDataIds.add(next.groupId);
                iterator.remove();
            }
            // All requested ids, signed or not, are evicted from the cache and rebuilt from the
            // table after the update.
            executeBitMapBatch(licUserRelMap.keySet(), UPDATE_BITMAP_SQL, batchUpdateDatas);
            addAssignLogs(licUserRelInfos, licUserRelMap, cDate);
            return batchUpdateDataIds;
        } finally {
            caControlLock.unlock();
        }
    }



    /** 增量更新分组用户数据，添加对应用户index. */
    public static List<Long> addLicUserGroup(final Map<Long, List<Integer>> licUserRelMap) {
        boolean isUpdating = false;
        return addLicUserGroup(licUserRelMap, isUpdating);
    }

    public static List<Long> addLicUserGroup(final Map<Long, List<Integer>> licUserRelMap,
                                             boolean isUpdating) {
        // Same flow as removeLicUserGroup, but indexes are added. A signed group with an existing
        // row is updated; any other signed group is inserted with a new global id. Both batches
        // evict and rebuild their own cache fields. The returned list holds every signed group id,
        // updated or inserted.
        if (CollectionUtils.isEmpty(licUserRelMap)) {
            return Collections.emptyList();
        }
        final DLock caControlLock = DLock.createReentrant(modifyLockKey(RequestContext.get().getAccountId()));
        caControlLock.lock();
        try {
            Set<Long> groupIds = licUserRelMap.keySet();
            Map<Long, RoaringBitmap> bitMap = getLicRelBitFromCurrAccount(groupIds);
            boolean isAddAction = true;
            List<LicUserRelInfo> licUserRelInfos = applyBitMapChanges(licUserRelMap,
                    bitMap, isAddAction, isUpdating);
            Set<Long> groupExistSet = queryExistingGroupIds(groupIds);
            int batchSize = licUserRelMap.size();
            List<Object[]> batchInsertDatas = new ArrayList<>(batchSize);
            List<Object[]> batchUpdateDatas = new ArrayList<>(batchSize);
            final Date cDate = TimeServiceHelper.now();
            final List<Long> refBatchInsertDataIds = new ArrayList<>(10);
            final List<Long> batchUpdateDataIds = new ArrayList<>(batchSize);
            Iterator<LicUserRelInfo> iterator = licUserRelInfos.iterator();
            while (iterator.hasNext()) {
                LicUserRelInfo next = iterator.next();
                if (!StringUtils.isNotBlank(next.sign)) {
                    continue;
                }
                // Groups that already have a row are updated. Groups seen for the first time are
                // inserted and recorded in refBatchInsertDataIds, so the insert batch rebuilds
                // exactly those cache fields.
                if (groupExistSet.contains(next.groupId)) {
                    batchUpdateDatas.add(new Object[]{next.bytes, next.sign, cDate, next.groupId});
                } else {
                    batchInsertDatas.add(new Object[]{DB.genGlobalLongId(), next.groupId, next.bytes, next.sign,
                            cDate});
                    refBatchInsertDataIds.add(next.groupId);
                }
                batchUpdateDataIds.add(next.groupId);
                iterator.remove();
            }
            // Updates run first, against the ids that already had rows, then inserts for the new
            // ids. Each batch call evicts and rebuilds only the ids it is given.
            executeBitMapBatch(groupExistSet, UPDATE_BITMAP_SQL, batchUpdateDatas);
            executeBitMapBatch(refBatchInsertDataIds, INSERT_BITMAP_SQL, batchInsertDatas);
            addAssignLogs(licUserRelInfos, licUserRelMap, cDate);
            return batchUpdateDataIds;
        } finally {
            caControlLock.unlock();
        }
    }

    private static Set<Long> queryExistingGroupIds(Set<Long> groupIds) {
        // Returns which of the given groups already have a row in the table, which decides between
        // update and insert.
        SqlBuilder queryBuilder = new SqlBuilder();
        queryBuilder.append("select fgroupid from T_LIC_GroupBitMap where");
        queryBuilder.appendIn(GROUP_ID_COLUMN, groupIds.toArray());
        Set<Long> groupExistSet = DB.query(DBRoute.base, queryBuilder, rs -> {
            Set<Long> data = new HashSet<>(10);
            while (rs.next()) {
                data.add(rs.getLong("fgroupid"));
            }
            return data;
        });
        return groupExistSet;
    }

    /**
     * 更新位图信息并加签,构建入库信息.
     * isAddAction 为 true 时添加用户index,否则移除用户index.
     */
    private static List<LicUserRelInfo> applyBitMapChanges(Map<Long, List<Integer>> licUserRelMap
            , Map<Long, RoaringBitmap> bitMap, boolean isAddAction, boolean isUpdating) {
        // Changes each group's loaded bitmap in place: adding ORs the indexes in, removing
        // subtracts them. For example, {1, 2, 5} minus [2, 9] is {1, 5}, and {1, 2, 5} plus [7] is
        // {1, 2, 5, 7}. bitMap must hold every key of licUserRelMap; both callers get it from
        // getLicRelBitFromCurrAccount with those keys, which returns an entry for each. One call
        // signs all groups, and a missing signature leaves sign null rather than throwing.
        Map<String, String> bitMapCacheMap = new HashMap<>(licUserRelMap.size());
        List<LicUserRelInfo> licUserRelInfos = new ArrayList<>(licUserRelMap.size());
        int[] groupBitAdd;
        Long groupId;
        RoaringBitmap groupBit;
        for (Entry<Long, List<Integer>> rEntry : licUserRelMap.entrySet()) {
            groupBitAdd = rEntry.getValue().stream().mapToInt(i -> i).toArray();
            groupId = rEntry.getKey();
            groupBit = bitMap.get(groupId);
            if (isAddAction) {
                groupBit.add(groupBitAdd);
            } else {
                RoaringBitmap bit = RoaringBitmap.bitmapOf(groupBitAdd);
                bit.runOptimize();
                groupBit.andNot(bit);
            }
            // runOptimize after each change compacts the bitmap before it is serialized, stored
            // and signed.
            groupBit.runOptimize();
            byte[] serRoaringBitmap = serRoaringBitmap(groupBit);
            licUserRelInfos.add(new LicUserRelInfo(groupId, serRoaringBitmap));
            String bitMapString = Arrays.stream(groupBit.toArray()).mapToObj(String::valueOf)
                    .collect(Collectors.joining(""));
            bitMapCacheMap.put(String.valueOf(groupId), bitMapString);
        }
        JSONObject data = generateSignatureForScheme(bitMapCacheMap, isUpdating);
        licUserRelInfos.forEach(info -> info.sign = data.getString(String.valueOf(info.groupId)));
        return licUserRelInfos;
    }

    private static JSONObject signBitMapData(Map<String, String> bitMap, String tenantId,
                                             String accountId) {
        // Signing for another account: a successful reply that has a data field is returned whole,
        // and the caller reads data from it. A missing data field or an unsuccessful call throws,
        // using the service's description when one is given.
        JSONObject jsonObject = PermissionServiceHelper.generateSignature(bitMap, tenantId, accountId);
        if (Boolean.TRUE.equals(jsonObject.getBoolean(SUCCESS_KEY))) {
            if (jsonObject.containsKey(DATA_KEY)) {
                return jsonObject;
            }
            KDBizException dataNotExist = new KDBizException(
                    ResManager.loadKDString("许可签名数据不存在。", "LicenseUserRelEngine_8", APP_ID));
            LOG.error(String.format("数据中心【%s】许可签名数据DATA不存在...", accountId), dataNotExist);
            throw dataNotExist;
        }
        String description = jsonObject.getString(DESCRIPTION_KEY);
        final KDBizException signException;
        if (StringUtils.isBlank(description)) {
            signException = new KDBizException(
                    ResManager.loadKDString("许可加签功能未实现。", "LicenseUserRelEngine_7", APP_ID));
        } else {
            signException = new KDBizException(description);
        }
        LOG.error(String.format("数据中心【%s】许可加签失败...", accountId), signException);
        throw signException;
    }

    private static JSONObject generateSignatureForScheme(Map<String, String> bitMapCacheMap, boolean isUpdating) {
        // With isUpdating, the id of the LICENCE-SIGNATURE scheme is read from
        // t_perm_encryptionscheme and signing uses that id; otherwise it goes by the scheme
        // number. No scheme row leaves the reply null, which is reported as signing not
        // implemented. On success the data object, mapping group id string to signature, is
        // returned.
        JSONObject jsonObject = null;
        if (isUpdating) {
            try (DataSet schemes = DB.queryDataSet("queryLicenseScheme", DBRoute.base,
                    "select fid from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE' ")) {
                if (schemes != null && !schemes.isEmpty()) {
                    jsonObject = PermissionServiceHelper.generateSignature(bitMapCacheMap, schemes.next().getLong("fid"));
                }
            }
        } else {
            jsonObject = PermissionServiceHelper.generateSignature(bitMapCacheMap, SIGNATURE_SCHEME);
        }
        if (null == jsonObject) {
            throw new KDBizException(ResManager.loadKDString("许可加签功能未实现。", "LicenseUserRelEngine_7", APP_ID));
        }

        String accountId = RequestContext.get().getAccountId();
        if (jsonObject.getBooleanValue(SUCCESS_KEY)) {
            JSONObject data = jsonObject.getJSONObject(DATA_KEY);
            if (Objects.nonNull(data)) {
                return data;
            }
            KDBizException dataNotExist = new KDBizException(
                    ResManager.loadKDString("许可签名数据不存在。", "LicenseUserRelEngine_8", APP_ID));
            LOG.error(String.format("数据中心【%s】许可签名数据DATA不存在...", accountId), dataNotExist);
            throw dataNotExist;
        }
        String description = jsonObject.getString(DESCRIPTION_KEY);
        final KDBizException signException;
        if (StringUtils.isBlank(description)) {
            signException = new KDBizException(
                    ResManager.loadKDString("许可加签功能未实现。", "LicenseUserRelEngine_7", APP_ID));
        } else {
            signException = new KDBizException(description);
        }
        LOG.error(String.format("数据中心【%s】许可加签失败...", accountId), signException);
        throw signException;
    }

    private static void addAssignLogs(List<LicUserRelInfo> licUserRelInfos, Map<Long, List<Integer>> licUserRelMap
            , Date cDate) {
        // Gathers the user indexes of every group left in the list and maps them to user ids
        // through t_lic_userbitmapindex. One assign log is written per index, with the current
        // user as operator; an index with no row gets a null user id. Logs are sent once 10000 or
        // more have accumulated after a group, and the rest are sent at the end.
        if (CollectionUtils.isEmpty(licUserRelInfos)) {
            return;
        }
        List<Integer> userBitMapIndexs = new ArrayList<>(10);
        licUserRelInfos.forEach(info -> userBitMapIndexs.addAll(licUserRelMap.get(info.groupId)));
        Map<Integer, Long> userIds = queryUserIdsByBitIndex(userBitMapIndexs);
        final Long currUserId = RequestContext.get().getCurrUserId();
        String description = ResManager.loadKDString("许可分组加签失败。", "LicenseUserRelEngine_5", APP_ID);
        List<LicenseAssignLog> assignLogs = new ArrayList<>(16);
        final ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        for (LicUserRelInfo info : licUserRelInfos) {
            List<Integer> users = licUserRelMap.get(info.groupId);
            if (CollectionUtils.isEmpty(users)) {
                continue;
            }

            for (Integer userId : users) {
                LicenseAssignLog assignLog = new LicenseAssignLog(cDate, currUserId, userIds.get(userId), description,
                        4, 1, info.groupId, false);
                assignLogs.add(assignLog);
            }

            int size = assignLogs.size();
            if (size >= 10000) {
                licenseService.addAssignLogs(assignLogs);
                assignLogs.clear();
            }
        }
        if (!assignLogs.isEmpty()) {
            licenseService.addAssignLogs(assignLogs);
        }
    }

    /**
     * Does nothing for an empty batch. Otherwise it runs the batch, removes the affected ids'
     * cache fields and rebuilds them from the table; a failure marks rollback and is rethrown as
     * KDBizException. The caller's lic_modify lock is taken again inside the rebuild, so that lock
     * must let its holding thread enter again.
     */
    private static void executeBitMapBatch(Collection<Long> groupIds, String sql, List<Object[]> batchUpdateDatas) {
        if (CollectionUtils.isEmpty(batchUpdateDatas)) {
            return;
        }

        TXHandle requiresNew = TX.required("save_or_update_lic_rel_bit_tx");
        try {
            DB.executeBatch(DBRoute.base, sql, batchUpdateDatas);
            String quickGroupBitMap = LicenseCacheMrg.getType4UserGroupBitMap();
            String[] array = groupIds.stream().map(String::valueOf).toArray(String[]::new);
            bitMapCache.remove(quickGroupBitMap, array);
            rebuildCurrAccountLicRelBit(new HashSet<>(groupIds));
        } catch (Exception e) {
            requiresNew.markRollback();
            LOG.error("存储位图信息异常", e);
            throw new KDBizException(ResManager.loadKDString("存储许可关系位图信息异常，请联系管理员。", "LicenseUserRelEngine_0", APP_ID));
        } finally {
            requiresNew.close();
        }
    }

    /**
     * Returns a map from bitmap index to user id for the given indexes; an index with no row is
     * simply absent from the map.
     */
    public static Map<Integer, Long> queryUserIdsByBitIndex(List<Integer> userBitMapIndexs) {
        if (CollectionUtils.isEmpty(userBitMapIndexs)) {
            return Collections.emptyMap();
        }
        SqlBuilder queryBuilder = new SqlBuilder();
        queryBuilder.append("select fid, FBitMapIndex from t_lic_userbitmapindex where");
        queryBuilder.appendIn("FBitMapIndex", userBitMapIndexs.toArray());
        Map<Integer, Long> userIds = DB.query(DBRoute.base, queryBuilder, rs -> {
            Map<Integer, Long> data = new HashMap<>(16);
            while (rs.next()) {
                data.put(rs.getInt("FBitMapIndex"), rs.getLong("fid"));
            }
            return data;
        });
        return userIds;
    }

    /**
     * 序列化位图
     *
     * @param bit bitmap
     * @return byte数组
     */
    public static byte[] serRoaringBitmap(RoaringBitmap bit) {
        // Writes the bitmap, with its class, through a pooled Kryo into a buffer that starts at
        // 1024 bytes and has no upper limit, then returns a copy holding only the written bytes.
        // Failures become KDBizException, and the Kryo is always returned to the pool.
        Kryo kryo = kryoPool.obtain();
        try (Output output = new Output(1024, -1)) {
            kryo.writeObjectOrNull(output, bit, bit.getClass());
            output.flush();
            return output.toBytes();
        } catch (Exception e) {
            LOG.error("序列化RoaringBitmap时遇到异常。", e);
            throw new KDBizException(
                    ResManager.loadKDString("序列化用户许可数据失败，请联系管理员。", "LicenseUserRelEngine_1", APP_ID));
        } finally {
            kryoPool.free(kryo);
        }
    }

    /**
     * 反序列化位图
     *
     * @param byteArr byte数组
     * @return bitmap
     */
    public static RoaringBitmap desRoaringBitmapByteArr(byte[] byteArr, String accountId, Long groupId) {
        // Reads a nullable RoaringBitmap from the bytes with a pooled Kryo. A read error and a
        // null result both raise the same KDBizException; a null result also logs the account and
        // group, either of which may itself be null. The bitmap is run-optimized before it is
        // returned.
        Kryo kryo = kryoPool.obtain();
        RoaringBitmap bit;
        try (Input input = new Input()) {
            if (byteArr != null) {
                input.setBuffer(byteArr);
            }
            bit = kryo.readObjectOrNull(input, RoaringBitmap.class);
        } catch (Exception e) {
            LOG.error("反序列化RoaringBitmap异常", e);
            throw new KDBizException(
                    ResManager.loadKDString("反序列化用户许可数据失败，请联系管理员。", "LicenseUserRelEngine_2", APP_ID));
        } finally {
            kryoPool.free(kryo);
        }
        if (null == bit) {
            KDBizException deserializeError = new KDBizException(
                    ResManager.loadKDString("反序列化用户许可数据失败，请联系管理员。", "LicenseUserRelEngine_2", APP_ID));
            LOG.error(String.format("bit为null，数据中心【%s】，许可分组【%s】，反序列化许可失败：", accountId, groupId),
                    deserializeError);
            throw deserializeError;
        }
        bit.runOptimize();
        return bit;
    }

    /**
     * 许可关系信息
     * 添加了签名信息
     */
    private static final class LicUserRelInfo {
        /**
         * Holds the group id, the serialized bitmap and its signature. sign stays null until
         * buildRelInfos, buildEmptyRelInfos or applyBitMapChanges fill it from the signature
         * reply.
         */
        private Long groupId;
        private byte[] bytes;
        private String sign;

        private LicUserRelInfo(Long groupId, byte[] serRoaringBitmap) {
            super();
            this.groupId = groupId;
            this.bytes = serRoaringBitmap;
        }
    }

    public static int getMaxUserBitMapIndex() {
        // Returns the highest fbitmapindex across all accounts of the tenant by querying each
        // account's database directly. It starts at 0, and an empty table adds 0 because JDBC
        // getInt returns 0 for SQL NULL. A missing DB configuration or any query failure throws
        // KDException.
        int max = 0;
        List<Account> allAccounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        for (Account account : allAccounts) {
            Properties prop = AccountUtils.getTenantDBInfo(account);
            if (prop == null) {
                throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
            }

            Connection connection = null;
            PreparedStatement pstm = null;
            ResultSet resultSet = null;
            try {
                connection = MCDBUtil.getConnection(account, prop);
                pstm = connection.prepareStatement("select MAX(fbitmapindex) bitmapindex from t_lic_userbitmapindex");
                resultSet = pstm.executeQuery();
                if (resultSet.next()) {
                    max = Integer.max(max, resultSet.getInt("bitmapindex"));
                }
            } catch (SQLException e) {
                LOG.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection,
                        ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } catch (Exception e) {
                LOG.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection,
                        ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
            } finally {
                SQLUtils.cleanup(resultSet, pstm, connection);
            }
        }
        return max;
    }

    /**
     * 已弃用，始终返回空map.
     */
    @Deprecated
    public static Map<String, Integer> getUserBitMapIndex(final List<String> characteristics) {
        return Collections.emptyMap();
    }

    public static Map<Long, Integer> getUserBitMapIndex(final Set<Long> userIds) {
        // Resolves each user's bitmap index in three stages: an existing valid index record, then
        // an index the same person already holds in another account, then a new index after the
        // cached maximum. Records that fail validation are deleted and treated as missing. A null
        // or empty set returns an empty map.
        if (null == userIds || userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> userSetIndex = new HashMap<>(userIds.size());
        Set<Long> refUsers = new HashSet<>(userIds);
        Set<Long> errorUsersIds = new HashSet<>(userIds.size());
        // Records come back keyed by user. A record failing isValidData is collected for deletion,
        // and its user stays unresolved.
        Map<Long, UserIndex> userIndexList = UserIndexUtil.getUserIndexListBySet(userIds);
        Long userId;
        for (UserIndex userIndex : userIndexList.values()) {
            userId = userIndex.getUserId();
            if (!userIndex.isValidData()) {
                errorUsersIds.add(userId);
                continue;
            }
            refUsers.remove(userId);
            userSetIndex.put(userId, userIndex.getIndex());
        }

        if (!errorUsersIds.isEmpty()) {
            // 删除脏数据
            DeleteServiceHelper.delete("lic_userbitmapindex"
                    , new QFilter("id", "in", errorUsersIds).toArray());
            errorUsersIds.clear();
        }

        // The first pass runs without a lock; only users still unresolved go through the locked
        // second pass.
        if (refUsers.isEmpty()) {
            return userSetIndex;
        }
        // The second pass reads again under a global lock inside a new transaction, because
        // another thread may have created indexes in the meantime. Any exception inside rolls the
        // transaction back, and the method still returns whatever it has resolved so far.
        TXHandle getUserIdIndexTX = TX.requiresNew("getUserBitMapIndex");
        try {
            final DLock genIndexLock = DLock.createReentrant("lic_getUserBitMapIndex");
            try {
                genIndexLock.lock();
                userIndexList = UserIndexUtil.getUserIndexListBySet(refUsers);
                for (UserIndex userIndex : userIndexList.values()) {
                    userId = userIndex.getUserId();
                    if (!userIndex.isValidData()) {
                        errorUsersIds.add(userId);
                        continue;
                    }
                    refUsers.remove(userId);
                    userSetIndex.put(userId, userIndex.getIndex());
                }
                if (!errorUsersIds.isEmpty()) {
                    // 删除脏数据
                    DeleteServiceHelper.delete("lic_userbitmapindex"
                            , new QFilter("id", "in", errorUsersIds).toArray());
                }
                if (refUsers.isEmpty()) {
                    return userSetIndex;
                }

                // indexes holds every index already used in this account, so an index taken over
                // from another account cannot collide with one in use here.
                Set<Integer> indexes = queryExistingBitIndexes();
                final String tenantId = RequestContext.get().getAccountId();
                Map<Long, Integer> bulkSaveIndex = new HashMap<>(refUsers.size());
                List<User> allUser = UserUtil.getUserListBySet(refUsers);
                Map<String, Long> userEncrypts = new HashMap<>(allUser.size());
                Map<String, String> loginCodes = LicenseUtil.getUniqueCharacteristic();
                // Local users are keyed by their value for the fieldNum characteristic. Other
                // accounts' rows are matched on the column named by the field characteristic.
                String numberCode = loginCodes.get("fieldNum");
                String nameCode = loginCodes.get("field");
                for (User user : allUser) {
                    String data = user.getFieldNumData(numberCode);
                    if (StringUtils.isBlank(data)) {
                        continue;
                    }
                    userEncrypts.put(data, user.getUserId());
                }

                List<Account> allAccounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
                // Each other account's enabled, non-forbidden users are read together with their
                // index. Rows whose value matches no local user, or whose index is already used
                // here, are ignored.
                for (Account account : allAccounts) {
                    if (account.getAccountId().equals(tenantId)) {
                        continue;
                    }
                    Properties prop = AccountUtils.getTenantDBInfo(account);
                    if (prop == null) {
                        LOG.error(ErrorCodeUtils.getDBIntralError());
                        throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
                    }

                    Connection connection = null;
                    PreparedStatement pstm = null;
                    ResultSet resultSet = null;
                    try {
                        connection = MCDBUtil.getConnection(account, prop);
                        String sql = "select tlu.fbitmapindex fbitmapindex, tsu.fphone fphone, tsu.femail femail, tsuu.fusername fusername from "
                                + "t_lic_userbitmapindex tlu inner join t_sec_user tsu on tsu.fid = tlu.fid "
                                + "inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid "
                                + "where tsu.fenable = '1' and tsuu.fisforbidden = '0'";
                        pstm = connection.prepareStatement(sql);
                        resultSet = pstm.executeQuery();
                        while (resultSet.next()) {
                            String userEncrypt = resultSet.getString(nameCode);
                            int existIndex = resultSet.getInt("fbitmapindex");
                            if (!userEncrypts.containsKey(userEncrypt) || indexes.contains(existIndex)) {
                                continue;
                            }
                            userId = userEncrypts.get(userEncrypt);
                            Integer index = bulkSaveIndex.get(userId);
                            // When one user matches several rows, the largest index is kept; for
                            // example, candidates 8 and then 12 keep 12.
                            if (index != null && index >= existIndex) {
                                continue;
                            }
                            bulkSaveIndex.put(userId, existIndex);
                            refUsers.remove(userId);
                        }
                    } catch (Exception e) {
                        LOG.error(e);
                        throw new KDException(e, BosErrorCode.sQLConnection,
                                ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
                    } finally {
                        SQLUtils.cleanup(resultSet, pstm, connection);
                    }
                }

                if (!bulkSaveIndex.isEmpty()) {
                    userSetIndex.putAll(bulkSaveIndex);
                }
                // Users still without an index get consecutive new ones after the cached maximum,
                // and that maximum is advanced by their count; for example, maximum 100 and three
                // users give 101, 102 and 103.
                if (!refUsers.isEmpty()) {
                    int maxUserBitMapIndex = LicenseCache.getMaxUserBitMapIndex();
                    LicenseCache.IncrStepMaxUserBitMapIndex(refUsers.size());
                    for (Long refUser : refUsers) {
                        maxUserBitMapIndex++;
                        userSetIndex.put(refUser, maxUserBitMapIndex);
                        bulkSaveIndex.put(refUser, maxUserBitMapIndex);
                    }
                }

                // New records are saved in chunks sized by the ORM object limit, each with id,
                // index and an encoded "id_index" ciphertext such as 5_101. Save errors are logged,
                // the transaction is rolled back and those users are left out of the returned map.
                if (!bulkSaveIndex.isEmpty()) {
                    try {
                        List<DynamicObject> bulkSave = new ArrayList<>(bulkSaveIndex.size());
                        int ormMaxObjectsCount = LicenseUtil.getOrmMaxObjectsCount();
                        int counter = 0;
                        for (Entry<Long, Integer> entry : bulkSaveIndex.entrySet()) {
                            counter++;
                            if (counter == ormMaxObjectsCount) {
                                counter = 0;
                                SaveServiceHelper.save(bulkSave.toArray(new DynamicObject[] {}));
                                bulkSave = new ArrayList<>(ormMaxObjectsCount);
                            }
                            DynamicObject userDo = BusinessDataServiceHelper.newDynamicObject("lic_userbitmapindex");
                            Long key = entry.getKey();
                            Integer value = entry.getValue();
                            userDo.set("id", key);
                            userDo.set("bitmapindex", value);
                            userDo.set("ciphertext", Encrypters.encode(key + "_" + value));
                            bulkSave.add(userDo);
                        }
                        SaveServiceHelper.save(bulkSave.toArray(new DynamicObject[] {}));
                    } catch (Exception e) {
                        LOG.error("save userBitmapIndexs error.", e);
                        userSetIndex.keySet().removeAll(bulkSaveIndex.keySet());
                        getUserIdIndexTX.markRollback();
                    }
                }
            } finally {
                if (null != genIndexLock) {
                    genIndexLock.close();
                }
            }
        } catch (Exception e) {
            getUserIdIndexTX.markRollback();
        } finally {
            getUserIdIndexTX.close();
        }
        return userSetIndex;
    }

    private static Set<Integer> queryExistingBitIndexes() {
        // Reads every bitmap index in the current account into a set presized for 10240 entries.
        String sql = "select fbitmapindex from t_lic_userbitmapindex";
        Set<Integer> indexes = DB.query(DBRoute.base, sql, rs -> {
            Set<Integer> data = new HashSet<>(10240);
            while (rs.next()) {
                data.add(rs.getInt("fbitmapindex"));
            }
            return data;
        });
        return indexes;
    }
}
