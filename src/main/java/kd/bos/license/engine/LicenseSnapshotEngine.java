/*
 * Backs up the license tables into one AES-encrypted JSON row of T_LIC_Snapshot, and restores
 * lic_license, its details and its group apps from such a row before reconciling user assignments
 * and reloading caches. backUpSnapshot reads the formal or trial tables into a
 * LicenseGeneralSnapshot. restoreLicenseData reverses this inside a transaction and a lock, hands
 * the group totals to updateAssignStatus or updateAssignStatusAcrossAccounts, and can replay the
 * same text on the tenant's other accounts through restoreSnap. Each write deletes the row of its
 * FSNAPSHOTTYPE before inserting. A CheckRecord stop list of productNo#millis entries marks
 * licenses as stopped.
 */
package kd.bos.license.engine;

import com.alibaba.fastjson.JSON;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.LicenseUpdateService;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.updatelic.UserLicenseGroup;
import kd.bos.license.config.AESUtil;
import kd.bos.license.handshake.record.CheckRecord;
import kd.bos.license.pojo.HuaWeiAuthSnapshot;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseProductUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 许可快照引擎
 */
public class LicenseSnapshotEngine {

    /**
     * Property names used by the ORM code: GROUP_FIELD is the group property set on each
     * lic_licensedetail entry during restore, SYNC_STATUS_FIELD filters lic_userlicensegroup rows
     * by sync status, and STATUS_FIELD selects enabled lic_stddevcfg rows in
     * disableExcessStddevCfg.
     */
    private static final String GROUP_FIELD = "group";
    private static final String PHONE_FIELD = "phone";
    private static final String EMAIL_FIELD = "email";
    private static final String USERNAME_FIELD = "username";
    private static final String SYNC_STATUS_FIELD = "syncstatus";
    private static final String STATUS_FIELD = "status";

    /**
     * 用户许可分组关系表单标识
     */
    private static final String USER_LICENSE_GROUP_TABLE = "lic_userlicensegroup";

    /**
     * 快照表单标识
     */
    private static final String SNAPSHOT_TABLE = "lic_snapshot";

    /**
     * Text written into the comment of a lic_stddevcfg row disabled by disableExcessStddevCfg when
     * the restored total under group 252 is smaller than the number of enabled configs.
     * REDUCE_MODULE is used instead when that total is zero or absent.
     */
    private final static String REDUCE_COUNT = "reduce_count";

    private final static String REDUCE_MODULE = "reduce_module";

    /**
     * Key of the CheckRecord entry that holds the stop list. It is product numbers joined by ';',
     * each optionally followed by '#' and a millisecond timestamp, read by getStopLicenseRecord
     * and rewritten by appendStopLicenses.
     */
    private static final String STOP_LICENSE_NO_KEY = "STOP_LICENSE_NO";

    private static final Log LOG = LogFactory.getLog(LicenseSnapshotEngine.class);

    /**
     * Incremented once at the start of every restoreLicenseData call, including calls that return
     * early or fail, so it counts restore attempts rather than successes.
     */
    public static final KDCounter counter = KDCounter.build("update_license_counter", "Update License Counter");

    /**
     * 备份临时许可
     */
    public static boolean backUpTrial() {
        return backUpSnapshot(Boolean.TRUE);
    }

    /**
     * 备份正式许可
     */
    public static boolean backUp() {

        return backUpSnapshot(Boolean.FALSE);
    }

    /**
     * 备份系统许可，与正式许可备份相同
     */
    public static boolean backUpSystem() {
        return backUpSnapshot(Boolean.FALSE);
    }

    /**
     * Returns null instead of throwing when the formatter or text is missing or the text does not
     * match the pattern. Parse errors are only logged, so callers get null for any unreadable
     * value.
     */
    private static Date parseDate(SimpleDateFormat dateFormat, String timeStr) {
        if (null == dateFormat || StringUtils.isEmpty(timeStr)) {
            return null;
        }
        try {
            return dateFormat.parse(timeStr);
        } catch (Exception e) {
            LOG.error("日期转换异常", e);
            return null;
        }
    }

    /**
     * Builds and stores the formal or trial snapshot; a null flag returns false and touches
     * nothing. The four table names pick which physical license tables feed the query. isTrialStr
     * is written as both FISTRIAL and FSNAPSHOTTYPE, so a trial backup lands in type '1' and a
     * formal one in type '0'. Returns false for a null flag or when building or saving throws. The
     * steps after the save run outside that catch.
     */
    private static boolean backUpSnapshot(Boolean isTrial) {
        if (isTrial == null) {
            return false;
        }
        String dbRoute = "t_lic_license";
        String licenseDetailTable = "t_lic_licensedetail";
        String licenseGroupAppsTable = "t_lic_licensegroupapps";
        String userLicenseGroupTable = "t_lic_userlicensegroup";
        String isTrialStr = "0";
        if (isTrial == true) {
            dbRoute = "t_lic_license_trial";
            licenseDetailTable = "t_lic_licdetail_trial";
            licenseGroupAppsTable = "t_lic_licgroupapps_trial";
            userLicenseGroupTable = "t_lic_userlicgroup_trial";
            isTrialStr = "1";
        }
        if (!isTrial) {
            // 系统快照内容为空时，直接以其写入许可快照并返回
            String snapshot = DB.query(DBRoute.base,
                "SELECT FDATA FROM T_LIC_SNAPSHOT WHERE FSNAPSHOTTYPE = '2' ",
                rs -> rs.next() ? rs.getString("FDATA") : " ");
            // Only the formal path reads the type '2' row. When its FDATA is empty, that text is
            // written as the type '0' row and the method returns at once, skipping the table read,
            // the legal-person recomputation and the operation log.
            if (StringUtils.isEmpty(snapshot)) {
                DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ?",
                    new Object[] {isTrialStr});
                DB.execute(DBRoute.base,
                    "INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)",
                    new Object[] {DB.genLongId("T_LIC_Snapshot"), snapshot, new Date(), isTrialStr,
                        isTrialStr});
                LOG.info("LicenseSnapshotEngine.backUp snapshot:{},isTrialStr:{}", snapshot,
                    isTrialStr);
                return true;
            }
        }
        // 获取最新的停用的许可产品序列号
        Set<String> stopedProductSns = getStopLicenseRecord();
        // Reduces the stop list to the latest timestamp per product. An entry without '#', or
        // whose suffix is not a number, counts as stopped at the current time. For example
        // 'P1#500' and 'P1#900' collapse to P1 -> 900, while a bare 'P2' maps to now.
        Map<String, Long> stopedProductMaxMap = new HashMap<>(stopedProductSns.size());
        for (String sn : stopedProductSns) {
            if (sn == null) {
                continue;
            }
            String[] split = sn.split("#", 2);
            String productSn = split[0];
            long createTime = TimeServiceHelper.getTimeStamp();
            if (split.length > 1) {
                try {
                    createTime = Long.parseLong(split[1]);
                } catch (NumberFormatException ignore) {
                }
            }
            stopedProductMaxMap.put(productSn,
                Math.max(createTime, stopedProductMaxMap.getOrDefault(productSn, 0L)));
        }
        // One formatter is shared by every row of the query below. SimpleDateFormat is not
        // thread-safe, so it stays local to this call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The lock name includes the account id, so concurrent backups in one account run one
        // after another while other accounts proceed. try-with-resources releases the lock on
        // every exit, including exceptions.
        try (DLock lock = DLock.create("LicenseSnapShot_" + RequestContext.get().getAccountId())) {
            lock.lock();
            StringBuilder sql = new StringBuilder(300);
            // The left joins yield one row per license, detail entry and group app, repeating the
            // license and detail columns on each row. A license with no detail still yields one
            // row with null entry columns, and the row loop uses that to stop early for it.
            sql.append(
                "SELECT tll.ftid,tll.fid fid,tll.ftype ftype,tll.fprodinstcode fprodinstcode,tll.fproductid fproductid,tll.fproductno fproductno,tll.fsoftwarecode fsoftwarecode,tll.findustry findustry,")
                .append(
                    "tll.fproductversion fproductversion,tll.factivedate factivedate,tll.fexpdate fexpdate,tll.fsoftwarename fsoftwarename,tll.fprodid fprodid,tll.fname fname,tll.fscenetype fscenetype,tlld.fentryid fentryid,tlld.fgroupid fgroupid,")
                .append(
                    "tlld.ftotalcount ftotalcount,tlld.fassignedcount fassignedcount,tlld.fremaincount fremaincount,tlld.fbegindate fbegindate,tlld.fenddate fenddate,tllga.fbizappid fbizappid,tllga.fmodulebegindate,tllga.fmoduleenddate,tlm.fnumber fmodulenumber from ")
                .append(dbRoute).append(" tll LEFT JOIN ").append(licenseDetailTable)
                .append(" tlld on tll.fid = tlld.fid LEFT JOIN ").append(licenseGroupAppsTable)
                .append(" tllga ON tllga.fentryid = tlld.fentryid ")
                .append(" LEFT join t_lic_module tlm on tlm.fid = tllga.fmoduleid");
            // huaWeiMap is keyed by product number and supplies each license's ftids list.
            // licenseDataCache is keyed by product instance code and supplies the stored original
            // license text.
            Map<String, List<HuaWeiAuthSnapshot>> huaWeiMap = LicenseCache.getHuaWei(isTrial);
            Map<String, String> licenseDataCache = LicenseCache.getLicenseDataCache();
            // 构建许可信息
            List<LicenseSnapshot> licenseSnapshots =
                DB.query(DBRoute.base, sql.toString(), rs -> {
                    List<LicenseSnapshot> snapshotList = new ArrayList<>(4);
                    // These maps fold the repeated joined rows. The first row with a new fid
                    // creates the LicenseSnapshot, the first row with a new entry id creates its
                    // detail, and later rows only add group apps. snapshotList keeps the licenses
                    // in the order they first appear.
                    Map<Long, LicenseSnapshot> mapInst = new HashMap<>(4);
                    Map<Long, LicenseDetailSnapshot> mapDetail = new HashMap<>(16);
                    // appSet is seeded with null, '0', '' and ' ', so those placeholder values
                    // never count as a new app or module. It is shared by the whole result set and
                    // is not reset for each detail.
                    Set<String> appSet = new HashSet<>(16);
                    appSet.add(null);
                    appSet.add("0");
                    appSet.add("");
                    appSet.add(" ");
                    while (rs.next()) {
                        long key = rs.getLong("fid");
                        LicenseSnapshot snapshot = mapInst.get(key);
                        if (snapshot == null) {
                            String type = rs.getString("ftype");
                            String prodinstcode = rs.getString("fprodinstcode");
                            String productid = rs.getString("fproductid");
                            String productno = rs.getString("fproductno");
                            String softwarecode = rs.getString("fsoftwarecode");
                            String industry = rs.getString("findustry");
                            String productversion = rs.getString("fproductversion");
                            java.sql.Date activedate = rs.getDate("factivedate");
                            java.sql.Date expdate = rs.getDate("fexpdate");
                            String softwarename = rs.getString("fsoftwarename");
                            String prodid = rs.getString("fprodid");
                            String name = rs.getString("fname");
                            String ftid = rs.getString("ftid");
                            // Missing cache entries become empty collections, so the constructor
                            // and setters below get an empty list or null fields instead of
                            // failing on a null map.
                            List<HuaWeiAuthSnapshot> ftids = huaWeiMap.get(productno);
                            if (null == ftids) {
                                ftids = Collections.emptyList();
                            }
                            // Extended attributes come from a per-product cache rather than from
                            // the joined tables. A missing key leaves the matching snapshot field
                            // null, and validateCodeLogin becomes false.
                            Map<String, String> licEx = LicenseCacheMrg
                                .getCache(LicenseCacheMrg.getLicExtField(productno));
                            if (null == licEx) {
                                licEx = Collections.emptyMap();
                            }
                            Date licCreateDate = parseDate(simpleDateFormat, licEx.get("licCreateDate"));
                            snapshot = new LicenseSnapshot(key, type, prodinstcode, productid, productno, softwarecode,
                                industry, productversion, activedate, expdate, softwarename, prodid, name, ftid, ftids);
                            snapshot.setSceneType(rs.getString("fscenetype"));
                            snapshot.setLicenseOriginal(licenseDataCache.get(prodinstcode));
                            snapshot.setLicCreateDate(licCreateDate);
                            snapshot.setReportSecretVersion(licEx.get("reportSecretVersion"));
                            snapshot.setDeployType(licEx.get("deployType"));
                            snapshot.setLicReportSecret(licEx.get("licReportSecret"));
                            snapshot.setLicenseNonce(licEx.get("licenseNonce"));
                            snapshot.setCoreInfoSign(licEx.get("coreInfoSign"));
                            snapshot.setLicHandPublicKey(licEx.get("licHandPublicKey"));
                            snapshot.setLicExpireDate(parseLongOrNull(licEx.get("licExpireDate")));
                            snapshot.setValidateCodeLogin(
                                Boolean.parseBoolean(licEx.get("validateCodeLogin")));
                            // A license is stopped when its product has a stop time at or after
                            // the license creation time. For example, with a stop entry of 900, a
                            // license created at 800 or 900 is stopped, while one created at 1000
                            // stays active.
                            snapshot.setStop(
                                stopedProductMaxMap.containsKey(productno) && licCreateDate
                                    .getTime() <= stopedProductMaxMap.get(productno));

                            mapInst.put(key, snapshot);
                            snapshotList.add(snapshot);
                        }

                        String entryid = rs.getString("fentryid");
                        // A license row without a detail entry contributes only the license
                        // itself.
                        if (StringUtils.isEmpty(entryid)) {
                            continue;
                        }
                        long id = Long.parseLong(entryid);
                        LicenseDetailSnapshot detailSnapshot = mapDetail.get(id);
                        if (detailSnapshot == null) {
                            long groupId = rs.getLong("fgroupid");
                            int totalcount = rs.getInt("ftotalcount");
                            int assignedcount = rs.getInt("fassignedcount");
                            int remaincount = rs.getInt("fremaincount");
                            java.sql.Date begindate = rs.getDate("fbegindate");
                            java.sql.Date enddate = rs.getDate("fenddate");

                            detailSnapshot = new LicenseDetailSnapshot(groupId, totalcount,
                                assignedcount, remaincount, begindate, enddate);

                            mapDetail.put(id, detailSnapshot);
                            snapshot.getDetailSnapshotList().add(detailSnapshot);
                        }

                        String bizappId = rs.getString("fbizappid");
                        String module = rs.getString("fmodulenumber");
                        // A group app is added when its bizapp or its module value has not yet
                        // been seen anywhere in the result set. Because || short-circuits, a new
                        // bizapp keeps the module out of appSet. For example, row (A, M1) records
                        // only A, and a later row (B, M1) is still added because B is new.
                        if (appSet.add(bizappId) || appSet.add(module)) {
                            // Missing module dates fall back to the detail's begin and end dates
                            // from the same row.
                            java.sql.Date modulebegindate = rs.getDate("fmodulebegindate");
                            if (modulebegindate == null) {
                                modulebegindate = rs.getDate("fbegindate");
                            }
                            java.sql.Date moduleenddate = rs.getDate("fmoduleenddate");
                            if (moduleenddate == null) {
                                moduleenddate = rs.getDate("fenddate");
                            }

                            detailSnapshot.getAppSnapshotList().add(
                                new LicenseGroupAppSnapshot(bizappId, module, modulebegindate,
                                    moduleenddate));
                        }
                    }
                    return snapshotList;
                });

            // 构建NUWA信息
            LicenseGeneralSnapshot generalSnapshot = new LicenseGeneralSnapshot();
            generalSnapshot.setLicenseSnapshots(licenseSnapshots);
            // Trial flags come from the trial cache map. isTemLic must be exactly '1' to be true,
            // while the watermark is shown unless the value is exactly '0', so a missing key turns
            // it on.
            if (isTrial) {
                Map<String, String> cache = LicenseCacheMrg
                    .getCache(LicenseCacheMrg.getType4isTemporaryLicenseTrial());
                generalSnapshot.setTempLic("1".equals(cache.get("isTemLic")));
                generalSnapshot.setShowWaterMark(!"0".equals(cache.get("isShowWaterMark")));
                generalSnapshot.setSceneType(cache.get("sceneType"));
            } else {
                generalSnapshot.setTempLic(LicenseEnvironmentUtil.isTemLic());
                generalSnapshot.setShowWaterMark(LicenseEnvironmentUtil.isShowWaterMark());
                generalSnapshot.setSceneType(LicenseEnvironmentUtil.getSceneType());
            }

            // 新增租户id
            generalSnapshot.setTenantId(RequestContext.get().getTenantId());

            // 清除原数据并保存
            DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ?",
                new Object[] {isTrialStr});
            // FDATA holds the AES-encrypted JSON of generalSnapshot, the format every reader in
            // this class decrypts. The tenant id stamped just above lets restoreLicenseData and
            // checkCurrTenantLicSnapshot reject this snapshot in another tenant, unless that id is
            // blank.
            String snapshotStr = AESUtil.encrypt(SerializationUtils.toJsonString(generalSnapshot));
            DB.execute(DBRoute.base,
                "INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)",
                new Object[] {DB.genLongId("T_LIC_Snapshot"), snapshotStr, new Date(), isTrialStr, isTrialStr});

            LOG.info("LicenseSnapshotEngine.backUp snapshot:{},isTrialStr:{}", generalSnapshot,
                isTrialStr);
        } catch (Exception e) {
            // Any failure while reading or saving is logged and reported as false, so the caller
            // continues.
            LOG.error("License Snapshot Generate Fail.", e);
            // 生成异常时不影响原有流程
            return false;
        }

        // Formal and system backups then recompute legal-person assignments when that feature is
        // enabled, and write an operation log. Trial backups skip both.
        if (!isTrial) {
            // 开启法人分配时重新计算法人权益
            if (LicenseServiceUtil.isEnableLegalPersonAssign()) {
                LicenseUpdateService.computeLegalPersonAssign();
            }
            OpLogAppInfo appInfo = new OpLogAppInfo();
            appInfo.setBizAppID("83bfebc8000037ac");
            appInfo.setBizObjID(SNAPSHOT_TABLE);
            appInfo.setOpDesc(
                new MultiLangEnumBridge("许可快照备份成功", "LicenseSnapshotEngine_11", "bos-license-business"));
            appInfo.setOpName("snapshotBackup",
                new MultiLangEnumBridge("快照备份", "LicenseSnapshotEngine_12", "bos-license-business"));
            LogServiceHelper.addLog(appInfo);
        }

        return true;
    }

    /**
     * Empty or non-numeric text gives null, so a malformed licExpireDate becomes an absent value
     * rather than an exception.
     */
    private static Long parseLongOrNull(String val) {
        if (StringUtils.isEmpty(val)) {
            return null;
        }
        try {
            return Long.valueOf(val);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Maps module number to module id over all t_lic_module rows; when a number repeats, the last
     * row read wins. Restore needs this because snapshots store module numbers, while the
     * group-app entries it saves take ids.
     */
    public static Map<String, String> getModuleNumberIdMap() {
        return DB.query(DBRoute.base, "select fid, fnumber from t_lic_module", rs -> {
            Map<String, String> numberId = new HashMap<>(1024);
            while (rs.next()) {
                numberId.put(rs.getString("fnumber"), rs.getString("fid"));
            }
            return numberId;
        });
    }

    /**
     * 恢复临时许可
     */
    public static boolean restoreTrial() {

        return restoreSnapshot(Boolean.TRUE, null, true);
    }

    /**
     * 恢复正式许可
     */
    public static boolean restore() {

        return restoreSnapshot(Boolean.FALSE, null, true);
    }

    /**
     * 恢复临时许可
     */
    public static boolean restoreTrial(List<UserLicenseGroup> errorData,
                                       boolean isPublish) {

        // Forwards the caller's publish flag, whereas the no-argument restores always publish.
        // errorData is passed on as userLicenseGroupBaks.
        return restoreSnapshot(Boolean.TRUE, errorData, isPublish);
    }

    /**
     * Restores the stored formal (type '0') or trial (type '1') snapshot. restoreLicenseData runs
     * inside the query callback while the snapshot result set is still open. An empty map means no
     * row existed, and a missing or false success value means the restore failed. In both cases
     * false is returned and the type '2' row is left as it was.
     */
    private static boolean restoreSnapshot(Boolean isTrial,
                                           List<UserLicenseGroup> userLicenseGroupBaks, boolean publish) {

        String snapshotSql = "select FDATA from T_LIC_Snapshot where fsnapshottype = '0'";
        if (isTrial == true) {
            snapshotSql = "select FDATA from T_LIC_Snapshot where fsnapshottype = '1'";
        }
        Map<String, Object> map = DB.query(DBRoute.base, snapshotSql, rs -> {

            Map<String, Object> result = new HashMap<>(2);
            if (rs.next()) {

                String data = rs.getString("FDATA");
                result.put("data", data);
                result.put("success", restoreLicenseData(data, publish, userLicenseGroupBaks));
                return result;
            }
            return result;
        });

        // 先恢复许可，检查许可恢复是否正常
        if (null == map || map.isEmpty()) {
            return false;
        }
        String data = (String) map.get("data");
        Object success = map.get("success");
        if (null == success || !(Boolean) success) {
            return false;
        }

        // 再恢复系统快照
        DeleteServiceHelper.delete("lic_snapshot", new QFilter("snapshottype", "=", "2").toArray());
        // Only a successful restore replaces the type '2' row, through the ORM, with the same
        // encrypted text that was just restored.
        DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject("lic_snapshot");
        snapshot.set("createtime", TimeServiceHelper.now());
        snapshot.set("data", data);
        snapshot.set("istrial", "0");
        snapshot.set("snapshottype", "2");
        SaveServiceHelper.save(new DynamicObject[] {snapshot});
        LOG.info("LicenseSnapshotEngine.restore.snapshot:{},snapshottype:2.", data);

        // 重新加载停用的产品
        Set<String> stopedProductSet = getStopLicenseRecord();
        // stopLicense re-marks the stopped products in the SYSTEM_SNAPSHOT row and may rewrite the
        // stop record. An empty stop list returns at once.
        stopLicense(stopedProductSet);
        return true;
    }


    /**
     * 验证当前租户ID
     * @param snapshotData 快照数据
     * @return true -> OK
     */
    public static boolean checkCurrTenantLicSnapshot(String snapshotData) {
        // Decrypts with the default charset and parses with SerializationUtils, falling back to
        // fastjson when that throws. A snapshot with a blank tenant id is accepted in any tenant.
        // Otherwise the ids must match exactly, and a mismatch is logged with both ids.
        String jsonStr = AESUtil.decrypt(snapshotData);
        LicenseGeneralSnapshot snapshotObj;
        try {
            snapshotObj = SerializationUtils.fromJsonString(jsonStr, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            snapshotObj = JSON.parseObject(jsonStr, LicenseGeneralSnapshot.class);
        }

        String currTenantId = RequestContext.get().getTenantId();
        String licTenantId = snapshotObj.getTenantId();
        boolean validate = kd.bos.dataentity.utils.StringUtils.isBlank(licTenantId)
            || kd.bos.dataentity.utils.StringUtils.equals(currTenantId, licTenantId);
        if (!validate) {
            LOG.warn("LicenseSnapshotEngine.checkCurrTenantLicSnapshot snapshotData:{},currTenantId:{},licTenantId:{}", snapshotData, currTenantId, licTenantId);
        }
        return validate;
    }

    /**
     * 获取指定类型的快照
     * @return String snapshot
     */
    public static String getSnapshot(SnapshotType snapshotType) {
        // The type's database value is formatted straight into the SQL text. When no row exists
        // the result is an empty string, not null, and callers test it with isBlank or isEmpty.
        if (null == snapshotType) {
            throw new KDException("not found null snapshotType.");
        }
        return DB.query(DBRoute.base,
            String.format("select fdata from t_lic_snapshot where fsnapshottype = '%1$s'", snapshotType.getDbValue()),
            rs -> {
                String snapshot = "";
                if (rs.next()) {
                    snapshot = rs.getString("fdata");
                }
                return snapshot;
            });
    }

    /**
     * 读取并解析指定类型的快照
     * @param snapshotType snapshotType
     * @return LicenseGeneralSnapshot
     */
    public static LicenseGeneralSnapshot getSnapshotObj(SnapshotType snapshotType, Charset charset) {
        // Parsing tries SerializationUtils and then fastjson. If both fail and no charset was
        // given, the whole read is repeated once with UTF-8. If that attempt also fails, or a
        // charset was given from the start, the result is null.
        String snapshot = getSnapshot(snapshotType);
        String jsonStr = AESUtil.decrypt(snapshot, charset);
        try {
            return SerializationUtils.fromJsonString(jsonStr, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            try {
                return JSON.parseObject(jsonStr, LicenseGeneralSnapshot.class);
            } catch (Exception parseErr) {
                LOG.error("快照解析失败:" + parseErr.getMessage());
            }
        }

        if (charset == null) {
            return getSnapshotObj(snapshotType, StandardCharsets.UTF_8);
        }

        return null;
    }

    public static String newEmptyLicSnapshot(SnapshotType snapshotType) {
        // Builds a snapshot with no licenses, no user-group entries, both flags off and an empty
        // scene type, stamped with the current tenant. With a null type it is only returned.
        // Otherwise saveSnapshot replaces the row of that type with it.
        LicenseGeneralSnapshot generalSnapshot = new LicenseGeneralSnapshot();
        generalSnapshot.setLicenseSnapshots(new ArrayList<>());
        generalSnapshot.setTenantId(RequestContext.get().getTenantId());
        generalSnapshot.setUserLicGroupSnapshots(new ArrayList<>());
        generalSnapshot.setTempLic(false);
        generalSnapshot.setShowWaterMark(false);
        generalSnapshot.setSceneType("");
        String snapshot = AESUtil.encrypt(SerializationUtils.toJsonString(generalSnapshot));
        LOG.info("LicenseSnapshotEngine.getEmptyLicSnapshot:{}", snapshot);

        if (null != snapshotType) {
            saveSnapshot(snapshot, snapshotType);
        }
        return snapshot;
    }

    /**
     * 保存快照数据
     * @param snapshotData 快照数据
     * @param snapshotType 快照类型
     * @return 是否成功
     */
    public static boolean saveSnapshot(String snapshotData, SnapshotType snapshotType) {
        if (null == snapshotType) {
            throw new KDException("not found null snapshotType.");
        }
        boolean success = true;
        // The previous row is read before the transaction only so the log line can show the old
        // and new data together.
        String oldSnapshot = getSnapshot(snapshotType);
        // The delete and insert run in one required transaction under a reentrant lock shared by
        // all snapshot types, so concurrent saves wait for each other. A failure in either
        // statement marks the transaction for rollback and is reported only through the false
        // return.
        try (TXHandle handle = TX.required()) {
            try (DLock lock = DLock.createReentrant("lic_snapshot_save")) {
                lock.lock();
                DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ? ",
                    new Object[] {snapshotType.getDbValue()});
                DB.execute(DBRoute.base, "INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)",
                    new Object[] {DB.genLongId("T_LIC_Snapshot"), snapshotData, new Date(), snapshotType.getDbValue(),
                        snapshotType.getDbValue()});
            } catch (Exception e) {
                handle.markRollback();
                success = false;
            }
        }
        LOG.info("LicenseSnapshotEngine.saveSnapshot: oldSnapshot:{},snapshottype:{},success:{},newSnapshot:{}", oldSnapshot, snapshotType.getDbValue(), success, snapshotData);
        return success;
    }

    /**
     * 读快照，更新许可
     */
    private static boolean restoreLicenseData(String snapshot, boolean publish,
                                              List<UserLicenseGroup> userLicenseGroupBaks) {
        // Rebuilds lic_license with its lic_licensedetail and licensegroupapps entries from the
        // encrypted snapshot, then reconciles user assignments and reloads the caches. Every
        // outcome goes into one LicenseSyncLog, whose id also tags the user-group rows changed by
        // this run. Returns false for empty input, a foreign tenant, or any exception inside the
        // locked block. After success, when publish is true, it pushes the same text to the
        // tenant's other accounts.
        counter.inc();
        final LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        licenseSyncLog.setPkId(DB.genGlobalLongId());
        licenseSyncLog
            .setOperation(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"));
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        // Empty input is logged as a failed sync and rejected before any transaction or lock is
        // taken.
        if (StringUtils.isEmpty(snapshot)) {
            LicenseSyncDetailLog errLog = new LicenseSyncDetailLog();
            errLog.setLogType("3");
            errLog.setOperation(ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0",
                "bos-license-business"));
            errLog.setDescription(ResManager.loadKDString("许可备份为空", "LicenseSnapshotEngine_14",
                "bos-license-business"));
            errLog.setSuccess(false);
            logs.add(errLog);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            return false;
        }

        String currTenantId = RequestContext.get().getTenantId();
        // Everything up to the success log runs inside one named transaction and a reentrant lock.
        // The catch below marks the transaction for rollback, so the database writes of a failed
        // run are asked to roll back together.
        try (TXHandle handle = TX.required("lic_snapshot_restore")) {
            // 删除原有数据，更新为新数据
            try (DLock lock = DLock.createReentrant("lic_snapshot_restore")) {
                lock.lock();
                Map<String, String> moduleNumberIdMap = getModuleNumberIdMap();
                // When blank-detail deletion is enabled, only groups known to LicenseGroupUtil are
                // restored, and group-app entries with neither module nor bizapp are dropped. When
                // it is disabled, the empty set is never read.
                boolean deleteBlankDetail = LicenseServiceUtil.isEnableDeleteBlankDetail();
                Set<Long> licenseGroups =
                    deleteBlankDetail ? LicenseGroupUtil.getAllGroupIdAndNumber().keySet()
                        : new HashSet<>(0);
                int tempLicType = 3;
                boolean containsCtrlAmount = false;
                // Collects each restored group's total count. These totals later drive assignment
                // reconciliation, the detail count updates and disableExcessStddevCfg.
                Map<Long, Integer> groupsTotalCount = new HashMap<>(32);
                // 解密 反序列化
                String jsonStr = AESUtil.decrypt(snapshot);
                LicenseGeneralSnapshot generalSnapshot;
                try {
                    generalSnapshot = SerializationUtils.fromJsonString(jsonStr, LicenseGeneralSnapshot.class);
                } catch (Exception e) {
                    generalSnapshot = JSON.parseObject(jsonStr, LicenseGeneralSnapshot.class);
                }

                boolean isTempLic = generalSnapshot.isTempLic();
                String snapTenantId = generalSnapshot.getTenantId();
                // Rejects a snapshot that names another tenant; a blank tenant id is accepted.
                // This return happens before anything is written, so the transaction closes with
                // nothing to undo.
                if (!kd.bos.dataentity.utils.StringUtils.equals(currTenantId, snapTenantId)
                    && !kd.bos.dataentity.utils.StringUtils.isBlank(snapTenantId)) {
                    LicenseSyncDetailLog errLog = new LicenseSyncDetailLog();
                    errLog.setLogType("3");
                    errLog.setOperation(ResManager.loadKDString("更新许可文件",
                        "LicenseSnapshotEngine_0", "bos-license-business"));
                    errLog.setDescription(ResManager.loadKDString("非本租户许可不允许更新",
                        "LicenseSnapshotEngine_29", "bos-license-business"));
                    errLog.setSuccess(false);
                    logs.add(errLog);
                    LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    return false;
                }

                //临时许可备份场景默认为临时许可
                String sceneType = generalSnapshot.getSceneType();
                if (StringUtils.isBlank(sceneType) && isTempLic) {
                    sceneType = "TEMP";
                }

                // 保存许可数据
                List<LicenseSnapshot> licenseSnapshots = generalSnapshot.getLicenseSnapshots();
                // An empty license list throws into the catch below. That keeps the table clear
                // further down from running on an empty snapshot, and the failure is logged.
                if (licenseSnapshots == null || licenseSnapshots.isEmpty()) {
                    throw new KDBizException("License snapshot is null or empty.");
                }

                // productVersion starts as the installed version. It is replaced by the version of
                // any license whose prodid is one of the two listed values, and the last such
                // license wins. After saving, it is compared with the installed version to decide
                // whether to run the data upgrade.
                String currVersion = LicenseServiceHelper.getProductVersion();
                String productVersion = currVersion;

                List<DynamicObject> dynamicObjects = new ArrayList<>(licenseSnapshots.size());
                for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.newDynamicObject("lic_license");
                    dynamicObject.set("id", licenseSnapshot.getId());
                    dynamicObject.set("type", licenseSnapshot.getType());
                    dynamicObject.set("prodinstcode", licenseSnapshot.getProdinstcode());
                    dynamicObject.set("product", licenseSnapshot.getProductid());
                    dynamicObject.set("productno", licenseSnapshot.getProductno());
                    dynamicObject.set("softwarecode", licenseSnapshot.getSoftwarecode());
                    dynamicObject.set("industry", licenseSnapshot.getIndustry());
                    String licVersion = licenseSnapshot.getProductversion();
                    dynamicObject.set("productversion", licVersion);
                    dynamicObject.set("name", licenseSnapshot.getName());
                    dynamicObject.set("softwarename", licenseSnapshot.getSoftwarename());
                    String prodid = licenseSnapshot.getProdid();
                    dynamicObject.set("prodid", prodid);
                    if ("1I6COPY94UBO".equals(prodid) || "1I6CUBKTC4GY".equals(prodid)) {
                        productVersion = licVersion;
                    }
                    dynamicObject.set("activedate", licenseSnapshot.getActivedate());
                    // Expiry dates are moved to 23:59:59 of their day, so a license stays valid
                    // through its whole last day.
                    dynamicObject.set("expdate", endOfDay(licenseSnapshot.getExpdate()));
                    // An empty tid is left unset on the new object instead of being written as an
                    // empty value.
                    String tid = licenseSnapshot.getTid();
                    if (StringUtils.isNotEmpty(tid)) {
                        dynamicObject.set("tid", tid);
                    }
                    dynamicObject.set("scenetype", licenseSnapshot.getSceneType());
                    dynamicObjects.add(dynamicObject);
                    List<LicenseDetailSnapshot> detailSnapshots =
                        licenseSnapshot.getDetailSnapshotList();
                    if (detailSnapshots == null) {
                        continue;
                    }
                    // 保存详细信息
                    if (detailSnapshots.isEmpty()) {
                        continue;
                    }
                    DynamicObjectCollection detailDynamicObjects =
                        dynamicObject.getDynamicObjectCollection("lic_licensedetail");
                    DynamicObjectType detailType = detailDynamicObjects.getDynamicObjectType();
                    // Details with group 0 are skipped, and so are groups unknown to
                    // LicenseGroupUtil while blank-detail deletion is on.
                    for (LicenseDetailSnapshot detailSnapshot : detailSnapshots) {
                        long group = detailSnapshot.getGroupId();
                        if (0L == group) {
                            continue;
                        }
                        if (deleteBlankDetail && !licenseGroups.contains(group)) {
                            continue;
                        }
                        DynamicObject detailDo = new DynamicObject(detailType);
                        detailDo.set(GROUP_FIELD, group);
                        // Groups 186 and 187 mark the snapshot as carrying controlled amounts,
                        // which later selects local reconciliation through updateAssignStatus.
                        // Each time group 186 is met before any group 187 in this loop,
                        // putTempLicenseTime stores a new time.
                        if (group == 186L || group == 187L) {
                            containsCtrlAmount = true;
                            if (group == 187L) {
                                tempLicType = 1;
                            } else if (!(tempLicType == 1)) {
                                tempLicType = 2;
                                // 开始记录授权时间
                                putTempLicenseTime();
                            }
                        }
                        int totalcount = detailSnapshot.getTotalcount();
                        // When two licenses carry the same group, the later total replaces the
                        // earlier one in groupsTotalCount.
                        groupsTotalCount.put(group, totalcount);
                        detailDo.set("totalcount", totalcount);
                        detailDo.set("assignedcount", detailSnapshot.getAssignedcount());
                        detailDo.set("remaincount", detailSnapshot.getRemaincount());
                        detailDo.set("begindate", detailSnapshot.getBegindate());
                        detailDo.set("enddate", endOfDay(detailSnapshot.getEnddate()));

                        detailDynamicObjects.add(detailDo);
                        List<LicenseGroupAppSnapshot> appSnapshotList =
                            detailSnapshot.getAppSnapshotList();
                        if (appSnapshotList == null) {
                            continue;
                        }
                        if (appSnapshotList.isEmpty()) {
                            continue;
                        }
                        DynamicObjectCollection appDynamicObjects =
                            detailDo.getDynamicObjectCollection("licensegroupapps");
                        DynamicObjectType appType = appDynamicObjects.getDynamicObjectType();
                        for (LicenseGroupAppSnapshot appSnapshot : appSnapshotList) {
                            String bizappid = appSnapshot.getBizapp();
                            // The snapshot's module number is turned into an id, and an unknown
                            // number gives null. An entry with no resolved module but with a
                            // bizapp is dropped with a warning. With blank-detail deletion on,
                            // entries with neither are dropped too.
                            String module = moduleNumberIdMap.get(appSnapshot.getModule());
                            if (StringUtils.isEmpty(module) && StringUtils.isNotEmpty(bizappid)) {
                                // don't add bizapp when module is blank/null.
                                LOG.warn("module is null but bizapp is not null.");
                                continue;
                            }
                            if (deleteBlankDetail && StringUtils.isEmpty(module)
                                && StringUtils.isEmpty(bizappid)) {
                                continue;
                            }

                            DynamicObject appDo = new DynamicObject(appType);
                            appDo.set("bizapp", bizappid);
                            appDo.set("module", module);
                            // Module dates fall back to the detail entry's dates, and any end date
                            // is moved to the end of its day. For example, a module without its
                            // own dates gets the detail's begin date and its end date at 23:59:59.
                            Date licBegin = appSnapshot.getModuleBeginDate();
                            if (licBegin == null) {
                                licBegin = detailDo.getDate("begindate");
                            }
                            Date licEnd = appSnapshot.getModuleEndDate();
                            if (licEnd == null) {
                                licEnd = detailDo.getDate("enddate");
                            }
                            if (licEnd != null) {
                                licEnd = endOfDay(licEnd);
                            }
                            appDo.set("modulebegindate", licBegin);
                            appDo.set("moduleenddate", licEnd);

                            appDynamicObjects.add(appDo);
                        }
                    }
                }

                // 清除原有数据
                clearLicenseTables();

                // The save follows the table clear in the same transaction. All objects were built
                // before the clear, so a snapshot that fails while mapping leaves the old rows in
                // place. The objects carry the ids stored in the snapshot.
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

                //判断当前版本是否刚升级到4.0版本，如果是升级，需要执行数据升级
                if (Float.parseFloat(productVersion) >= 4.0F
                    && Float.parseFloat(currVersion) < 4.0F && !currVersion.equals(productVersion)) {
                    // For example, installed 3.5 with a matching license at 4.0 passes the check,
                    // while 4.0 against 4.0, or 4.0 installed against a 4.1 license, does not.
                    upgradeLicenseDataV4();
                }

                // 是否为云环境
                Boolean isCloud = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
                // Tenants on the ignore list are forced onto the local path, so their
                // reconciliation never spans accounts.
                boolean ignoreReductionSite =
                    LicenseDefauleDataUtil.getIgnoreDuplicateRemovalTenantIds()
                        .contains(RequestContext.get().getTenantId());
                if (ignoreReductionSite) {
                    containsCtrlAmount = true;
                }
                if (containsCtrlAmount) {
                    // updateAssignStatus returns, for each restored group, the smaller of its
                    // total and its active assignment count. Every detail row of that group then
                    // gets assigned set to that value and remaining set to total minus it. For
                    // example, total 10 with 12 active gives 10 and 0, and total 10 with 4 active
                    // gives 4 and 6. Groups without a restored total are skipped.
                    Map<Long, Integer> groupMapUpdated =
                        updateAssignStatus(groupsTotalCount, true, licenseSyncLog);
                    // 减少分配信息
                    String sql =
                        "update t_lic_licensedetail set fassignedcount = ?,fremaincount = ? where fgroupid = ?";
                    List<Object[]> params = new ArrayList<>(groupMapUpdated.size());
                    for (Map.Entry<Long, Integer> entry : groupMapUpdated.entrySet()) {
                        Integer assignCount = entry.getValue();
                        Long groupId = entry.getKey();
                        Integer totalcount = groupsTotalCount.get(groupId);
                        if (null == totalcount || null == assignCount) {
                            continue;
                        }
                        params.add(new Object[]{assignCount, totalcount - assignCount, groupId});
                    }
                    DB.executeBatch(DBRoute.base, sql, params);
                } else if (!ignoreReductionSite) {
                    // Without controlled amounts, assignments are reconciled across every account
                    // of the tenant.
                    updateAssignStatusAcrossAccounts(groupsTotalCount, true, licenseSyncLog);
                }

                // 缓存优化,获取符合条件的所有 dt，并删除全部缓存
                new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license"))
                    .removeByDt();

                // 清理扩展配置中不符合被控件数量的配置
                disableExcessStddevCfg(groupsTotalCount);
                // Caches are cleared first and then rebuilt from the snapshot text and the
                // reconciled user-group rows, so readers keep nothing from the previous license
                // set.
                LicenseCacheMrg.clearAllCache();
                LicenseProductUtil.reloadRedisCache(snapshot);
                LicenseEnvironmentUtil.reloadRedisCache(snapshot);
                LicGroupRuntimeUtil.reloadRedisCache(snapshot);
                // This cache is built from user-group rows with sync status '1' as left by the
                // reconciliation above, not from the snapshot.
                reloadUserBitmapCache();
                LicModuleRuntimeUtil.reloadRedisCache(snapshot);
                LicenseCache.reloadCtrlGroup();
                // 清理模块排序缓存
                LicenseLocaleCache.clear();
                LicenseSyncDetailLog successLog = new LicenseSyncDetailLog();
                successLog.setLogType("3");
                successLog.setOperation(ResManager.loadKDString("更新许可文件",
                    "LicenseSnapshotEngine_0", "bos-license-business"));
                successLog.setDescription(ResManager.loadKDString("更新许可文件成功",
                    "LicenseSnapshotEngine_15", "bos-license-business"));
                successLog.setSuccess(true);
                logs.add(successLog);

                licenseSyncLog.setSuccess(true);
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                OpLogAppInfo appInfo = new OpLogAppInfo();
                appInfo.setUserID(RequestContext.get().getCurrUserId());
                appInfo.setBizAppID("83bfebc8000037ac");
                appInfo.setBizObjID("lic_snapshot");
                appInfo.setOpDesc(
                    new MultiLangEnumBridge("许可更新成功", "LicenseSnapshotEngine_16", "bos-license-business"));
                appInfo.setOpName("updateLicense",
                    new MultiLangEnumBridge("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"));
                appInfo.setOrgID(RequestContext.get().getOrgId());
                LogServiceHelper.addLog(appInfo);
            } catch (Exception e) {
                // On any failure, every license cache family is cleared so nothing half-loaded
                // stays cached. The transaction is marked for rollback, and a failed sync log
                // records the error message cut to its first 255 characters.
                LOG.error("License Snapshot Restore Fail.", e);
                // 清理缓存
                LicenseCacheMrg.clearAllCache();
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicEnvironmentalType());
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicModuelRuntimeType());
                handle.markRollback();

                licenseSyncLog.setSuccess(false);
                licenseSyncLog.setDescription(ResManager.loadKDString("许可更新失败",
                    "LicenseSnapshotEngine_17", "bos-license-business"));

                LicenseSyncDetailLog errLog = new LicenseSyncDetailLog();
                errLog.setLogType("3");
                errLog.setOperation(ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0",
                    "bos-license-business"));
                String msg = e.getMessage();
                if (null != msg && msg.length() > 255) {
                    msg = msg.substring(0, 255);
                }
                errLog.setDescription(String.format(
                    ResManager.loadKDString("许可更新失败%1$s", "LicenseSnapshotEngine_27",
                        "bos-license-business"), msg));
                errLog.setSuccess(false);
                logs.add(errLog);
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                return false;
            }
        }

        // 推送数据至其它数据中心
        if (!publish) {
            return true;
        }
        // The push is skipped when publish is false. restoreSnap passes false when replaying on
        // other accounts, so those accounts do not push again.
        try {
            // With fewer than two accounts there is nothing to push. Otherwise the caller's
            // RequestContext is captured, the push runs on a pool thread, and this thread waits on
            // the latch. The latch is counted down in finally, so the wait ends even if the push
            // throws. Push failures are only logged, and the result stays true because the local
            // restore has already finished.
            List<Account> accounts = AccountUtils.getAllAccounts(currTenantId);
            if (accounts.size() < 2) {
                return true;
            }
            RequestContext rc = RequestContext.get();
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ThreadPools.executeOnce("LICENSE_UPDATESNAPSHOT", () -> {
                try {
                    ThreadLifeCycleManager.start();
                    restoreSnapToAccountsWithTenant(accounts, rc.getAccountId(), snapshot,
                        rc.getTenantId());
                } finally {
                    countDownLatch.countDown();
                    ThreadLifeCycleManager.end();
                }
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                LOG.error("推送到其它数据中心失败", e);
            }
        } catch (Exception e) {
            LOG.error("推送到其它数据中心失败", e);
        }
        return true;
    }

    /**
     * 恢复所有数据中心的系统快照
     *
     * @return boolean
     */
    public static boolean restoreSysSnapAllaccount() {
        // With one account, the stored SYSTEM_SNAPSHOT text is restored locally without
        // publishing, and a blank text gives false. With several accounts, restoreSnapToAccounts
        // runs on a pool thread while this call waits. true is returned once it finishes, whatever
        // the per-account results. false is returned on interruption or on an exception before the
        // wait.
        try {
            // 获取本租户全部的数据中心
            List<Account> accounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
            if (accounts.size() < 2) {
                // 如果数据中心列表长度小于2，则只可能有一个数据中心，表示只有这一个数据中心需要更新
                String snap = getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
                if (StringUtils.isBlank(snap)) {
                    return false;
                }
                return restoreSnap(snap, false);
            }

            // 存在多个数据中心，则进行推送操作
            // 先构造上下文
            RequestContext rc = RequestContext.get();
            // 调用异步线程池
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ThreadPools.executeOnce("LICENSE_UPDATESeLFSYSSNAPSHOT", () -> {
                try {
                    ThreadLifeCycleManager.start();
                    // 推送方法
                    restoreSnapToAccounts(accounts, rc.getAccountId(), rc.getTenantId());
                } finally {
                    countDownLatch.countDown();
                    ThreadLifeCycleManager.end();
                }
            });
            try {
                // 等待推送结束后返回
                countDownLatch.await();
                return true;
            } catch (InterruptedException e) {
                // 等待被中断
                LOG.error("通知其他数据中心更新许可失败", e);
                return false;
            }
        } catch (Exception e) {
            LOG.error("推送到其它数据中心失败", e);
            return false;
        }
    }

    /**
     * Restores the SYSTEM_SNAPSHOT text for every account except currentAccountId, one at a time.
     * Each account gets a fresh RequestContext carrying its id, the tenant id and user '-1'. A
     * blank snapshot ends the whole loop, while an exception for one account is logged and the
     * loop continues. The Callable result is null on every path.
     */
    private static Callable<Map<String, Object>> restoreSnapToAccounts(List<Account> accounts, String currentAccountId, String tenantId) {
        if (CollectionUtils.isEmpty(accounts) || kd.bos.dataentity.utils.StringUtils.isBlank(tenantId)) {
            LOG.warn("accounts:{},tenantId:{}", accounts, tenantId);
            return null;
        }
        for (Account account : accounts) {
            String accountId = account.getAccountId();
            if (accountId.equals(currentAccountId)) {
                continue;
            }
            try {
                RequestContext newContext = RequestContext.create();
                newContext.setAccountId(accountId);
                newContext.setTenantId(tenantId);
                newContext.setUserId("-1");
                String snapshot = getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
                if (StringUtils.isBlank(snapshot)) {
                    return null;
                }
                boolean response = restoreSnap(snapshot, false);
                LOG.info("accountId:" + accountId + ",response:" + response);
            } catch (Exception e) {
                LOG.warn("updateBySnapshot error.", e);
            }
        }
        return null;
    }


    /**
     * 将快照恢复到本租户的其它数据中心
     */
    private static Callable<Map<String, Object>> restoreSnapToAccountsWithTenant(List<Account> accounts, String currentAccountId, String snapshot, String tenantId) {
        // Uses the same account loop as restoreSnapToAccounts, but replays the text passed in
        // instead of reading a stored row. restoreSnap is called with publish false, so the target
        // accounts do not push again.
        if (CollectionUtils.isEmpty(accounts) || kd.bos.dataentity.utils.StringUtils.isBlank(snapshot)
            || kd.bos.dataentity.utils.StringUtils.isBlank(tenantId)) {
            LOG.warn("accounts:{},snapshot:{},tenantId:{}", accounts, snapshot, tenantId);
            return null;
        }
        for (Account account : accounts) {
            String accountId = account.getAccountId();
            if (accountId.equals(currentAccountId)) {
                continue;
            }
            try {
                RequestContext newContext = RequestContext.create();
                newContext.setAccountId(accountId);
                newContext.setTenantId(tenantId);
                newContext.setUserId("-1");
                boolean response = restoreSnap(snapshot, false);
                LOG.info("accountId:" + accountId + ",response:" + response);
            } catch (Exception e) {
                LOG.warn("updateBySnapshot error.", e);
            }
        }
        return null;
    }

    /**
     * 恢复指定快照。
     */
    public static boolean restoreSnap(String data, boolean isPublish) {
        // NOTE. 这里仅恢复许可数据。
        boolean success = restoreLicenseData(data, isPublish, null);
        // On success, the type '2' row is replaced through the ORM with the restored text. On
        // failure, the previous row stays.
        if (success) {
            // 保存系统最近快照。
            DeleteServiceHelper.delete("lic_snapshot", new QFilter("snapshottype", "=", "2").toArray());
            DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject("lic_snapshot");
            snapshot.set("createtime", TimeServiceHelper.now());
            snapshot.set("data", data);
            snapshot.set("istrial", "0");
            snapshot.set("snapshottype", "2");
            SaveServiceHelper.save(new DynamicObject[] { snapshot });
        }
        return success;
    }

    /**
     * 扩展配置检测的被控件数量，小于实际被控件数量的配置全部停用
     */
    private static void disableExcessStddevCfg(Map<Long, Integer> groupsTotalCount) {
        // Keeps as many enabled lic_stddevcfg rows as the restored total of group 252 and disables
        // the rest. For example, a total of 2 with four configs counts down 1, 0, -1, -2, so the
        // third and fourth are disabled with comment reduce_count. A total of 0, or no such group,
        // disables all four with reduce_module.
        int ctrlCount = 0;
        if (null != groupsTotalCount) {
            Integer count = groupsTotalCount.get(252L);
            ctrlCount = null == count ? 0 : Integer.parseInt(count.toString());
        }

        // Configs are loaded in modifytime order, and that order decides which ones stay enabled.
        DynamicObject[] stddevcfgs = BusinessDataServiceHelper.load("lic_stddevcfg",
            "bizobject,modifytime,status,comment",
            new QFilter[] {new QFilter(STATUS_FIELD, "=", Boolean.TRUE.toString())},
            "modifytime");
        if (stddevcfgs == null || stddevcfgs.length == 0) {
            return;
        }
        String comment = REDUCE_COUNT;
        if (ctrlCount <= 0) {
            // 未包含被控件数量时
            comment = REDUCE_MODULE;
        }
        List<DynamicObject> updateCfgs = new ArrayList<>(16);
        for (DynamicObject stddevcfg : stddevcfgs) {
            ctrlCount--;
            if (ctrlCount < 0) {
                // 多余被控件的扩展配置停用
                stddevcfg.set("status", "false");
                stddevcfg.set("comment", comment);
                updateCfgs.add(stddevcfg);
            }
        }
        if (CollectionUtils.isNotEmpty(updateCfgs)) {
            SaveServiceHelper.save(updateCfgs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 缓存环境状态，环境变更时使用。
     */
    private static void cacheEnvironmentState(boolean tempLic, boolean showWater, String sceneType) {
        try {
            final String licEnvironmentType = LicenseCacheMrg.getType4isTemporaryLicense();
            Map<String, String> data = new HashMap<>(2);
            data.put("isTemLic", tempLic ? "1" : "0");
            data.put("isShowWaterMark", showWater ? "1" : "0");
            data.put("sceneType", sceneType == null ? "" : sceneType);
            LicenseCacheMrg.putCache(licEnvironmentType, data);
        } catch (Exception e) {
            // 不影响原有流程。
        }
    }

    /**
     * Copies T_LIC_USERLICENSEGROUP into its backup table, then moves assignments from the listed
     * old group ids to new ones with sync status '2' and status '0'. Duplicates are then removed
     * by keeping the lowest FID per user and group. For example, a user holding groups 40 and 13
     * ends with two rows in group 13, and only the smaller FID remains. Each phase catches and
     * logs its own errors, so a failed backup does not stop the remapping.
     */
    private static void upgradeLicenseDataV4() {
        LicenseServiceHelper.addLog(
            ResManager.loadKDString("同步许可", "LicenseSnapshotEngine_18", "bos-license-business"),
            ResManager.loadKDString("执行4.0许可数据升级", "LicenseSnapshotEngine_19", "bos-license-business"));
        //备份分组数据
        try {
            DB.execute(DBRoute.base, "DELETE FROM T_LIC_USERLICENSEGROUPBAK");
            DB.execute(DBRoute.base,
                "INSERT INTO T_LIC_USERLICENSEGROUPBAK(FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID) SELECT FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID FROM T_LIC_USERLICENSEGROUP ");
        } catch (Exception e1) {
            LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", e1);
            LicenseServiceHelper.addLog(
                ResManager.loadKDString("同步许可", "LicenseSnapshotEngine_18", "bos-license-business"),
                ResManager.loadKDString("执行4.0许可数据升级前的数据备份异常，请检查用户许可分组数据。", "LicenseSnapshotEngine_20",
                    "bos-license-business"));
        }
        //分组数据升级：旧分组合并到新分组
        try {
            DB.execute(DBRoute.base,
                "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 13, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID = 40 ");
            DB.execute(DBRoute.base,
                "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 401, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ");
            DB.execute(DBRoute.base,
                "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 406, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID IN(34, 87, 88) ");
            // Only users whose comma-separated FUSERTYPE contains the value 3 are moved from group
            // 9. The four patterns cover 3 alone, first, last and in the middle of the list.
            DB.execute(DBRoute.base,
                "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 412, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ");
            //相同的分组赋给相同了用户，只保留一个
            DB.execute(DBRoute.base,
                "DELETE FROM T_LIC_USERLICENSEGROUP WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM T_LIC_USERLICENSEGROUP GROUP BY FUSERID, FGROUPID)T) ");
        } catch (Exception e1) {
            LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", e1);
            LicenseServiceHelper.addLog(
                ResManager.loadKDString("同步许可", "LicenseSnapshotEngine_18", "bos-license-business"),
                ResManager.loadKDString("执行4.0许可数据升级异常，请检查用户许可分组数据。", "LicenseSnapshotEngine_21", "bos-license-business"));
        }
    }

    /**
     * jsonheader
     */
    private static Map<String, String> jsonHeaders() {
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-type", "application/json");
        header.put("charset", "utf-8");
        return header;
    }


    /**
     * 跨数据中心更新产品实例分组与用户分组的关系状态。
     */
    private static void updateAssignStatusAcrossAccounts(Map<Long, Integer> groupMap, boolean publish,
                                                         LicenseSyncLog licenseSyncLog) {
        // With one account this delegates to updateAssignStatus. With several, pending rows in the
        // current account first become occupied. Each restored group that has assignments is then
        // counted by distinct user bitmap index over all accounts, and when that count exceeds the
        // group total, the assignments with the lowest record ids keep their seats. Assigned
        // groups missing from the restore are stopped at the end.
        String tenantId = RequestContext.get().getTenantId();
        String currAccount = RequestContext.get().getAccountId();
        // 更新各个数据中心的状态
        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        if (CollectionUtils.isEmpty(accounts)) {
            LOG.error("null == accounts 获取不到是数据中心，更新分组状态异常。");
            return;
        }
        String uniqueField = (String)LicenseUtil.getUniqueCharacteristic().get("field");
        String fieldNum = (String)LicenseUtil.getUniqueCharacteristic().get("fieldNum");
        if (accounts.size() < 2) {
            updateAssignStatus(groupMap, publish, licenseSyncLog);
            return;
        }
        // 查询所有的控制点数量和对应的名称
        Map<String, String> groupIdMap = LicenseGroupUtil.getLicenseGroup(null);
        Map<Long, String> groupNameMap = groupIdMap.entrySet().stream().collect(Collectors.toMap(
            entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
        Map<Long, String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        // 查询有分配数据的分组id
        Set<Long> hasAssignGroups = DB.query(DBRoute.base,
            "select distinct fgroupid from t_lic_userlicensegroup tlu ", rs -> {
                Set<Long> data = new HashSet<>(16);
                while (rs.next()) {
                    data.add(rs.getLong("fgroupid"));
                }
                return data;
            });
        // 这个sql直接连接的各个账套分别获取数据
        String groupAssignCountSql =
            "SELECT ubi.fbitmapindex fbitmapindex, tlu.fid fid from t_lic_userlicensegroup tlu inner join t_lic_userbitmapindex ubi on ubi.fid = tlu.fuserid inner join t_sec_user tsu on tsu.fid = tlu.fuserid inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid where tsu.fenable = '1' and tsuu.fisforbidden = '0' and tlu.fsyncstatus in ('1','2') and tlu.fgroupid = %1$s order by tlu.fassigntime ";
        // 先把所有的同步状态更新为占用
        DB.execute(DBRoute.base,
            "UPDATE t_lic_userlicensegroup set FSYNCSTATUS = '1', FSTATUS = '1' WHERE fsyncstatus  in('1','2') AND FSTATUS = '0' ");
        // 超控制点的数据，记录各个数据中心超出多少个站点
        for (Map.Entry<Long, Integer> entry : groupMap.entrySet()) {
            Long groupId = entry.getKey();
            // remove returns false for groups with no assignments, and those are skipped. Each
            // handled group is taken out of hasAssignGroups, so what remains are assigned groups
            // the restored license lacks.
            if (!hasAssignGroups.remove(groupId)) {
                continue;
            }
            Integer newValue = entry.getValue();
            LinkedList<Map<String, Object>> allAssignRecord = new LinkedList<>();
            Set<Integer> bitmapIndexes = new HashSet<>(16);
            for (Account account : accounts) {
                Properties dcDatabase = AccountUtils.getTenantDBInfo(account);
                Connection con = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                // Any database error aborts the whole reconciliation with a KDException. rs, ps
                // and con are closed in finally either way.
                try {
                    con = MCDBUtil.getConnection(account, dcDatabase);
                    // The query runs on each account's own connection. It counts only enabled,
                    // not-forbidden users with sync status '1' or '2', ordered by assignment time,
                    // with the group id formatted into the text.
                    ps = con.prepareStatement(String.format(groupAssignCountSql, groupId));
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        Map<String, Object> map = new HashMap<>(8);
                        Long fid = rs.getLong("fid");
                        Integer bitmapIndex = rs.getInt("fbitmapindex");
                        map.put("bitmapindex", bitmapIndex);
                        map.put("id", fid);
                        allAssignRecord.add(map);
                        bitmapIndexes.add(bitmapIndex);
                    }
                } catch (SQLException e) {
                    LOG.error(e);
                    throw new KDException(e, BosErrorCode.sQLConnection,
                        ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror()
                            + e.getMessage());
                } catch (Exception e) {
                    LOG.error(e);
                    throw new KDException(e, BosErrorCode.sQLConnection,
                        ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror()
                            + e.getMessage());
                } finally {
                    SQLUtils.cleanup(rs, ps, con);
                }
            }
            // 如果配置的总站点小于所有数据中心的分配数量，则针对各数据中心找出超出的部分
            if (bitmapIndexes.size() > newValue) {
                // The distinct index count treats the same user assigned in two accounts as one
                // seat. When it exceeds the total, records are sorted by id and their indexes are
                // taken in that order until the total is reached. With a total of 2 and records
                // holding indexes 7, 7, 3, 9, the allowed set is {7, 3}.
                Comparator<Long> comparator = Comparator.nullsLast(Long::compareTo);
                allAssignRecord.sort((map1, map2) -> comparator.compare((Long)map1.get("id"), (Long)map2.get("id")));
                Set<Integer> allowedIndexes = new HashSet<>(newValue);
                for (Map<String, Object> map : allAssignRecord) {
                    Integer index = (Integer)map.get("bitmapindex");
                    if (allowedIndexes.size() >= newValue) {
                        break;
                    }
                    allowedIndexes.add(index);
                }
                // A total of 0 leaves the allowed set empty. In that case every assignment of the
                // group in the current account is stopped with status '3'.
                if (CollectionUtils.isEmpty(allowedIndexes)) {
                    // 全部分配置为停用
                    SqlBuilder selectSql = new SqlBuilder().append(
                            "UPDATE t_lic_userlicensegroup SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId()
                                + ",fassigntime = now() ")
                        .append(" where fgroupid = " + groupId);
                    DB.execute(DBRoute.base, selectSql);
                } else {
                    // 将所有的bitmap index转为id
                    List<Long> removeParam = new ArrayList<>(allowedIndexes.size());
                    // Allowed indexes are mapped to user ids. Every current-account assignment in
                    // the group whose user is not among them goes to updateLicAssignDataError with
                    // this sync log's id.
                    for (Long id : UserIndexUtil.getUserIdListBySet(allowedIndexes).values()) {
                        removeParam.add(id);
                    }
                    try (DataSet ds = DB.queryDataSet("queryAssignData", DBRoute.base,
                        "select fid,fuserid userId from t_lic_userlicensegroup where fgroupid = " + groupId)) {
                        Set<Long> removeIds = new HashSet<>(16);
                        while (ds.hasNext()) {
                            Row next = ds.next();
                            if (!removeParam.contains(next.getLong("userId"))) {
                                removeIds.add(next.getLong("fid"));
                            }
                        }
                        if (!CollectionUtils.isEmpty(removeIds)) {
                            LicenseUpdateUtil.updateLicAssignDataError(licenseSyncLog.getPkId(),
                                new ArrayList<>(removeIds));
                        }
                    }
                }
                // Whichever branch ran, an insufficient-seats entry naming the group and its
                // number is written to both the license log and the sync log.
                String tip =
                    String.format(ResManager.loadKDString("%1$s站点数不足。", "LicenseSnapshotEngine_22",
                            "bos-license-business"),
                        groupNameMap.get(groupId) + "(" + allGroupIdAndNumber.get(groupId) + ")");
                LicenseServiceHelper.addLog(
                    ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"), tip);
                LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                log.setLogType("3");
                log.setOperation("reduceTotal");
                log.setDescription(tip);
                log.setSuccess(false);
                logs.add(log);
            }
        }
        if (CollectionUtils.isEmpty(hasAssignGroups)) {
            return;
        }
        // 某些没有配置控制点的许可记录到日志里
        for (Long g : hasAssignGroups) {
            LicenseSyncDetailLog log = new LicenseSyncDetailLog();
            log.setLogType("3");
            log.setOperation("reduceGroup");
            log.setReason(String.format(
                ResManager.loadKDString("%1$s（%2$s）未购买。", "LicenseSnapshotEngine_6",
                    "bos-license-business"),
                groupNameMap.get(g), allGroupIdAndNumber.get(g)));
            log.setSuccess(false);
            logs.add(log);
        }
        // All leftover groups are then stopped in one statement with status '3', tagged with this
        // sync log's id.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("UPDATE ");
        sqlBuilder.append(" T_LIC_USERLICENSEGROUP ", new Object[0]);
        sqlBuilder.append(" set FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = ");
        sqlBuilder.append(licenseSyncLog.getPkId() + " ");
        sqlBuilder.append(" WHERE ");
        sqlBuilder.appendIn("fgroupid", hasAssignGroups.toArray());
        DB.execute(DBRoute.base, sqlBuilder);
    }


    /**
     * 根据已占用的用户许可分组记录，重新设置用户对应位图的标记。
     */
    private static void reloadUserBitmapCache() {
        // Rebuilds this account's group-to-user bitmap marks from occupied rows only. User ids are
        // gathered per group and mapped to bitmap indexes in one lookup. Users without an index
        // are left out before the result goes to resetCurrAccountLicUserRelBit.
        DB.query(DBRoute.base, "select fgroupid, fuserid from t_lic_userlicensegroup where fsyncstatus = '1' ", rs -> {
            Set<Long> userIds = new HashSet<>(1024);
            Map<Long, Set<Long>> group2UserIds = new HashMap<>(16);
            while (rs.next()) {
                long userId = rs.getLong("fuserid");
                userIds.add(userId);
                group2UserIds.computeIfAbsent(rs.getLong("fgroupid"), k -> new HashSet<>()).add(userId);
            }
            Map<Long, Integer> userId2BitMap = LicenseUserRelEngine.getUserBitMapIndex(userIds);
            Map<Long, List<Integer>> group2UserBits = new HashMap<>(group2UserIds.size());
            for (Map.Entry<Long, Set<Long>> entry : group2UserIds.entrySet()) {
                Long groupId = entry.getKey();
                for (Long userId : entry.getValue()) {
                    Integer userBit = userId2BitMap.get(userId);
                    if (null == userBit) {
                        continue;
                    }
                    // 获取用户id关联的位图索引
                    group2UserBits.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userId2BitMap.get(userId));
                }
            }
            LicenseUserRelEngine.resetCurrAccountLicUserRelBit(group2UserBits);
            return true;
        });
    }

    /**
     * Each table is cleared in its own try, so a failure on one is logged and the others are still
     * cleared. Errors are not rethrown, and the caller goes on to save.
     */
    private static void clearLicenseTables() {
        String sql = "DELETE FROM T_LIC_LICENSE";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            LOG.error("LicenseSnapshotEngine.clearLicenseData error", e);
        }
        String sqlDetail = "DELETE FROM T_LIC_LICENSEDETAIL";
        try {
            DB.execute(DBRoute.base, sqlDetail);
        } catch (Exception e) {
            LOG.error("LicenseSnapshotEngine.clearLicenseData error", e);
        }
        String sqlGroupApps = "DELETE FROM T_LIC_LICENSEGROUPAPPS ";
        try {
            DB.execute(DBRoute.base, sqlGroupApps);
        } catch (Exception e) {
            LOG.error("LicenseSnapshotEngine.clearLicenseData error", e);
        }
    }

    /**
     * Moves a date to 23:59:59 of the same day in the default time zone, keeping the milliseconds.
     * For example, 08:30:15.250 becomes 23:59:59.250.
     */
    private static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            LOG.error("日期转换异常", e);
        }
        return cal.getTime();
    }

    /**
     * 在当前数据中心按许可数量更新产品实例分组与用户分组的关系状态。
     *
     * @return 更新后的分组实际使用情况。
     */
    private static Map<Long, Integer> updateAssignStatus(Map<Long, Integer> groupMap, boolean publish,
                                                         LicenseSyncLog licenseSyncLog) {
        // Returns, for every known group, how many of its assignments may stay. That is 0 for
        // groups not in groupMap, and the smaller of the total and the occupied count for groups
        // in it.
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        // An empty groupMap stops every assignment and returns an empty map. Log entries are
        // written only when publish is true.
        if (groupMap.isEmpty()) {
            // 当没有任何分组更新时，则全部停用。
            DB.execute(DBRoute.base,
                "UPDATE t_lic_userlicensegroup set FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId() + ",fassigntime = now()");
            if (publish) {
                String error = ResManager.loadKDString("许可中无可分配分组。", "UpdateLicGroupUser_46", "bos-license-business");
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"), error);
                LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                log.setLogType("3");
                log.setOperation(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"));
                log.setDescription(error);
                log.setSuccess(false);
                logs.add(log);
            }
            return Collections.emptyMap();
        }
        // 查询所有的分组和数量。
        Map<String, String> groupIdMap = LicenseGroupUtil.getLicenseGroup(null);
        Map<Long, String> groupNameMap =
            groupIdMap.entrySet().stream().collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
        Map<Long, Integer> groupIdsAssigned = groupNameMap.keySet().stream().collect(Collectors.toMap(g -> g, g -> 0));
        Map<Long, String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();

        // 将待定状态的分配置为占用。
        DB.execute(DBRoute.base,
            "UPDATE t_lic_userlicensegroup set FSYNCSTATUS = '1', FSTATUS = '1' WHERE fsyncstatus  in('1','2') AND FSTATUS = '0' ");

        // 记录当前已分配的分组ids。
        Set<Long> exceedLimitAssignIds = new HashSet<>(groupMap.size());
        // 记录超出限制的分组和对应的数量。
        Map<Long, Integer> exceedLimitMap = new HashMap<>(16);
        // 查询每个分组对应的用户的许可数量。
        Map<Long, Integer> groupIdAssigned = DB.query(DBRoute.base,
            "SELECT tlu.fgroupid fgroupid, count(1) fcount from t_lic_userlicensegroup tlu where tlu.fsyncstatus = '1' GROUP BY tlu.fgroupid ",
            rs -> {
                Map<Long, Integer> data = new HashMap<>(16);
                while (rs.next()) {
                    long groupId = rs.getLong("fgroupid");
                    // Every group with an occupied row is recorded here first. The loop below
                    // removes each restored group, leaving the groups that are assigned but not
                    // licensed.
                    exceedLimitAssignIds.add(groupId);
                    data.put(groupId, rs.getInt("fcount"));
                }
                return data;
            });
        // 去掉许可中有配置的分组，剩下的为已分配但无配置的部分。
        for (Map.Entry<Long, Integer> entry : groupMap.entrySet()) {
            // Worked example: groupMap {10 -> 5} with occupied counts {10 -> 8, 20 -> 3}. Group 10
            // keeps min(5, 8) = 5 with an excess of 8 - 5 = 3, and group 20 stays in
            // exceedLimitAssignIds.
            Long groupId = entry.getKey();
            exceedLimitAssignIds.remove(groupId);
            int value = entry.getValue();
            int usedCount = groupIdAssigned.getOrDefault(groupId, 0);

            groupIdsAssigned.put(groupId, Integer.min(value, usedCount));

            int assignCount = usedCount - value;
            if (assignCount > 0) {
                exceedLimitMap.put(groupId, assignCount);
                if (publish) {
                    String tip = String.format(ResManager.loadKDString("%1$s站点数不足。", "LicenseSnapshotEngine_22", "bos-license-business"),
                        groupNameMap.get(groupId) + "(" + allGroupIdAndNumber.get(groupId) + ")");
                    LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"), tip);
                    LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                    log.setLogType("3");
                    log.setOperation("reduceTotal");
                    log.setDescription(tip);
                    log.setSuccess(false);
                    logs.add(log);
                }
            }
        }
        // Unlicensed assigned groups are stopped with status '3', stamped with this sync log's id
        // and the current time, and each gets a not-purchased entry. Any exception in this block
        // marks the sync log failed and is rethrown as KDBizException, which makes
        // restoreLicenseData roll back.
        try {
            if (CollectionUtils.isNotEmpty(exceedLimitAssignIds)) {
                // 更新部分为停用 未使用。
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_lic_userlicensegroup set fsyncstatus = '3',fstatus = '0',fsynclogid = "
                    + licenseSyncLog.getPkId() + ",fassigntime = now()");
                sqlBuilder.append(" where ");
                sqlBuilder.appendIn("fgroupid", exceedLimitAssignIds.toArray());
                DB.execute(DBRoute.base, sqlBuilder);
                for (Long g : exceedLimitAssignIds) {
                    LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                    log.setLogType("3");
                    log.setOperation("reduceGroup");
                    log.setReason(String.format(ResManager.loadKDString("%1$s（%2$s）未购买。", "LicenseSnapshotEngine_6", "bos-license-business"),
                        groupNameMap.get(g), allGroupIdAndNumber.get(g)));
                    log.setDescription(ResManager.loadKDString("处理只控制数量许可用户信息", "LicenseSnapshotEngine_5", "bos-license-business"));
                    log.setSuccess(false);
                    logs.add(log);
                }
            }

            // 针对分配使用超出限制的部分处理。
            if (!exceedLimitMap.isEmpty()) {
                // 收集数据。
                List<Long> errorIds = new ArrayList<>(16);
                // For each group over its total, the newest occupied rows by fassigntime are
                // selected with top num, so the most recently assigned users lose their seats
                // first. In the example above, the 3 newest of group 10's 8 rows go to
                // updateLicAssignDataError.
                for (Map.Entry<Long, Integer> entry : exceedLimitMap.entrySet()) {
                    Integer num = entry.getValue();
                    Long groupId = entry.getKey();
                    if (null == num || num <= 0 || null == groupId) {
                        continue;
                    }
                    // 将分配的最新的和超过数量的用户列表收集。
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select top ");
                    sqlBuilder.append(String.valueOf(num));
                    sqlBuilder.append(" fid from ");
                    sqlBuilder.append("t_lic_userlicensegroup", new Object[0]);
                    sqlBuilder.append(" where fgroupid = ").append(String.valueOf(groupId)).append(" and ");
                    sqlBuilder.append(" fsyncstatus = '1' ");
                    sqlBuilder.append(" order by fassigntime desc ");
                    DB.query(DBRoute.base, sqlBuilder, rs -> {
                        Set<Long> data = new HashSet<>(16);
                        while (rs.next()) {
                            data.add(rs.getLong("fid"));
                        }
                        errorIds.addAll(data);
                        return data;
                    });
                }
                LicenseUpdateUtil.updateLicAssignDataError(licenseSyncLog.getPkId(), errorIds);
            }
        } catch (Exception e) {
            LOG.error("UpdateLicGroupUser.updateUser4CtrlAmountLic 更新用户许可分组状态异常", e);
            String tip = ResManager.loadKDString("更新用户许可分组状态异常。", "LicenseSnapshotEngine_23", "bos-license-business");
            licenseSyncLog.setDescription(tip);
            licenseSyncLog.setSuccess(false);
            throw new KDBizException(tip);
        }
        return groupIdsAssigned;
    }

    /**
     * 将指定的用户许可分组记录重置为占用状态。
     *
     * @param exceedLimitAssignIds 用户许可分组记录id
     */
    private static void resetSyncStatus(Set<Long> exceedLimitAssignIds) {
        if (CollectionUtils.isEmpty(exceedLimitAssignIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "UPDATE t_lic_userlicensegroup SET FSYNCSTATUS = '1', FSTATUS = '1' WHERE ");
        sqlBuilder.appendIn("FID", new ArrayList<>(exceedLimitAssignIds));
        DB.execute(DBRoute.base, sqlBuilder);
    }

    /**
     * 将类型为2的许可分组下的用户分配全部停用。
     */
    private static void reduceTypeTwoGroups(LicenseSyncLog licenseSyncLog, String comment) {
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        String select = "select fid from t_lic_group where ftype ='2' ";
        Set<Long> exceedLimitAssignIds = new HashSet<>(110);
        DB.query(DBRoute.base, select, rs -> {
            while (rs.next()) {
                exceedLimitAssignIds.add(rs.getLong("fid"));
            }
            return true;
        });

        if (CollectionUtils.isNotEmpty(exceedLimitAssignIds)) {
            // 全部都停用 未使用。
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("UPDATE t_lic_userlicensegroup SET FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = "
                + licenseSyncLog.getPkId() + ",fassigntime = now() WHERE ");
            sqlBuilder.appendIn("fgroupid", new ArrayList<>(exceedLimitAssignIds));
            DB.execute(DBRoute.base, sqlBuilder);
        }
    }


    /**
     * Marks licenses in the stored SYSTEM_SNAPSHOT as stopped when their product has a stop time
     * at or after their creation time. It then saves the rewritten snapshot, reloads the runtime
     * caches and merges the entries into the stop record. For each match, the passed set gains
     * productNo#creationMillis and loses any bare productNo entry. Nothing is saved when no
     * license matches.
     */
    public static void stopLicense(Set<String> snapShotNos) {
        if (CollectionUtils.isEmpty(snapShotNos)) {
            return;
        }
        // 读取系统快照
        String nuwaSnapshot = getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
        if (StringUtils.isBlank(nuwaSnapshot)) {
            LOG.warn("LicenseSnapshotEngine.stopLicense 没有获取到当前正在用的许可数据。");
            return;
        }
        // 解密 反序列化
        String jsonStr = AESUtil.decrypt(nuwaSnapshot);
        LicenseGeneralSnapshot generalSnapshot;
        try {
            generalSnapshot = SerializationUtils.fromJsonString(jsonStr, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            generalSnapshot = JSON.parseObject(jsonStr, LicenseGeneralSnapshot.class);
        }
        Map<String, Long> maxMap = new HashMap<>(snapShotNos.size());
        // Same parsing as in backUpSnapshot: the latest time per product, with the current time
        // for entries that lack a numeric suffix.
        for (String sn : snapShotNos) {
            if (sn == null) {
                continue;
            }
            String[] split = sn.split("#", 2);
            String productSn = split[0];
            long createTime = TimeServiceHelper.getTimeStamp();
            if (split.length > 1) {
                try {
                    createTime = Long.parseLong(split[1]);
                } catch (NumberFormatException ignore) {
                }
            }
            maxMap.put(productSn, Math.max(createTime, maxMap.getOrDefault(productSn, 0L)));
        }
        boolean stop = false;
        for (LicenseSnapshot licenseSnapshot : generalSnapshot.getLicenseSnapshots()) {
            if (null == licenseSnapshot) {
                continue;
            }
            String productNo = licenseSnapshot.getProductno();
            // The comparison uses licCreateDate in milliseconds. A stop entry P1#900 stops a P1
            // license created at 800 or 900, but not one created at 1000.
            if (maxMap.containsKey(productNo) && licenseSnapshot.getLicCreateDate().getTime() <= maxMap.get(productNo)) {
                snapShotNos.remove(productNo);
                snapShotNos.add(productNo + "#" + licenseSnapshot.getLicCreateDate().getTime());
                licenseSnapshot.setStop(true);
                stop = true;
            }
        }
        if (stop) {
            nuwaSnapshot = AESUtil.encrypt(SerializationUtils.toJsonString(generalSnapshot));
            saveSnapshot(nuwaSnapshot, SnapshotType.SYSTEM_SNAPSHOT);
            // 重新加载redis中licModuelRuntime,licGroupRuntime的数据
            reloadRuntimeCache(nuwaSnapshot);
            appendStopLicenses(snapShotNos);
        }
    }

    /**
     * 获取系统快照数据，并解析
     */
    public static Set<String> getStopedLicenseFromSysSnap() {
        // Lists the product numbers of licenses flagged as stopped in the stored SYSTEM_SNAPSHOT.
        // A blank snapshot gives an empty set, and a product that appears twice is listed once.
        String nuwaSnapshot = getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
        if (StringUtils.isBlank(nuwaSnapshot)) {
            LOG.warn("LicenseSnapshotEngine.stopLicense 没有获取到当前正在用的许可数据。");
            return Collections.emptySet();
        }
        // 解密 反序列化
        String jsonStr = AESUtil.decrypt(nuwaSnapshot);
        LicenseGeneralSnapshot generalSnapshot;
        try {
            generalSnapshot = SerializationUtils.fromJsonString(jsonStr, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            generalSnapshot = JSON.parseObject(jsonStr, LicenseGeneralSnapshot.class);
        }
        Set<String> result = new HashSet<>(8);
        for (LicenseSnapshot snapshot : generalSnapshot.getLicenseSnapshots()) {
            if (null == snapshot) {
                continue;
            }
            if (!snapshot.isStop()) {
                continue;
            }
            result.add(snapshot.getProductno());
        }
        return result;
    }

    private static Set<String> getStopLicenseRecord() {
        // Splits the record on ';' into a new HashSet. A missing or empty record returns
        // Collections.emptySet() instead.
        String record = CheckRecord.getRecordValue(STOP_LICENSE_NO_KEY);
        if (StringUtils.isEmpty(record)) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>(1);
        try {
            String[] split = record.split(";");
            result = new HashSet<>(Arrays.asList(split));
        } catch (Exception e) {
            LOG.error("LicenseSnapshotEngine.getStopedLicenseFromRecord 获取停用许可序列号失败。", e);
        }
        return result;
    }

    /**
     * Merges the new entries with the stored record, keeping the latest time per product. New
     * entries without a numeric timestamp are ignored. Stored entries without one get the current
     * time, but only if no new entry names that product. productSns is cleared and refilled with
     * the merged productNo#millis entries, then joined with ';'. For example, new {P1#900} with
     * stored {P1#700, P2} gives P1#900 and P2#now.
     */
    private static boolean appendStopLicenses(Set<String> productSns) {
        if (CollectionUtils.isEmpty(productSns)) {
            return true;
        }
        TXHandle tx = TX.required("appendStopLicenseToRecord");
        try {
            Set<String> existedSns = getStopLicenseRecord();
            Map<String, Long> maxMap = new HashMap<>(productSns.size());
            for (String sn : productSns) {
                String[] split = sn.split("#", 2);
                if (split.length == 2) {
                    try {
                        long createTime = Long.parseLong(split[1]);
                        maxMap.merge(split[0], createTime, Math::max);
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            for (String sn : existedSns) {
                String[] split = sn.split("#", 2);
                String productNo = split[0];
                if (split.length == 2) {
                    try {
                        maxMap.merge(productNo, Long.parseLong(split[1]), Math::max);
                    } catch (NumberFormatException ignore) {
                    }
                } else if (split.length == 1 && !maxMap.containsKey(productNo)) {
                    maxMap.put(productNo, TimeServiceHelper.getTimeStamp());
                }
            }
            productSns.clear();
            for (Map.Entry<String, Long> entry : maxMap.entrySet()) {
                productSns.add(entry.getKey() + "#" + entry.getValue());
            }

            // The old record is removed and the new one saved inside the transaction opened above.
            // Any failure marks that transaction for rollback and returns false.
            CheckRecord.removeRecord(STOP_LICENSE_NO_KEY);
            return CheckRecord.saveRecord(STOP_LICENSE_NO_KEY, String.join(";", productSns));
        } catch (Exception e) {
            LOG.error("appendStopLicenseToRecord error.", e);
            tx.markRollback();
            return false;
        } finally {
            tx.close();
        }
    }

    /**
     * Only the group and module runtime caches are reloaded, from the updated snapshot text. A
     * blank text does nothing.
     */
    private static void reloadRuntimeCache(String snapshot) {
        if (StringUtils.isBlank(snapshot)) {
            return;
        }
        LicGroupRuntimeUtil.reloadRedisCache(snapshot);
        LicModuleRuntimeUtil.reloadRedisCache(snapshot);
    }


    /**
     * 停用用户，释放分组许可数量。
     */
    private static void disableUserLicenses(LicenseSyncLog licenseSyncLog, String logType, String reduceCause) {
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        List<LicenseAssignLog> assignLogs = new ArrayList<>(10);
        Long currUserId = RequestContext.get().getCurrUserId();
        Set<Long> ids = new HashSet<>(10);
        boolean disableUser2LicReduce = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
        String disable = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business");
        String disableUser = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business");
        // 停用的用户。
        DynamicObjectCollection disabledUsers = QueryServiceHelper.query(USER_LICENSE_GROUP_TABLE,
            "id,user.id,user.enable,user.username,user.phone,user.email,group.id", new QFilter[] { new QFilter("user.enable", "=", '0').or(new QFilter("user.isforbidden", "=", Character.valueOf('1'))),
                new QFilter(SYNC_STATUS_FIELD, "in", new String[] { "1", "2" }) });
        if (CollectionUtils.isEmpty(disabledUsers)) {
            return;
        }
        // 停用的用户日志记录。
        Set<Long> disableUserIds = new HashSet<>(10);
        for (DynamicObject user : disabledUsers) {
            String userId = user.getString("user.id");
            String groupId = user.getString("group.id");
            if (StringUtils.isBlank(userId) || StringUtils.isBlank(groupId) || "0".equals(userId)
                || "0".equals(groupId)) {
                continue;
            }
            boolean enabled = user.getBoolean("user.enable");
            ids.add(user.getLong("id"));
            Long uid = Long.valueOf(userId);
            Long gid = Long.valueOf(groupId);
            if (disableUserIds.add(uid)) {
                LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                log.setUser(user.getString("user.username"));
                log.setPhone(user.getString("user.phone"));
                log.setEmail(user.getString("user.email"));
                log.setLogType(logType);
                log.setOperation(reduceCause);
                log.setReason(enabled ? disable : disableUser);
                if (disableUser2LicReduce) {
                    log.setDescription(
                        ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10",
                            "bos-license-business"));
                    log.setSuccess(false);
                }
                logs.add(log);
            }
            // 同时记录许可分配日志
            if (disableUser2LicReduce) {
                assignLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), currUserId, uid,
                    ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business"),
                    0, 1, gid, true));
            }
        }
        if (CollectionUtils.isNotEmpty(assignLogs)) {
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.addAssignLogs(assignLogs);
        }
        // 删除或停用这些用户的许可分组记录。
        SqlBuilder sqlBuilder = new SqlBuilder();
        if (disableUser2LicReduce) {
            sqlBuilder.append("DELETE FROM T_LIC_USERLICENSEGROUP WHERE ", new Object[0]);
        } else {
            sqlBuilder.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '4', FSTATUS = '0' ,fsynclogid = "
                + licenseSyncLog.getPkId() + " ,fassigntime  = now() WHERE ", new Object[0]);
        }
        sqlBuilder.appendIn("FID", new ArrayList<>(ids));
        if (CollectionUtils.isNotEmpty(ids)) {
            DB.execute(DBRoute.base, sqlBuilder);
        }
    }

    /**
     * 存储临时授权的到期时间（三个月后）。
     */
    private static void putTempLicenseTime() {
        // Stores the current server time plus three calendar months, as epoch milliseconds, under
        // the temtime key of the IsCtrlAmount cache. When the target month is shorter, Calendar
        // clamps the day to that month's last day.
        Date now = TimeServiceHelper.now();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(now);
        calendar.add(Calendar.MONTH, 3);
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4IsCtrlAmount(), "temtime",
            String.valueOf(calendar.getTime().getTime()));
    }
}
