/*
 * Downloads the tenant's license file from the tenant management centre and rebuilds license data
 * and user group assignments from it, in either the live tables or the trial tables. A run goes
 * synUserToCloud → syncUserWithLog → downloadAndUpdateLicUser. Under the UserLicenseGroups
 * distributed lock, that method calls notifyMcAndUpdateLicense, fetches and decodes the license
 * list, caches it, runs health checks and then calls updateDataInfo. updateDataInfo validates the
 * list, totals the bought seats per group, trims existing assignments to those seats, saves the
 * licenses through LicenseUpdateService and deletes stale rows. All steps share the result map and
 * the table-name fields, which initTableNamesForMode switches to trial tables for a test run; the
 * phone, email and user-list helpers further down parse license user data and reconcile it with
 * assignment rows.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.handshake.util.HandshakeUtil;
import kd.bos.license.health.LicenseHealth;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.run.Incc;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.util.BigCollHandleUtil;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

/**
 * Instances carry mutable state that every method below reads: the result map and the table and
 * entity name fields. initTableNamesForMode switches those names to trial tables when a test run
 * starts, and nothing in this class switches them back, so every later step run by the same
 * instance keeps using the trial names.
 */
public class UpdateLicGroupUser {

    private static final int MAX_ROWS = 500000;
    private static final int SYNC_TIMEOUT_MILLIS = 300000;
    private static final String GROUP_FIELD = "group";
    private static final String PHONE_FIELD = "phone";
    private static final String EMAIL_FIELD = "email";
    private static final String USERNAME_FIELD = "username";
    private static final String USER_PHONE_FIELD = "user.phone";
    private static final String USER_EMAIL_FIELD = "user.email";
    private static final String SYNC_STATUS_FIELD = "syncstatus";
    private static final String NUMBER_FIELD = "number";
    private static final String BOS_USER_TABLE = "bos_user";
    private static final String LIC_USER_GROUP_DIF_TABLE = "lic_usergroupdif";
    /**
     * Number of phone or email keys that syncUserGroupAssignments hands to one call of
     * assignByPhone or assignByEmail; the last, smaller batch is sent after the loop.
     */
    private static final int BATCH_SIZE = 100;
    private static final int PAGE_SIZE = 100;
    private static final String LIC_USER_LICENSE_GROUP_TABLE = "lic_userlicensegroup";
    /**
     * Key that downloadAndUpdateLicUser removes from LicenseLocaleCache after a live update, so
     * product information is not served from the old license.
     */
    public static final String LOCALE_CACHE_PRODUCT = "ProductInfo";
    /**
     * Localized once per instance through ResManager. updateLicOperation and downloadLicOperation
     * become the operation label of operation logs and of sync detail entries, and the other
     * strings are reused as log texts.
     */
    private String updateLicOperation = ResManager.loadKDString("更新许可文件", "UpdateLicGroupUser_0",
            "bos-license-business");
    private String downloadLicOperation = ResManager.loadKDString("下载许可文件", "UpdateLicGroupUser_1",
            "bos-license-business");
    private String uploadRegUserOperation = ResManager.loadKDString("上传注册用户", "UpdateLicGroupUser_2",
            "bos-license-business");
    private String updateGroupStatusMsg = ResManager.loadKDString("更新许可分组状态", "UpdateLicGroupUser_28",
            "bos-license-business");
    private String noContactInfoMsg = ResManager.loadKDString("企业云平台内没有此用户的手机及邮箱信息。",
            "UpdateLicGroupUser_29", "bos-license-business");
    private String ctrlAmountUserMsg = ResManager.loadKDString("处理只控制数量许可用户信息",
            "UpdateLicGroupUser_30", "bos-license-business");
    private String newDownloadAssignMsg = ResManager.loadKDString(
            "当前是新下载的许可中未购买的许可分组的分配数据。", "UpdateLicGroupUser_31", "bos-license-business");;
    private String updateByPhoneMsg = ResManager.loadKDString(
            "根据手机号处理用户许可分组状态,更新用户分组表信息,插入原本没有的数据",
            "UpdateLicGroupUser_32", "bos-license-business");
    private String noGroupInLicenseMsg = ResManager.loadKDString("此用户在解析的许可文件中没有该分组。",
            "UpdateLicGroupUser_33", "bos-license-business");
    private String updateByEmailMsg = ResManager.loadKDString(
            "根据邮箱号处理用户许可分组状态,更新用户分组表信息,插入原本没有的数据", "UpdateLicGroupUser_34",
            "bos-license-business");
    private String autoReleaseDisabledMsg = ResManager.loadKDString("禁用人员自动释放许可。",
            "UpdateLicGroupUser_38", "bos-license-business");
    /**
     * Key of the Boolean outcome flag in result; synUserToCloud reads it back and casts it to set
     * the sync log's success, so every path must leave a Boolean there.
     */
    private static final String SUCCESS_KEY = "success";
    private static Log LOGGER = LogFactory.getLog(UpdateLicGroupUser.class);

    public final static String PARAM_TENANT_MGR_URL = "tenantmgrurl";
    public final static String SUBSYSTEM_APPLICATION = "application/SYS/BASE";
    public final static long ROOT_ORG_ID = 100000L;
    public final static String GETLIC = "/kapi/app/mc/getlicensebytenantid";
    public final static String UPDATELIC = "/kapi/app/mc/updateLicensefromEASCloud";
    public final static String MCTEMPORARYLICENSE = "MCTEMPORARYLICENSE";

    /**
     * Outcome map shared by every step of a sync: success, msg, errorMsg, endNow, the health-check
     * messages and latestMessage are written here and the map is never cleared as a whole. Keys
     * from an earlier call on the same instance can therefore remain. The same map is handed to
     * LicenseUpdateService and returned by getResult.
     */
    private Map<String, Object> result = new HashMap();
    /**
     * Entity and table names read by later steps; initTableNamesForMode replaces all six with
     * their trial counterparts at the start of a test run.
     */
    private String userLicGroupTable = "lic_userlicensegroup";
    private String userLicGroupDbTable = "t_lic_userlicensegroup";
    private String licenseTable = "lic_license";
    private String licenseDbTable = "t_lic_license";
    private String licenseDetailTable = "t_lic_licensedetail";

    private String licenseGroupAppsTable = "T_LIC_LICENSEGROUPAPPS";
    private String reduceCountOp = "reduce_count";
    private String reduceModuleOp = "reduce_module";
    /**
     * Fixed pool of five threads shared by all instances; updateDataInfo submits the bulk
     * registered-and-active user update to it so that statement does not hold up the license
     * update.
     */
    private static final ThreadPool registeredUserPool = ThreadPools.newFixedThreadPool("SUBMIT_REGUISTERED_USER", 5);

    private boolean syncRunning = false;
    /**
     * User ids left out of every bos_user lookup in assignByPhone, assignByEmail and the UID
     * refresh, so those accounts never get groups or new UIDs from this class.
     */
    private Long[] excludedUserIds = new Long[] { 1L, 2L, 3L, 10L };

    /**
     * Passes the high-availability flag as isTest, so in high-availability mode the run writes to
     * the trial tables and its sync log is not persisted.
     */
    public Map<String, Object> synUserToCloud() {
        return synUserToCloud(LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * 记录三个月后的临时时间
     */
    private void updateTemTime() {
        // Adds three calendar months to the current server time. GregorianCalendar clamps a day
        // that does not exist in the target month to that month's last day. The time is stored as
        // epoch milliseconds in the temtime field of the ctrl-amount cache type; nothing else
        // changes.
        Date date = TimeServiceHelper.now();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, 3);
        String type = LicenseCacheMrg.getType4IsCtrlAmount();
        String temtime = String.valueOf(calendar.getTime().getTime());
        LicenseCacheMrg.putCache(type, "temtime", temtime);

        LOGGER.info("Update temtime :" + temtime);
    }

    /**
     * Picks one of three paths. Public tenants and high-availability mode always sync. Otherwise,
     * when uploading is not switched off and the license is not ctrl-amount, only the upload
     * progress record is rewritten and the failure defaults put below are returned. Every other
     * case syncs. On each path the sync log is persisted only when isTest is false.
     */
    public Map<String, Object> synUserToCloud(boolean isTest) {
        boolean isFutureMode = LicenseUtil.isHighAvailabilityMode();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        licenseSyncLog.setPkId(DB.genGlobalLongId());
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        // Only the exact property value false disables uploading; an absent property leaves it
        // enabled and can lead into the progress-only branch below.
        boolean disabledUpload = "false".equals(System.getProperty("license.upload"));
        // Failure defaults go in first, so any path that returns without overwriting them reports
        // failure with the generic update-failed message.
        result.put(SUCCESS_KEY, false);
        result.put("msg", ResManager.loadKDString("更新失败", "UpdateLicGroupUser_3", "bos-license-business"));

        if (Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()) || isFutureMode) {
            // The local result is the same map object as the field, because syncUserWithLog always
            // returns this.result; the defaults above guarantee a Boolean under the success key
            // for the cast.
            Map<String, Object> result = syncUserWithLog(licenseSyncLog, isTest);
            licenseSyncLog.setSuccess((Boolean) result.get(SUCCESS_KEY));
            if (!isTest) {
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            }
            return result;
        } else if (!disabledUpload && !isCtrlAmount) {
            // No download happens on this path. The progress record is rewritten with its synced
            // count, total and both success flags kept and the other flags false, and the failure
            // defaults set above are returned unchanged.
            SyncLicenseProgressInfo syncLicenseProgressInfo = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, syncLicenseProgressInfo.getHasSyncNum(),
                    syncLicenseProgressInfo.getSyncTotal(), syncLicenseProgressInfo.isUpdateSuccess(),
                    syncLicenseProgressInfo.isDownloadSuccess(), false, false);
            licenseSyncLog.setSuccess((Boolean) result.get(SUCCESS_KEY));
             if (!isTest) {
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
             }
            return result;
        }else {
            // Reached when uploading is disabled by the property or the license is ctrl-amount;
            // the sync is the same as in the first branch.
            Map<String, Object> result = syncUserWithLog(licenseSyncLog, isTest);
            licenseSyncLog.setSuccess((Boolean) result.get(SUCCESS_KEY));
             if (!isTest) {
                 LicenseLogUtil.addLicSyncLog(licenseSyncLog);
             }
            return result;
        }
    }

    /**
     * Only records the three-month time through updateTemTime; nothing is uploaded and nothing is
     * started on another thread.
     */
    public void tryAsynchronousUploadRegisterUsers() {
        updateTemTime();
    }

    /**
     * 下载并更新许可，记录同步结果
     * 
     * @param licenseSyncLog
     * @param isTest
     * @return
     */
    private Map<String, Object> syncUserWithLog(LicenseSyncLog licenseSyncLog, boolean isTest) {
        // Runs the manual download-and-update and turns its outcome into result. A false return
        // hands back result unchanged, so the messages and flags the update step left in it are
        // what the caller sees.
        boolean bool = false;
        try {
            // Always runs as a manual action, so operation logs and sync detail entries are
            // recorded for each step.
            bool = downloadAndUpdateLicUser(true, licenseSyncLog, isTest);
            if (!bool) {
                return result;
            }

        } catch (Exception e) {
            // Exception path: the progress record keeps its counts and success flags with the
            // other flags cleared, and the raw exception text is stored as the upload message. The
            // sync log gets one failed type 3 entry and is persisted here at once, whatever isTest
            // says.
            SyncLicenseProgressInfo uploadRegUserProgress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                    uploadRegUserProgress.getSyncTotal(), uploadRegUserProgress.isUpdateSuccess(),
                    uploadRegUserProgress.isDownloadSuccess(), false, false);
            LOGGER.error("UpdateLicGroupUser : synUserToCloud.e : " + e.getMessage(), e);
            // The user-facing message names the centre address read from the mc.server.url system
            // property, not the exception text.
            String message = String.format(
                    ResManager.loadKDString("租户管理中心(url:%1$s)异常，请联系管理员", "UpdateLicGroupUser_13",
                            "bos-license-business"),
                    System.getProperty("mc.server.url"));
            LicenseServiceUtil.setUploadRegUserMsg("msgInfo:" + e.getMessage(), "msgInfo:" + e.getMessage());
            LicenseServiceHelper.addLog(this.updateLicOperation, message);

            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(this.updateLicOperation);
            licenseSyncDetailLog.setDescription(message);
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);

            licenseSyncLog.setSuccess(false);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);

            result.put("msg", message);
            return result;
        }
        // Success: msg is removed so no stale failure text remains, and the progress record's
        // update-success flag is set while its download-success flag is kept as it was.
        result.put(SUCCESS_KEY, true);
        result.remove("msg");
        SyncLicenseProgressInfo uploadRegUserProgress = LicenseServiceHelper.getUploadRegUserProgress();
        LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                uploadRegUserProgress.getSyncTotal(), true, uploadRegUserProgress.isDownloadSuccess(), false, false);
        
        return result;
    }

    /**
     * 保存许可
     * 
     * @param licenseData
     */
    public void saveLicenseData(String licenseData) {
        // Replaces the license-data cache with one entry per product instance id, each holding
        // that license's content JSON. The DATA_LOADED entry is added even when parsing yields
        // nothing, so after a load the cache is never empty.
        Map<String, String> licenseDataMap = createContentMap(licenseData);
        licenseDataMap.put("DATA_LOADED", "DATA_LOADED");
        // Clearing before putting drops product instances that are no longer in the downloaded
        // data.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseDataType());
        LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseDataType(), licenseDataMap);
    }

    /**
     * 清洗许可，运行模式为2或4时不清洗
     * 
     * @param licenseData
     */
    private String cleanLicenseDataByMode(String licenseData) {
        // Mode types 2 and 4 keep the data exactly as downloaded. Every other mode passes it
        // through cleanJsonString, which empties the sub-module lists of modules whose name ends
        // in _KIT and returns the input unchanged if the text cannot be processed.
        int modeType = LicenseServiceHelper.getModeType();
        if (2 == modeType || 4 == modeType) {
            return licenseData;
        } else {
            return cleanJsonString(licenseData);
        }
    }

    /**
     * 下载并更新许可
     * 
     * @param isManualAction
     * @param licenseSyncLog
     * @return
     * @throws Exception
     */
    public boolean downloadAndUpdateLicUser(boolean isManualAction, LicenseSyncLog licenseSyncLog) throws Exception {

        // Uses the high-availability flag as isTest, as the no-argument synUserToCloud does.
        return downloadAndUpdateLicUser(isManualAction, licenseSyncLog, LicenseUtil.isHighAvailabilityMode());
    }

    // 更新验证时间
    public boolean downloadAndUpdateExpireDate() {
        // Refreshes only the licExpireDate values in the stored system snapshot. It takes the same
        // UserLicenseGroups lock as the full update, so the two never run at once, asks the centre
        // to update, fetches the license list and maps each license's userName to its
        // licExpireDate. A missing response, an error code other than 100 or unencrypted data ends
        // with true and no change; a blank snapshot or any exception ends with false.
        try (DLock lock = DLock.createReentrant("UserLicenseGroups")) {
            lock.lock();

            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            licenseSyncLog.setPkId(DB.genGlobalLongId());

            // The notify outcome is not checked: a false return still goes on to fetch the license
            // file, while an exception thrown by it ends the method with false through the outer
            // catch.
            notifyMcAndUpdateLicense(false, licenseSyncLog);

            String result = LicenseMCApiUtil.getEncryptLicFileFromMc();
            Map map = LicenseMCApiUtil.JsonToMap(result);
            if (null == map) {
                return true;
            }

            Object getLic_errorcode = map.get("errorcode");
            LOGGER.info("downloadLicUpdateLicUser : getLic_errorcode = " + getLic_errorcode);
            if (getLic_errorcode == null || Integer.parseInt(getLic_errorcode.toString()) != 100) {
                return true;
            }

            String data = String.valueOf(map.get("data"));
            // 开启加密后 返回的是加密数据 进行解码即可使用
            boolean encrypted = Encrypters.isEncrypted(data);
            // Unlike the full update, plain data is not applied here: only encoded data is decoded
            // and used, and anything else ends with true.
            if (!encrypted) {
                return true;
            }

            String result2 = Encrypters.decode(data);

            List licenseList = (List) JSONObject.parseObject(result2, List.class);

            // Keyed by each license's userName; a later license with the same userName overwrites
            // the date of an earlier one.
            Map<String, Long> expireDateByLicense = new HashMap(licenseList.size());
            for (Object item : licenseList) {
                String licenseString = item.toString();
                JSONObject jsonObject = JSON.parseObject(licenseString);
                JSONObject content = jsonObject.getJSONObject("content");
                expireDateByLicense.put(content.getString("userName"), content.getLong("licExpireDate"));
            }

            // The snapshot is stored AES-encrypted. After decryption it is read with
            // SerializationUtils and, if that throws, with fastjson as a second format.
            String str = LicenseSnapshotEngine.getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
            if (!kd.bos.util.StringUtils.isBlank(str)) {
                str = AESUtil.decrypt(str);

                LicenseGeneralSnapshot snapshot;
                try {
                    snapshot = (LicenseGeneralSnapshot) SerializationUtils.fromJsonString(str,
                            LicenseGeneralSnapshot.class);
                } catch (Exception e) {
                    snapshot = JSON.parseObject(str, LicenseGeneralSnapshot.class);
                }

                List<LicenseSnapshot> vec = snapshot.getLicenseSnapshots();

                boolean needUpdate = false;
                // Snapshot entries are matched by productno against the userName keys built above,
                // and null entries are skipped. Example: map {P1: 200} with entries P1 holding 100
                // and P2 holding 300 sets P1 to 200 and leaves P2 alone, since P2 has no key.
                for (LicenseSnapshot licenseSnapshot : vec) {
                    if (null == licenseSnapshot) {
                        continue;
                    }
                    String productno = licenseSnapshot.getProductno();
                    Long licExpireDate = expireDateByLicense.get(productno);
                    if (licExpireDate != null && !licExpireDate.equals(licenseSnapshot.getLicExpireDate())) {
                        licenseSnapshot.setLicExpireDate(expireDateByLicense.get(productno));
                        needUpdate |= true;
                    }
                }
                // Saved, re-encrypted, only when at least one date changed, so an unchanged
                // snapshot is never rewritten.
                if (needUpdate) {
                    LicenseSnapshotEngine.saveSnapshot(AESUtil.encrypt(SerializationUtils.toJsonString(snapshot)),
                            SnapshotType.SYSTEM_SNAPSHOT);
                }
            } else {
                LOGGER.warn("LicenseSnapshotEngine.stopLicense 没有获取到当前正在用的许可数据。");
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("更新许可验权时间失败", e);
            return false;
        }
        return true;
    }

    /**
     * 通知管理中心更新许可后下载并更新许可及用户分组
     * 
     * @param isManualAction 是否手动操作
     * @param licenseSyncLog 同步日志
     * @param isTest 是否试算
     * @return
     * @throws Exception
     */
    public boolean downloadAndUpdateLicUser(boolean isManualAction, LicenseSyncLog licenseSyncLog, boolean isTest)
            throws Exception {
        // Holds the reentrant UserLicenseGroups lock for the whole run. The order is: notify the
        // centre, fetch and decode the license list, cache the raw data, clean it, run health
        // checks, take the license write lock, rebuild data with updateDataInfo, then clear and
        // reload caches on a live run. Any failure returns false. Exceptions are caught, logged
        // and written to result and the sync log rather than thrown, and finally always releases
        // the write lock.
        try (DLock lock = DLock.createReentrant("UserLicenseGroups")) {
            lock.lock();

            // 调用MC接口通知更新许可，同步返回更新License的结果
            boolean boolResult = notifyMcAndUpdateLicense(isManualAction, licenseSyncLog);
            if (!boolResult) {
                // The notify step failed, so both the update-success and the download-success
                // flags of the progress record are cleared before returning.
                SyncLicenseProgressInfo uploadRegUserProgress = LicenseServiceHelper.getUploadRegUserProgress();
                LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                        uploadRegUserProgress.getSyncTotal(), false, false, false, false);
                return false;
            }

            // Marks the download as succeeded before the fetch; the failure paths below keep that
            // flag from the record and clear only the update-success flag.
            SyncLicenseProgressInfo uploadRegUserProgress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                    uploadRegUserProgress.getSyncTotal(), false, true, true, false);

            Map map;
            
            // 调用租户管理中心接口，获取加密后的license文件字符串
            String encryptLicFileFromMc = LicenseMCApiUtil.getEncryptLicFileFromMc();
            // Stores in the thread cache, under testLicType_ followed by the account id, whether
            // the fetched text is a public-type license. Any exception here is ignored, so this
            // step can never stop the update.
            try {
                ThreadCache.put(String.format("%s_%s", "testLicType", RequestContext.get().getAccountId()),
                        LicenseUpdateUtil.isPublicType(encryptLicFileFromMc));
            } catch (Exception e) {
            }
            map = LicenseMCApiUtil.JsonToMap(encryptLicFileFromMc);

            // A null map means the fetch returned nothing parseable. The centre address is stored
            // as the upload message and, on a manual action, logged together with a hint to check
            // it.
            if (null == map) {
                String mcUrl = System.getProperty("mc.server.url");
                LOGGER.info("调用获取管理中心许可接口 /kapi/app/mc/getlicensebytenantid 返回为空！");
                SyncLicenseProgressInfo scSyncLicenseProgressInfo = LicenseServiceHelper.getUploadRegUserProgress();
                LicenseServiceHelper.updateUploadRegUserProgress(false, scSyncLicenseProgressInfo.getHasSyncNum(),
                        scSyncLicenseProgressInfo.getSyncTotal(), false, scSyncLicenseProgressInfo.isDownloadSuccess(),
                        false, false);
                LicenseServiceUtil.setUploadRegUserMsg(null,
                        String.format(ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16",
                                "bos-license-business"), mcUrl));
                if (isManualAction) {
                    String message = String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确",
                            "UpdateLicGroupUser_17", "bos-license-business"), mcUrl);
                    LicenseServiceHelper.addLog(updateLicOperation, message);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(updateLicOperation);
                    licenseSyncDetailLog.setDescription(message);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }
                return false;
            }
            Object getLic_errorcode = map.get("errorcode");
            Object getLic_result = map.get("description");

            LOGGER.info("downloadLicUpdateLicUser : getLic_errorcode = " + getLic_errorcode);
            // Only error code 100 counts as success. A missing code is reported as the centre
            // being unreachable, and any other code is reported with its description. A code that
            // is not a number throws and ends in the catch at the bottom.
            if (getLic_errorcode != null && Integer.parseInt(getLic_errorcode.toString()) == 100) {

                String data = String.valueOf(map.get("data"));
                // 开启加密后 返回的是加密数据 进行解码即可使用
                boolean encrypted = Encrypters.isEncrypted(data);
                // Plain data is used as it arrives; only data recognised as encoded is decoded
                // first.
                if (encrypted) {
                    data = Encrypters.decode(data);
                }
                // The cache receives the data before cleaning, so _KIT modules keep their
                // sub-modules there while the list parsed below may have them emptied.
                saveLicenseData(data);
                String result2 = cleanLicenseDataByMode(data);

                List licenseList = (List) JSONObject.parseObject(result2, List.class);
                // Logs the cleaned data after LicenseUtil.removeAllRegUsers has stripped the
                // registered users out of it.
                LOGGER.info("LicenseData : " + LicenseUtil.removeAllRegUsers(result2));

                // Health checks run on the cleaned data. Every non-empty finding is stored in
                // result under its own key and, if any exists, endNow is set and the run stops
                // before the database is touched. An exception thrown inside the checks is only
                // logged, so a check that fails to run does not block the update.
                try {
                    LicenseHealth healthCheck = new LicenseHealth();
                    healthCheck.setLicenseData(result2);
                    String checkJDK_AES256 = healthCheck.checkJDKAES256();
                    Map checkGroupandModule = healthCheck.checkGroupandModule();
                    String checkWorkKey = healthCheck.checkWorkKey();
                    String checkXCSPLicense = healthCheck.checkXCSPLicense();
                    String checkCtrlList = healthCheck.checkCtrlList(false);
                    Map isLatestMessage = healthCheck.checkIsLatest();
                    // Stored before the findings are judged, so finally can pass it to the
                    // handshake callback even when the run stops at the checks.
                    result.put("latestMessage", isLatestMessage);
                    boolean isFail = false;
                    if (!StringUtils.isEmpty(checkJDK_AES256)) {
                        result.put("jdkErrorMessage", checkJDK_AES256);
                        isFail = true;
                    }
                    if (null != checkGroupandModule && !checkGroupandModule.isEmpty()) {
                        result.put("noExistGroupAndModule", checkGroupandModule);
                        isFail = true;
                    }
                    if (!StringUtils.isEmpty(checkWorkKey)) {
                        result.put("workKeyErrorMessage", checkWorkKey);
                        isFail = true;
                    }
                    if (!StringUtils.isEmpty(checkXCSPLicense)) {
                        result.put("XCSPErrorMessage", checkXCSPLicense);
                        isFail = true;
                    }
                    if (!StringUtils.isEmpty(checkCtrlList)) {
                        result.put("ctrlListMessage", checkCtrlList);
                        isFail = true;
                    }
                    if (isFail) {
                        result.put("endNow", true);
                        return false;
                    }
                } catch (Exception e) {
                    LOGGER.error("licenes Health error.", e);
                }

                // If the license write lock cannot be taken the run stops with errorMsg and endNow
                // set and a failed entry in the sync log; finally still calls releaseWriteLock on
                // this path.
                if(!LicenseCache.requireWriteLock()){
                    LOGGER.info("当前有管理员正在浏览试算结果，获取写锁失败");
                    String message = ResManager.loadKDString("当前有管理员正在浏览试算结果,请稍后再试。", "UpdateLicGroupUser_39",
                            "bos-license-business");
                    LicenseServiceHelper.addLog(updateLicOperation, message);

                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(updateLicOperation);
                    licenseSyncDetailLog.setDescription(message);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);

                    result.put("errorMsg", message);
                    result.put("endNow", true);
                    
                    return false;
                }
                
                // Rebuilds license, detail and assignment rows. Its exceptions, including the
                // validation failures thrown by checkLicenseRecords, end in the catch at the
                // bottom and make the run return false.
                updateDataInfo(licenseList, isManualAction, licenseSyncLog, isTest);

                // Live run only: every license cache, the product locale entry, the sync-result
                // key and the runtime Redis copies are cleared or reloaded so that readers see the
                // new license; a test run leaves the live caches untouched.
                if (!isTest) {
                    LicenseCacheMrg.clearAllCache();
                    LicenseLocaleCache.remove(LOCALE_CACHE_PRODUCT);
                    SynUserToCloudUtils.clearSyncResultCacheKey();
                    LicenseEnvironmentUtil.reloadRedisCache(null);
                    LicGroupRuntimeUtil.reloadRedisCache(null);
                    LicModuleRuntimeUtil.reloadRedisCache(null);
                    LicenseCache.reloadCtrlGroup();
                    ProductSettingServiceHelper.clearAllCache();
                }
                // Runs on test runs as well, so the cached deployment type always follows the
                // downloaded license.
                saveTenantTypeFromLicense(licenseList);

                // Only a manual action marks the sync log successful here; otherwise its success
                // is left for the caller to set.
                if (isManualAction) {
                    String successMsg = ResManager.loadKDString("更新示例云许可文件成功。", "UpdateLicGroupUser_19",
                            "bos-license-business");
                    LicenseServiceHelper.addLog(updateLicOperation, successMsg);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(updateLicOperation);
                    licenseSyncDetailLog.setDescription(successMsg);
                    licenseSyncDetailLog.setSuccess(true);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);

                    licenseSyncLog.setSuccess(true);
                }

                return true;
            } else {
                // The fetch reported an error: update-success is cleared, success becomes false
                // and msg carries the centre's description, which may be null.
                uploadRegUserProgress = LicenseServiceHelper.getUploadRegUserProgress();
                LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                        uploadRegUserProgress.getSyncTotal(), false, uploadRegUserProgress.isDownloadSuccess(), false,
                        false);

                result.put(SUCCESS_KEY, false);
                result.put("msg", getLic_result);
                if (getLic_errorcode == null) {
                    String mcUrl = System.getProperty("mc.server.url");
                    LicenseServiceUtil.setUploadRegUserMsg(null,
                            String.format(ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16",
                                    "bos-license-business"), mcUrl));
                    if (isManualAction) {
                        String message = String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确",
                                "UpdateLicGroupUser_17", "bos-license-business"), mcUrl);
                        LicenseServiceHelper.addLog(updateLicOperation, message);
                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicOperation);
                        licenseSyncDetailLog.setDescription(message);
                        licenseSyncDetailLog.setSuccess(false);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                    }
                } else {
                    // The message shows both the error code and the centre's description, and the
                    // detail entry gets a fixed reason text.
                    if (isManualAction) {
                        String message = String.format(ResManager.loadKDString("%1$s：更新示例云许可文件失败。具体原因：%2$s",
                                "UpdateLicGroupUser_54", "bos-license-business"), getLic_errorcode, getLic_result);
                        LicenseServiceHelper.addLog(updateLicOperation, message);

                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicOperation);
                        licenseSyncDetailLog.setDescription(message);
                        licenseSyncDetailLog.setReason(ResManager.loadKDString("更新示例云许可文件失败。", "UpdateLicGroupUser_44",
                                "bos-license-business"));
                        licenseSyncDetailLog.setSuccess(false);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                    }
                }
                return false;
            }
        } catch (Exception e) {
            // Catch-all for the run: errorMsg gets the raw exception text and the logged message
            // is cut to 255 characters, so a 300-character message keeps only its first 255. The
            // method then falls through to the final return false.
            LOGGER.error("更新许可异常", e);
            SyncLicenseProgressInfo syncLicenseProgressInfo = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, syncLicenseProgressInfo.getHasSyncNum(),
                    syncLicenseProgressInfo.getSyncTotal(), false, syncLicenseProgressInfo.isDownloadSuccess(), false,
                    false);
            result.put("success", false);
            result.put("errorMsg", e.getMessage());
            String message = String
                    .format(ResManager.loadKDString("更新示例云许可文件失败。具体原因：%1$s", "UpdateLicGroupUser_20", "bos-license-business"),
                            e.getMessage());
            if (StringUtils.length(message) > 255) {
                message = message.substring(0, 255);
            }

            LicenseServiceHelper.addLog(updateLicOperation, message);

            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(updateLicOperation);
            licenseSyncDetailLog.setDescription(message);
            licenseSyncDetailLog.setReason(
                    ResManager.loadKDString("更新示例云许可文件失败。", "UpdateLicGroupUser_44", "bos-license-business"));
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            
        }finally {
            // Runs on every exit, including the early returns above. latestMessage is present once
            // the health checks have run, in this call or in an earlier call that filled the same
            // result map.
            Map latestMessage = (Map)result.get("latestMessage");
            if (latestMessage != null) HandshakeUtil.callHandshakeBack(latestMessage);
            LicenseCache.releaseWriteLock();
        }
        return false;
    }

    /**
     * Builds a map from productInstanceID to the content JSON text of each license in the array.
     * Entries without content, or with a missing or blank productInstanceID, are skipped, and a
     * duplicate id keeps the last license. A parse error is logged and the entries gathered so far
     * are returned, so malformed or null input gives a partial or empty map instead of an
     * exception.
     */
    public static Map<String, String> createContentMap(String jsonString) {
        Map<String, String> contentMap = new HashMap<>();

        try {
            JSONArray licenseArray = JSON.parseArray(jsonString);
            for (int i = 0; i < licenseArray.size(); i++) {
                JSONObject licenseObj = licenseArray.getJSONObject(i);
                putProductInstanceContent(licenseObj, contentMap);
            }
        } catch (Exception e) {
            LOGGER.error("createContentMap error", e);
        }

        return contentMap;
    }

    private static void putProductInstanceContent(JSONObject licenseObj, Map<String, String> contentMap) {
        if (!licenseObj.containsKey("content")) {
            return;
        }

        JSONObject contentObj = licenseObj.getJSONObject("content");
        if (!contentObj.containsKey("productInstanceID")) {
            return;
        }
        String productInstanceID = contentObj.getString("productInstanceID");

        if (productInstanceID == null || productInstanceID.trim().isEmpty()) {
            return;
        }

        // The stored value is the JSON text of a clone of the content object rather than of the
        // parsed object itself.
        JSONObject contentCopy = (JSONObject) contentObj.clone();
        contentMap.put(productInstanceID, String.valueOf(contentCopy));
    }

    /**
     * Returns the array re-serialized after the _KIT sub-module lists are emptied. If the text is
     * not a JSON array, or any step throws, the error is logged and the input is returned
     * unchanged.
     */
    public static String cleanJsonString(String jsonString) {
        try {
            JSONArray jsonArray = JSON.parseArray(jsonString);
            cleanJsonArray(jsonArray);
            return jsonArray.toJSONString();
        } catch (Exception e) {
            LOGGER.error("cleanJsonString error.", e);
            return jsonString;
        }
    }

    /**
     * Only items that carry a content object are cleaned; the rest stay as they are.
     */
    private static void cleanJsonArray(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.containsKey("content")) {
                JSONObject content = jsonObject.getJSONObject("content");
                cleanModuleDetails(content);
            }
        }
    }

    private static void cleanModuleDetails(JSONObject content) {
        if (content.containsKey("moduleDetails")) {
            JSONArray moduleDetails = content.getJSONArray("moduleDetails");
            clearKitSubModules(moduleDetails);
        }
    }

    /**
     * A module qualifies when its trimmed name ends with _KIT, compared case-sensitively. Example:
     * ' A_KIT ' qualifies and its subModules becomes an empty array, while 'a_kit' does not.
     */
    private static void clearKitSubModules(JSONArray moduleDetails) {
        for (int i = 0; i < moduleDetails.size(); i++) {
            JSONObject moduleDetail = moduleDetails.getJSONObject(i);
            String moduleName = moduleDetail.getString("moduleName");
            if (moduleName != null && moduleName.trim().endsWith("_KIT")) {
                moduleDetail.put("subModules", new JSONArray());
            }
        }
    }

    /**
     * The first license whose content has a non-blank tenantType decides, and the loop stops
     * there. public caches true and private caches false under tenant_type_ plus the tenant id;
     * any other value caches nothing but still ends the search. Parse failures are only logged.
     */
    private void saveTenantTypeFromLicense(List licenseList) {
        try {
            for (Object item : licenseList) {
                String licenseString = item.toString();
                JSONObject jsonObject = JSON.parseObject(licenseString);
                JSONObject content = jsonObject.getJSONObject("content");
                String tenantType = content.getString("tenantType");
                if (StringUtils.isBlank(tenantType)) {
                    continue;
                }
                String key = "tenant_type_" + RequestContext.get().getTenantId();
                String field = "tenant_type";
                if ("public".equals(tenantType)) {
                    LicenseCacheMrg.putCache(key, field, Boolean.TRUE.toString());
                } else if ("private".equals(tenantType)) {
                    LicenseCacheMrg.putCache(key, field, Boolean.FALSE.toString());
                }
                LOGGER.info(String.format("许可文件中返回的系统部署方式为：%s", tenantType));
                break;
            }
        } catch (Exception e) {
            LOGGER.error(String.format("从许可文件解析部署方式失败，数据为：%s", JSONObject.toJSONString(licenseList)) + e.getMessage());
        }
    }

    /**
     * 通知租户管理中心更新许可
     *
     * @return
     */
    private boolean notifyMcAndUpdateLicense(boolean isManualAction, LicenseSyncLog licenseSyncLog) throws Exception {
        // Asks the centre to update this tenant's license and parses its JSON reply. If the call
        // throws, the sync log is persisted and a KDBizException carrying the raw reply is thrown;
        // that reply is null when the call itself failed. A reply that does not parse returns
        // false. Every parsed reply returns true, and a code other than 100 also leaves success
        // false and the description in result. Entries written here use log type 2 and the
        // download operation label.
        String updateLic_result = null;
        Map map = null;
        try {
            updateLic_result = LicenseMCApiUtil.notifyMcUpdateLicFile();
            map = LicenseMCApiUtil.JsonToMap(updateLic_result);
        } catch (Exception e) {
            LOGGER.error("通知租户管理中心更新许可异常:" + e.getMessage());
            String message = String.format(
                    ResManager.loadKDString("通知租户管理中心更新许可异常：%1$s", "UpdateLicGroupUser_49", "bos-license-business"),
                    updateLic_result);
            LicenseServiceHelper.addLog(updateLicOperation, message);

            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(updateLicOperation);
            licenseSyncDetailLog.setDescription(message);
            licenseSyncDetailLog.setSuccess(false);
            licenseSyncLog.getLogs().add(licenseSyncDetailLog);

            licenseSyncLog.setSuccess(false);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);

            throw new KDBizException(updateLic_result);
        }

        SyncLicenseProgressInfo uploadRegUserProgress = LicenseServiceHelper.getUploadRegUserProgress();
        // The centre could not be reached: the progress record shows neither update nor download
        // success.
        if (map == null) {
            String mcUrl = System.getProperty("mc.server.url");
            LOGGER.info("调用管理中心更新许可接口 /kapi/app/mc/updateLicensefromEASCloud 返回为空！");
            LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                    uploadRegUserProgress.getSyncTotal(), false, false, true, false);
            LicenseServiceUtil.setUploadRegUserMsg(
                    String.format(
                            ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16", "bos-license-business"),
                            mcUrl),
                    null);
            if (isManualAction) {
                String message = String.format(
                        ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17",
                                "bos-license-business"),
                        mcUrl);
                if (null != result) {
                    result.put("errorMsg", message);
                }
                LicenseServiceHelper.addLog(downloadLicOperation, message);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("2");
                licenseSyncDetailLog.setOperation(downloadLicOperation);
                licenseSyncDetailLog.setDescription(message);
                licenseSyncDetailLog.setSuccess(false);
                licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            }
            return false;
        }
        Object updateLic_errorcode = map.get("errorcode");
        Object updateLic_result2 = map.get("description");

        // Code 100: the progress record gets its download flag and, on a manual action, a success
        // entry is logged.
        if (updateLic_errorcode != null && Integer.parseInt(updateLic_errorcode.toString()) == 100) {
            LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                    uploadRegUserProgress.getSyncTotal(), false, true, true, false);
            if (isManualAction) {
                String message = ResManager.loadKDString("下载示例云许可文件成功。", "UpdateLicGroupUser_15",
                        "bos-license-business");
                LicenseServiceHelper.addLog(downloadLicOperation, message);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("2");
                licenseSyncDetailLog.setOperation(downloadLicOperation);
                licenseSyncDetailLog.setDescription(message);
                licenseSyncDetailLog.setSuccess(true);
                licenseSyncLog.getLogs().add(licenseSyncDetailLog);
            }
        } else {
            LicenseServiceHelper.updateUploadRegUserProgress(false, uploadRegUserProgress.getHasSyncNum(),
                    uploadRegUserProgress.getSyncTotal(), false, false, true, false);
            if (updateLic_errorcode == null) {
                String mcUrl = System.getProperty("mc.server.url");
                LicenseServiceUtil.setUploadRegUserMsg(
                        String.format(
                                ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16", "bos-license-business"),
                                mcUrl),
                        null);
                if (isManualAction) {
                    String message = String.format(
                            ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17",
                                    "bos-license-business"),
                            mcUrl);
                    LicenseServiceHelper.addLog(downloadLicOperation, message);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("2");
                    licenseSyncDetailLog.setOperation(downloadLicOperation);
                    licenseSyncDetailLog.setDescription(message);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }

            } else {

                LicenseServiceUtil.setUploadRegUserMsg(updateLic_result2 + "", null);
                if (isManualAction) {
                    String message = String.format(ResManager.loadKDString("%1$s：下载示例云许可文件失败。具体原因：%2$s",
                            "UpdateLicGroupUser_18", "bos-license-business"), updateLic_errorcode, updateLic_result2);
                    // Cut to its first 255 characters before it is logged and stored.
                    if (message.length() > 255) {
                        message = message.substring(0, 255);
                    }
                    LicenseServiceHelper.addLog(downloadLicOperation, message);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("2");
                    licenseSyncDetailLog.setOperation(downloadLicOperation);
                    licenseSyncDetailLog
                            .setReason(ResManager.loadKDString("租户管理中心:在线更新许可失败。", "UpdateLicGroupUser_43",
                                    "bos-license-business"));
                    licenseSyncDetailLog.setDescription(message);
                    licenseSyncDetailLog.setSuccess(false);
                    licenseSyncLog.getLogs().add(licenseSyncDetailLog);
                }
            }
            
            // The failure is recorded in result, yet the method still returns true, so
            // downloadAndUpdateLicUser goes on to fetch the license file.
            result.put(SUCCESS_KEY, false);
            result.put("msg", updateLic_result2);
        }
        LOGGER.info("downloadLicUpdateLicUser : updateLic_errorcode={},updateLic_result={}", updateLic_errorcode,
                result);
        return true;
    }

    /**
     * Uses the high-availability flag as isTest, like the other short overloads.
     */
    public void updateDataInfo(List<?> licenseList, boolean isManualAction, LicenseSyncLog licenseSyncLog)
            throws Exception {
        updateDataInfo(licenseList, isManualAction, licenseSyncLog, LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * Turns the parsed license list into database state in a fixed order. First it validates,
     * picks the tables and caches the mode type, extra fields and ctrl-amount type. It then totals
     * the bought seats per group and trims existing assignments to those totals. Finally it saves
     * licenses through LicenseUpdateService, deletes licenses absent from this list and duplicate
     * detail rows, and disables excess dev configs and renames groups. Validation runs first, so a
     * bad list throws before anything is written.
     */
    public void updateDataInfo(List<?> licenseList, boolean isManualAction, LicenseSyncLog licenseSyncLog,
            boolean isTest) throws Exception {
        checkLicenseRecords(licenseList);
        Set productInstanceIds = new HashSet(licenseList.size());
        Map<String, String> groupNumAndId = new HashMap(64);
        // Totals bought seats per trimmed module number across all licenses in the list.
        Map<String, Object> moduleNumberAndCount = new HashMap(64);
        Map<String, Set<String>> groupNueberAndUserNumberMap = new HashMap(16);
        Map<String, Map<String, Map<String, Object>>> groupNueberAndUserInfo = new HashMap(16);
        List contentList = new ArrayList(2);
        // These two start empty and are filled by initTableNamesForMode: moduleNumberAndGroupId
        // with group number to id, moduleNumberAndRentTag with group number to 0.
        Map moduleNumberAndGroupId = new HashMap(64);
        Map moduleNumberAndRentTag = new HashMap(64);
        // newVersion starts as the installed version and changes only when a license with one of
        // the listed tags or software name carries a non-blank productVersion; the last such
        // license wins.
        String oldVersion = LicenseServiceHelper.getProductVersion();
        String newVersion = oldVersion;

        initTableNamesForMode(isTest, moduleNumberAndGroupId, moduleNumberAndRentTag, licenseSyncLog);
        handleModeType(licenseList, isTest);
        saveExtraLicenseFields(licenseList);
        // Decided from every license before counting starts; the result picks which trimming
        // method runs below.
        boolean isCtrlAmount = isCtrlAmountLicense(licenseList, isTest);

        for (Object item : licenseList) {
            JSONObject jsonObject = JSON.parseObject(item.toString());
            JSONObject content = jsonObject.getJSONObject("content");
            contentList.add(content);

            String softwareName = content.getString("softwareName");
            String productTag = content.getString("productTag");// 旧数据没有产品标记，依靠产品名称识别

            // Used as a pure check here: with no cache type and needCache false it writes nothing
            // and only tells whether the product tag is one of those that take group names from
            // the license.
            boolean isSpaceShip = setSpaceShipModeType(productTag, null, false);

            List<Map> moduleInfoList = (List) JSONObject.parseObject(content.get("moduleDetails").toString(),
                    List.class);
            for (Map moduleInfo : moduleInfoList) {
                if (moduleInfo == null || null == moduleInfo.get("moduleName")
                        || StringUtils.isBlank(String.valueOf(moduleInfo.get("moduleName")))) {
                    continue;
                }

                String moduleName = moduleInfo.get("moduleName").toString();
                Object groupName = moduleInfo.get("groupName");

                String moduleNameTrim = StringUtils.isBlank(moduleName) ? "" : moduleName.trim();
                // Only those products rename groups: module number to group name, applied at the
                // end by changeLicenseGroupName.
                if (isSpaceShip && StringUtils.isNotBlank(moduleNameTrim) && StringUtils.isNotBlank(groupName)) {
                    groupNumAndId.put(moduleNameTrim, groupName.toString().trim());
                }

                Object rentRangeObj = moduleInfo.get("rentRange");
                // Without rent ranges the module's licenseNum is added to the running total, so
                // the same module in two licenses sums. Example: 10 in one license and 5 in
                // another give 15.
                if (rentRangeObj == null || StringUtils.isBlank(rentRangeObj.toString())
                        || ((List) JSONObject.parseObject(rentRangeObj.toString(), List.class)).isEmpty()) {
                    Long num = Long.valueOf(String.valueOf(moduleInfo.get("licenseNum")));
                    if (moduleNumberAndCount.containsKey(moduleNameTrim)) {
                        moduleNumberAndCount.put(moduleNameTrim,
                                Long.parseLong(moduleNumberAndCount.get(moduleNameTrim).toString()) + num);
                    } else {
                        moduleNumberAndCount.put(moduleNameTrim, num);
                    }
                } else { // 租赁点
                    // With rent ranges, only ranges containing the current time count, and their
                    // counts add up. If none is current, the first range's count replaces the
                    // total instead of adding to it. Example: ranges [5 past, 8 current] give 8;
                    // ranges [5 past, 8 past] give 5.
                    List<Map> moduleRentRangeList = (List) JSONObject.parseObject(rentRangeObj.toString(), List.class);

                    boolean currentStatus = false;
                    for (Map moduleRentRangeInfo : moduleRentRangeList) {
                        Object beginDate = moduleRentRangeInfo.get("beginDate");
                        Object endDate = moduleRentRangeInfo.get("endDate");
                        Date date = TimeServiceHelper.now();

                        // Both bounds are exclusive, so a range that begins exactly now is not yet
                        // current.
                        if (date.after(LicenseUpdateService.parseObject2Date(beginDate))
                                && date.before(LicenseUpdateService.parseObject2EndDate(endDate))) {
                            currentStatus = true;
                            Long num = Long.valueOf(moduleRentRangeInfo.get("count").toString());
                            if (moduleNumberAndCount.containsKey(moduleNameTrim)) {
                                moduleNumberAndCount.put(moduleNameTrim,
                                        Long.parseLong(moduleNumberAndCount.get(moduleNameTrim).toString()) + num);
                            } else {
                                moduleNumberAndCount.put(moduleNameTrim, num);
                            }
                        }
                    }
                    if (!currentStatus) {
                        Long num = Long.valueOf(moduleRentRangeList.get(0).get("count").toString());
                        moduleNumberAndCount.put(moduleNameTrim, num);
                    }
                }
                // 取子模块有效期信息
                Map<String, Map<String, Object>> m2Info = parseSubModuleLicense(moduleInfo, licenseSyncLog);
                Set<String> userInfo = groupNueberAndUserNumberMap.computeIfAbsent(moduleNameTrim,
                        key -> new HashSet<>());
                userInfo.addAll(m2Info.keySet());
                groupNueberAndUserInfo.computeIfAbsent(moduleNameTrim, key -> new HashMap<>()).putAll(m2Info);
            }

            // Only licenses with these product tags or this software name supply the product
            // version.
            if ("PN-05-2021-0001".equals(productTag) || "PN-05-2022-1160".equals(productTag)
                    || "PN-01-2024-9060".equals(productTag)
                    || "kingdee eas nextcloud V1.0".equals(softwareName)) {
                String productVersion = content.getString("productVersion");
                newVersion = StringUtils.isBlank(productVersion) ? newVersion : productVersion;
            }
        }

        // A ctrl-amount license on a private tenant marks every user registered and active in the
        // background. A failure there only logs false and does not affect this update.
        if (isCtrlAmount && "private".equals(LicenseServiceHelper.getPubTenantType())) {
            registeredUserPool.submit(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        boolean updateResult = DB.execute(DBRoute.base, "UPDATE T_SEC_USER_U SET FISREGISTED = '1', FISACTIVED = '1' WHERE FISREGISTED = '0' OR FISACTIVED = '0'");
                        LOGGER.info("临时许可（关闭注册用户信息许可）同步，所有用户全部变更为已注册、已激活状态，结果为："+updateResult);
                        return updateResult;
                    }catch(Exception e) {
                        LOGGER.info("临时许可（关闭注册用户信息许可）同步，所有用户全部变更为已注册、已激活状态，结果为：false");
                        return false;
                    }
                }
            }, RequestContext.get());
        }

        // The V4 remap runs only when the version crosses 4.0 upward. Example: 3.5 to 4.0 runs it;
        // 4.0 to 4.1 and 4.1 to 3.5 do not. A version that is not a number throws here.
        if (Float.parseFloat(newVersion) >= 4.0f
                && (Float.parseFloat(oldVersion) < 4.0f) && !oldVersion.equals(newVersion)) {
            updateUserLicenseDataV4();
        }

        // 非受控考虑清理退出人员
        if (!isCtrlAmount) {
            // reduceGroupAssignments hands over to updateCtrlAmountLicenseGroups itself when the
            // tenant has fewer than two accounts.
            reduceGroupAssignments(moduleNumberAndCount, moduleNumberAndRentTag, moduleNumberAndGroupId, isManualAction,
                    licenseSyncLog);
        } else {
            updateCtrlAmountLicenseGroups(moduleNumberAndCount, moduleNumberAndRentTag, moduleNumberAndGroupId,
                    isManualAction, licenseSyncLog);
        }

        LicenseUpdateService updateService = new LicenseUpdateService(result);
        updateService.setGroup2Module2Info(groupNueberAndUserInfo);
        // LicenseUpdateService returns the product instance ids it saved, and those ids decide
        // which license rows survive the delete below.
        productInstanceIds.addAll(updateService.saveOrUpdateLicInfo(contentList, moduleNumberAndGroupId,
                moduleNumberAndCount, moduleNumberAndRentTag, groupNueberAndUserNumberMap, isTest, licenseSyncLog));
        // Any license row whose prodinstcode is not among the saved ids is deleted before
        // duplicates are removed from the detail tables.
        if (!productInstanceIds.isEmpty()) {
            // 删除lic_license表中已经存在但位于解析到的许可中不存在的其余许可
            DeleteServiceHelper.delete(licenseTable, new QFilter[] {
                    new QFilter("prodinstcode", "not in", productInstanceIds) });
            // 删除lic_license以及其分录表中已经重复的记录
            deleteRepeatedLicenseRecords();
        } else {
            LOGGER.error("UpdateLicGroupUser.updateDataInfo() -- productInstanceIds is null or empty");
            // An empty id set aborts with the same message used for an empty license list, before
            // any license row is deleted.
            throw new KDBizException(ResManager.loadKDString("许可为空，更新异常。", "UpdateLicGroupUser_57", "bos-license-business"));
        }

        if (!isTest) {
            // Only a live run disables excess standard dev configs.
            disableExcessDevConfigs(moduleNumberAndCount);
        }
        // Group renames are applied on test runs as well.
        changeLicenseGroupName(groupNumAndId);
        if (isTest) {
            // A test run ends by backing up the trial data through
            // LicenseSnapshotEngine.backUpTrial.
            LicenseSnapshotEngine.backUpTrial();
        }
    }

    /**
     * Caches, per license and keyed by its userName, those of the extra fields below that are
     * present. The old entry is cleared first, so fields missing from the new license do not
     * linger. A non-string value in a cast field throws and ends the loop, leaving later licenses
     * unprocessed; the error is only logged.
     */
    private void saveExtraLicenseFields(List licenseList) {
        try {
            for (Object json : licenseList) {
                Map licenseInfo = (Map) JSONObject.parseObject(json.toString(), Map.class);
                String licenseSourceContent = licenseInfo.get("content").toString();
                Map licenseContent = JSONObject.parseObject(licenseSourceContent, Map.class);
                Map extField = new HashMap(6);
                putIfNotNull(extField, "deployType", (String)licenseContent.get("deployType"));
                putIfNotNull(extField, "licReportSecret", (String)licenseContent.get("licReportSecret"));
                putIfNotNull(extField, "reportSecretVersion", (String)licenseContent.get("reportSecretVersion"));
                putIfNotNull(extField, "licenseNonce", (String)licenseContent.get("licenseNonce"));
                putIfNotNull(extField, "coreInfoSign", (String)licenseContent.get("coreInfoSign"));
                putIfNotNull(extField, "licHandPublicKey", (String)licenseContent.get("licHandPublicKey"));
                putIfNotNull(extField, "licCreateDate", (String)licenseContent.get("licCreateDate"));
                // licExpireDate may arrive as a number, so it is turned into text rather than
                // cast.
                putIfNotNull(extField, "licExpireDate", licenseContent.get("licExpireDate") == null ? null : licenseContent.get("licExpireDate")+"");
                // String.valueOf turns a missing value into the text null, so this field is always
                // stored.
                putIfNotNull(extField, "validateCodeLogin", String.valueOf(licenseContent.get("validateCodeLogin")));
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicExtField(String.valueOf(licenseContent.get("userName"))));
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicExtField(String.valueOf(licenseContent.get("userName"))), extField);
            }
        } catch (Exception e) {
            LOGGER.error("dealWithExtraField error.", e);
        }
    }

    /**
     * Skips null values so the cached map holds only fields the license actually carries.
     */
    private static <K, V> void putIfNotNull(Map<K, V> field, K key, V value) {
        if (value != null) {
            field.put(key, value);
        }
    }

    /**
     * Returns the live result map, not a copy, so callers share any later changes made by this
     * instance.
     */
    public Map<String, Object> getResult() {
        return result;
    }

    /**
     * Puts every license group's number to id into moduleGroup and sets its count to 0 in
     * moduleGroupCounts, so both maps cover every group in the database, not only those in the
     * license. A null map makes it do nothing; an id that is not a number throws
     * NumberFormatException.
     */
    private void initLicGroupCounts(Map<String, Long> moduleGroup, Map<String, Integer> moduleGroupCounts) {
        if (null == moduleGroup || null == moduleGroupCounts) {
            return;
        }

        Map<String, String> groupNumberToIdDB = LicenseGroupUtil.getAllLicGroupNumberAndId();
        Set<Map.Entry<String, String>> groupNumberToId = groupNumberToIdDB.entrySet();
        for (Map.Entry<String, String> e : groupNumberToId) {
            String key = e.getKey();
            moduleGroup.put(key, Long.parseLong((String) e.getValue()));
            moduleGroupCounts.put(key, 0);
        }
    }

    /**
     * For a test run, points every table and entity name at its trial counterpart and prepares the
     * trial tables before anything reads them. In both modes it then initialises the sync log and
     * fills the two group maps. The switch lives in fields, so every later step of this instance
     * uses the trial tables.
     */
    private void initTableNamesForMode(boolean isTest, Map<String, Long> moduleGroup,
            Map<String, Integer> moduleGroupCounts, LicenseSyncLog licenseSyncLog) {
        if (isTest) {
            licenseDbTable = "t_lic_license_trial";
            userLicGroupTable = "lic_userlicgroup_trial";
            userLicGroupDbTable = "t_lic_userlicgroup_trial";
            licenseTable = "lic_license_trial";
            licenseDetailTable = "t_lic_licdetail_trial";
            licenseGroupAppsTable = "t_lic_licgroupapps_trial";
            LicenseUpdateUtil.initTrialTable();
        }
        LicenseUpdateUtil.initLicenseSyncLog(licenseSyncLog);
        initLicGroupCounts(moduleGroup, moduleGroupCounts);
    }

    /**
     * Rejects a list that is null or empty, that has a product version beyond what this
     * environment supports, that has a negative count in any module or rent range, or that mixes
     * market license types. With exactly one market type, the license must be of type 1 exactly
     * when the environment is OEM. Example: a non-OEM environment with type 1 throws.
     */
    private void checkLicenseRecords(List licenseList) {
        if (licenseList != null && !licenseList.isEmpty()) {
            Set<String> marketLicTypes = new HashSet();

            for (Object item : licenseList) {
                JSONObject jsonObject = JSON.parseObject(item.toString());
                JSONObject content = jsonObject.getJSONObject("content");
                validateProductVersion(content);

                String marketLicType = content.getString("marketLicType");
                // Blank types collapse into one placeholder value, so several blank-typed licenses
                // do not count as a mix, while a blank one next to a typed one does.
                marketLicTypes.add(StringUtils.isBlank(marketLicType) ? "marketLicType" : marketLicType);
                List<Map> moduleInfoList = (List) JSONObject.parseObject(content.get("moduleDetails").toString(),
                        List.class);

                for (Map moduleInfo : moduleInfoList) {
                    if (moduleInfo == null || null == moduleInfo.get("moduleName")
                            || StringUtils.isBlank(String.valueOf(moduleInfo.get("moduleName")))) {
                        continue;
                    }

                    Object rentRangeObj = moduleInfo.get("rentRange");
                    if (rentRangeObj == null || StringUtils.isBlank(rentRangeObj.toString())
                            || ((List) JSONObject.parseObject(rentRangeObj.toString(), List.class)).isEmpty()) {
                        Long num = Long.valueOf(String.valueOf(moduleInfo.get("licenseNum")));
                        if (null == num || num < 0) {
                            String moduleNameTrim = String.valueOf(moduleInfo.get("moduleName")).trim();
                            // Group names are loaded only to name the group in the error text.
                            Map<String, String> buyGroupInfo = LicenseGroupUtil.getLicenseNumAndGroupInfo(null);
                            throw new KDBizException(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "%1$s（%2$s）已购买数量小于0，更新失败，请检查许可购买订单。", "UpdateLicGroupUser_59",
                                                    "bos-license-business"),
                                            buyGroupInfo.get(moduleNameTrim), moduleNameTrim));
                        }
                    } else {
                        List<Map> moduleRentRangeList = (List) JSONObject.parseObject(rentRangeObj.toString(),
                                List.class);

                        for (Map moduleRentRangeInfo : moduleRentRangeList) {
                            Long num = Long.valueOf(moduleRentRangeInfo.get("count").toString());
                            if (null == num || num < 0) {
                                String moduleNameTrim = String.valueOf(moduleInfo.get("moduleName")).trim();
                                Map<String, String> buyGroupInfo = LicenseGroupUtil.getLicenseNumAndGroupInfo(null);
                                throw new KDBizException(
                                        String.format(
                                                ResManager.loadKDString(
                                                        "%1$s（%2$s）已购买数量小于0，更新失败，请检查许可购买订单。", "UpdateLicGroupUser_59",
                                                        "bos-license-business"),
                                                buyGroupInfo.get(moduleNameTrim), moduleNameTrim));
                            }

                        }
                    }
                }
            }

            if (marketLicTypes.size() > 1) {
                LOGGER.debug("UpdateLicGroupUser.checkDataInfo:marketLicTypes={}", new Object[] { marketLicTypes });
                throw new KDBizException(ResManager.loadKDString("当前许可文件与当前环境不匹配，请联系管理员。",
                        "UpdateLicGroupUser_60", "bos-license-business"));
            }

            if (marketLicTypes.size() == 1) {
                boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
                boolean licenseIsOEM = "1".equalsIgnoreCase(marketLicTypes.iterator().next());
                // A mismatch in either direction throws: an OEM environment with a non-OEM
                // license, or the reverse; a blank type counts as non-OEM.
                if (isOEM && !licenseIsOEM || !isOEM && licenseIsOEM) {
                    throw new KDBizException(ResManager.loadKDString("当前许可文件与当前环境不匹配，请联系管理员。",
                            "UpdateLicGroupUser_60", "bos-license-business"));
                }
            }
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("许可为空，更新异常。", "UpdateLicGroupUser_57", "bos-license-business"));
        }
    }

    /**
     * Keeps at most CP_DEVB enabled standard dev configs, in modification-time order, and disables
     * the rest with a comment naming the reason. Example: CP_DEVB 2 and five enabled configs keep
     * the first two and disable three with reduce_count; with CP_DEVB missing or 0 all five are
     * disabled with reduce_module.
     */
    private void disableExcessDevConfigs(Map<String, Object> moduleNumberAndCount) {
        int cpDevbCounts = 0;
        if (null != moduleNumberAndCount) {
            Object obj = moduleNumberAndCount.get("CP_DEVB");
            cpDevbCounts = null == obj ? 0 : Integer.parseInt(obj.toString());
        }
        // 优先停用最近变更的标准开发配置
        DynamicObject[] info = BusinessDataServiceHelper.load("lic_stddevcfg",
                "bizobject,modifytime,status,comment",
                new QFilter[] { new QFilter("status", "=", "true") }, "modifytime");
        if (null == info || info.length == 0) {
            return;
        }
        String op = reduceCountOp;
        if (cpDevbCounts <= 0) {
            op = reduceModuleOp;
        }
        List<DynamicObject> updateObj = new ArrayList<>(16);
        // The counter goes negative once the allowance is used up, so every config after the first
        // cpDevbCounts ones is disabled.
        for (DynamicObject json : info) {
            cpDevbCounts--;
            if (cpDevbCounts < 0) {
                json.set("status", "false");
                json.set("comment", op);
                updateObj.add(json);
            }
        }
        if (CollectionUtils.isNotEmpty(updateObj)) {
            SaveServiceHelper.save(updateObj.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sets the zh_CN name of each listed group from the license; other locales, and groups whose
     * new name is blank, stay as they are. The local group cache is cleared after the save. Any
     * error is logged and swallowed, so renaming never fails the update.
     */
    private void changeLicenseGroupName(Map<String, String> groupNum2Name) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(groupNum2Name)) {
            return;
        }
        try {
            DynamicObject[] groupObjs = BusinessDataServiceHelper.load("lic_group", "number,name",
                    new QFilter[] { new QFilter(NUMBER_FIELD, "in", groupNum2Name.keySet()) });
            if (null == groupObjs || groupObjs.length <= 0) {
                return;
            }
            for (DynamicObject obj : groupObjs) {
                String name = groupNum2Name.get(obj.getString(NUMBER_FIELD));
                if (!StringUtils.isBlank(name)) {
                    ILocaleString localeStringName = obj.getLocaleString("name");
                    localeStringName.setLocaleValue_zh_CN(name);
                    obj.set("name", localeStringName);
                }
            }
            SaveServiceHelper.save(groupObjs);
            LicenseGroupLocalCache.clear();
        } catch (Exception e) {
            LOGGER.warn("changeLicenseGroupName error.", e);
        }
    }

    /**
     * 若新产品版本是V4及以上，且旧产品版本小于V4，更新用户许可数据
     */
    private void updateUserLicenseDataV4() {
        // Remaps assignment rows from old group ids to their replacements with sync status 2, then
        // removes the duplicates the remap can create, keeping the lowest FID per user and group.
        // The statements run in order inside one try, so a failure skips the rest and is only
        // logged.
        try {
            DB.execute(DBRoute.base, "UPDATE " + "T_LIC_USERLICGROUP_TRIAL"
                    + " SET FGROUPID = 13, FSYNCSTATUS = '2' WHERE FGROUPID = 40 ");
            DB.execute(DBRoute.base, "UPDATE " + "T_LIC_USERLICGROUP_TRIAL"
                    + " SET FGROUPID = 401, FSYNCSTATUS = '2' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ");
            DB.execute(DBRoute.base, "UPDATE " + "T_LIC_USERLICGROUP_TRIAL"
                    + " SET FGROUPID = 406, FSYNCSTATUS = '2' WHERE FGROUPID IN(34, 87, 88) ");
            // Only users whose comma-separated FUSERTYPE contains 3 as a whole element are moved;
            // the four conditions cover the value alone, first, last and in the middle.
            DB.execute(DBRoute.base, "UPDATE " + "T_LIC_USERLICGROUP_TRIAL"
                    + " SET FGROUPID = 412, FSYNCSTATUS = '2' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ");
            // 删除同一用户同一分组的重复数据
            DB.execute(DBRoute.base, "DELETE FROM " + "T_LIC_USERLICGROUP_TRIAL"
                    + " WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM " + "T_LIC_USERLICGROUP_TRIAL"
                    + " GROUP BY FUSERID, FGROUPID)T) ");
        } catch (Exception e) {
            LOGGER.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
        }
    }

    /**
     * 多账套时按许可数量回收超出的分配，否则按控制数量方式更新分组状态
     */
    private void reduceGroupAssignments(Map<String, Object> moduleNumberAndCount,
            Map<String, Integer> moduleNumberAndRentTag, Map<String, Long> moduleNumberAndGroupId, boolean isManualAction,
            LicenseSyncLog licenseSyncLog) {
        // With two or more accounts in the tenant, trims each bought group across all of them.
        // Users holding the group in any account are gathered by bitmap index, and when there are
        // more distinct indexes than seats, only the first ones by assignment id keep the group.
        // Groups assigned in the database but absent from the license are logged as not bought and
        // released.
        String tenantId = RequestContext.get().getTenantId();
        RequestContext.get().getAccountId();
        List<Account> accountList = AccountUtils.getAllAccounts(tenantId);

        String uniqueCharacteristic = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        if (accountList == null || accountList.size() < 2) {
            updateCtrlAmountLicenseGroups(moduleNumberAndCount, moduleNumberAndRentTag, moduleNumberAndGroupId,
                    isManualAction, licenseSyncLog);
            return;
        }
        Map<Long, String> licGroupNumberAndNameMap = LicenseGroupUtil.getLicenseGroup(null).entrySet().stream()
                .collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
        Map<Long, String> licGroupIdAndNameMap = LicenseGroupUtil.getAllGroupIdAndNumber();
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();

        // 获取数据库中已存在的所有许可分组
        String reduceFieldTitle = "fgroupid";
        // Every group id with at least one assignment row; removing each group as it is processed
        // leaves only the groups the license does not list.
        String queryAllGroupData = "select distinct " + reduceFieldTitle + " from " + "t_lic_userlicensegroup" + " tlu "; // 许可数据中所有的分组id集合
        Set<Long> existDBLicensedGroups = DB.query(DBRoute.base, queryAllGroupData, rs -> {
            Set<Long> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getLong(reduceFieldTitle));
            }
            return result;
        });

        // Counts only enabled, not forbidden users with sync status 1 or 2; %1$s receives the
        // group id.
        String selectSqlByGroupId = "SELECT ubi.fbitmapindex fbitmapindex, tlu.fid fid "
                + "from t_lic_userlicensegroup tlu "
                + "inner join t_lic_userbitmapindex ubi on ubi.fid = tlu.fuserid "
                + "inner join t_sec_user tsu on tsu.fid = tlu.fuserid "
                + "inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid "
                + "where tsu.fenable = '1' and tsuu.fisforbidden = '0' and tlu.fsyncstatus in ('1','2') and tlu.fgroupid = %1$s "
                + "order by tlu.fassigntime ";
        for (Map.Entry<String, Object> entry : moduleNumberAndCount.entrySet()) {
            String moduleNumber = entry.getKey();
            Long groupId = moduleNumberAndGroupId.get(moduleNumber);
            // 无论许可分组是否计算完成都从set中取出，最后set中剩余的就是未计算的且有分配关系的分组id
            boolean groupHasExist = existDBLicensedGroups.remove(groupId);
            // A group with no assignment rows needs no trimming; a group number without an id also
            // lands here, because removing null finds nothing.
            if (!groupHasExist) {
                continue;
            }
            Integer licensedCount = Integer.parseInt(String.valueOf(entry.getValue()));
            if (null == groupId) {
                LOGGER.error("编码：" + moduleNumber + "的分组，未匹配成功，请添加相应信息到许可分组表中。");
                continue;
            }
            LinkedList<Map<String, Object>> userBItmap = new LinkedList<>();
            Set<Integer> allBItmapIndex = new HashSet<>(16);
            // 从各账套中获取所有有这个分组的用户
            for (Account account : accountList) {
                Properties dbInfo = AccountUtils.getTenantDBInfo(account);
                Connection con = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    con = MCDBUtil.getConnection(account, dbInfo);
                    ps = con.prepareStatement(String.format(selectSqlByGroupId, groupId));
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        Map<String, Object> infoMap = new HashMap<>(8);
                        Long fid = rs.getLong("fid");
                        Integer bitmapIndex = rs.getInt("fbitmapindex");
                        infoMap.put("id", fid);
                        infoMap.put("bitmapindex", bitmapIndex);
                        userBItmap.add(infoMap);
                        allBItmapIndex.add(bitmapIndex);
                    }
                } catch (SQLException e) {
                    LOGGER.error(e);
                    throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
                            ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
                } catch (Exception e) {
                    LOGGER.error(e);
                    throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
                            ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
                } finally {
                    SQLUtils.cleanup(rs, ps, con);
                }
            }
            // 当前许可分组分组有效的数据小于现在已用的数据
            if (allBItmapIndex.size() > licensedCount) {
                // Example: 3 seats and indexes {5, 8, 9, 12}: rows are sorted by assignment id
                // with nulls last, and the first three distinct indexes met are kept.
                Comparator idComparator = Comparator.nullsLast(Long::compareTo);
                userBItmap.sort((a, b) -> {
                    return idComparator.compare((Long) a.get("id"), (Long) b.get("id"));
                });
                Set<Integer> reduceBitmapIndex = new HashSet<>(licensedCount);
                for (Map<String, Object> data : userBItmap) {
                    Integer bitmapIndex = (Integer) data.get("bitmapindex");// 用户位图索引
                    if (reduceBitmapIndex.size() < licensedCount) {
                        reduceBitmapIndex.add(bitmapIndex);
                    } else {
                        break;
                    }
                }
                // 如果减少之后当前分组一个人都没有了，清除当前组的所有信息
                if (CollectionUtils.isEmpty(reduceBitmapIndex)) {
                    // Zero seats leave no index kept, so every assignment row of the group is
                    // released with status 3.
                    SqlBuilder clearDbRecordSqlBuilder = new SqlBuilder();
                    clearDbRecordSqlBuilder.append(
                            "UPDATE " + "t_lic_userlicgroup_trial" + " SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = "
                                    + licenseSyncLog.getPkId() + ",fassigntime = now() ");
                    clearDbRecordSqlBuilder.append(" where fgroupid = " + groupId);
                    DB.execute(DBRoute.base, clearDbRecordSqlBuilder);
                } else {
                    List<Long> userIds = new ArrayList<>(reduceBitmapIndex.size());
                    // Kept indexes are mapped back to user ids; every assignment row of the group
                    // whose user is not among them is flagged as an assignment error under this
                    // sync log.
                    Map<Integer, Long> bitmapIndexUserIdMaps = UserIndexUtil.getUserIdListBySet(reduceBitmapIndex);
                    for (Long userId : bitmapIndexUserIdMaps.values()) {
                        userIds.add(userId);
                    }

                    String queryAssignDataSql = "select fid,fuserid userId from " + "t_lic_userlicgroup_trial"
                            + " where fgroupid = " + groupId;
                    try (DataSet assignData = DB.queryDataSet("queryAssignData", DBRoute.base, queryAssignDataSql)) {
                        Set<Long> errorAssignIds = new HashSet<>(16);
                        while (assignData.hasNext()) {
                            Row next = assignData.next();
                            Long userId = next.getLong("userId");
                            // 不在正确的用户中处理错误信息
                            if (!userIds.contains(userId)) {
                                Long fid = next.getLong("fid");
                                errorAssignIds.add(fid);
                            }
                        }
                        if (!CollectionUtils.isEmpty(errorAssignIds)) {
                            LicenseUpdateUtil.updateLicAssignDataError(licenseSyncLog.getPkId(),
                                    new ArrayList<>(errorAssignIds), userLicGroupDbTable);
                        }
                    }
                }

                // Each trimmed group also gets a seat-shortage entry that names the group as
                // name(number).
                String groupName = String.format(
                        ResManager.loadKDString("%1$s站点数不足。", "LicenseSnapshotEngine_22",
                                "bos-license-business"),
                        licGroupNumberAndNameMap.get(groupId) + "(" + moduleNumber + ")");
                String newMsg = ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business");
                LicenseServiceHelper.addLog(newMsg, groupName);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation("reduceTotal");
                licenseSyncDetailLog.setDescription(groupName);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            }
        }
        if (CollectionUtils.isEmpty(existDBLicensedGroups)) {
            return;
        }
        // Each leftover group is logged as not bought, and then all of their rows are released in
        // one statement.
        for (Long groupId : existDBLicensedGroups) {
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation("reduceGroup");
            licenseSyncDetailLog.setReason(String.format(ResManager.loadKDString("%1$s（%2$s）未购买。",
                    "LicenseSnapshotEngine_6", "bos-license-business"), licGroupNumberAndNameMap.get(groupId),
                    licGroupIdAndNameMap.get(groupId)));
            licenseSyncDetailLog.setSuccess(false);
            logs.add(licenseSyncDetailLog);
        }
        //清理掉已经被退出的
        SqlBuilder sqlBulider = new SqlBuilder();
        sqlBulider.append("UPDATE ").append(" t_lic_userlicgroup_trial ")
                .append(" set FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = ")
                .append(licenseSyncLog.getPkId() + " ").append(" WHERE ");
        sqlBulider.appendIn("fgroupid", existDBLicensedGroups.toArray());
        DB.execute(DBRoute.base, sqlBulider);
    }

    /**
     * 删除许可明细及分组应用表中的孤立和重复记录
     */
    private void deleteRepeatedLicenseRecords() {
        // Runs three deletes in dependency order, each in its own try so one failure does not stop
        // the next. It removes details whose license is gone, then all but the highest FENTRYID
        // per group, then group-app rows whose detail entry is gone. Example: entries 7 and 9 for
        // one group keep 9, and the apps under entry 7 go in the third step.
        String sqlD1 = "DELETE FROM " + licenseDetailTable
                + " WHERE FID NOT IN (SELECT FID FROM " + licenseDbTable + ")";
        try {
            DB.execute(DBRoute.base, sqlD1);
        } catch (Exception e) {
            LOGGER.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }

        String sqlD2 = "DELETE FROM " + licenseDetailTable
                + " WHERE FENTRYID NOT IN (SELECT FENTRYID FROM (SELECT MAX(FENTRYID) FENTRYID FROM "
                + licenseDetailTable + " GROUP BY FGROUPID)T);";
        try {
            DB.execute(DBRoute.base, sqlD2);
        } catch (Exception e) {
            LOGGER.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }

        String sqlD3 = "DELETE FROM " + licenseGroupAppsTable + " WHERE FENTRYID NOT IN (SELECT FENTRYID FROM "
                + licenseDetailTable + ")";
        try {
            DB.execute(DBRoute.base, sqlD3);
        } catch (Exception e) {
            LOGGER.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }
    }

    /**
     * Applies only to licenses with the listed product tags or software name. The limit defaults
     * to 6.0 and is replaced by maxadaptedver from lic_isvprod when a record matches the software
     * name or tag and its value parses. A productVersion above the limit, or one that is missing
     * or not a number, throws. Example: limit 6.0 accepts 5.5 and 6.0 and rejects 6.5.
     */
    private void validateProductVersion(JSONObject content) {
        // 默认最大可适配版本
        float maxVersion = 6.0F;

        String productNumber = content.getString("softwareName");
        String productTag = content.getString("productTag");// 旧数据没有产品标记，依靠产品名称识别

        if (!"kingdee eas nextcloud V1.0".equals(productNumber) && !"PN-05-2021-0001".equals(productTag)
                && !"PN-05-2022-1160".equals(productTag) && !"PN-01-2024-9060".equals(productTag)) {
            LOGGER.info("非苍穹（星瀚）license，跳过版本校验。");
            return;
        }

        QFilter qFilter = new QFilter("prodnumber", "=", productNumber);
        if (StringUtils.isNotBlank(productTag)) {
            qFilter = qFilter.or("producttag", "=", productTag);
        }
        DynamicObject lic_isvprod = BusinessDataServiceHelper.loadSingleFromCache("lic_isvprod",
                "maxadaptedver", qFilter.toArray());
        if (null != lic_isvprod) {
            String verStr = lic_isvprod.getString("maxadaptedver");
            try {
                maxVersion = Float.parseFloat(verStr);
            } catch (Exception e) {
                LOGGER.error("version parse Error.", e);
            }
        }

        String productVersion = content.getString("productVersion");
        String error = String.format(ResManager.loadKDString(
                "当前环境补丁版本未能适配该许可版本，请确认。当前版本：%1$s，最大可适配版本：%2$s。", "UpdateLicGroupUser_61",
                "bos-license-business"), productVersion, maxVersion);

        // The throw inside the try is caught by the catch below and thrown again with the same
        // message, so both failures look alike to callers.
        try {
            if (Float.parseFloat(productVersion) > (maxVersion)) {
                throw new KDBizException(error);
            }
        } catch (Exception e) {
            LOGGER.error(error);
            throw new KDBizException(error);
        }
    }

    /**
     * 根据手机号和邮箱对用户进行赋予对应分组
     * 
     * @param groupNumAndId 许可组与id的对应关系
     * @param phone2UserNumber 手机号与许可分组编码的对应关系
     * @param email2UserNumber 邮箱号与许可分组编码的对应关系
     * @param number2Identity 手机号或邮箱与云平台用户身份识别id（用户uid）对应关系
     * @param isManualAction 是否手动操作
     * @param licenseSyncLog 同步日志
     * @param isTest 是否试算
     */
    private void syncUserGroupAssignments(Map<String, Long> groupNumAndId, Map<String, Set<String>> phone2UserNumber,
            Map<String, Set<String>> email2UserNumber, Map<String, String> number2Identity, boolean isManualAction,
            LicenseSyncLog licenseSyncLog, boolean isTest) {
        // Applies parsed phone and email assignments in batches, releases assignments whose user's
        // phone and email are both absent from the license, handles disabled users and, on a live
        // run, refreshes user UIDs. The batch map's values are the same Set objects as in the
        // input maps, so groups matched by assignByPhone or assignByEmail are also removed from
        // the caller's sets.
        Map<String, Set<String>> operateContent = new HashMap<>(128);
        int currentNumber = 0;
        String statusInfo = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business");
        String statusInfo2 = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business");
        // 分批更新手机号
        for (Map.Entry<String, Set<String>> phoneEntry : phone2UserNumber.entrySet()) {
            currentNumber++;

            operateContent.put(phoneEntry.getKey(), phoneEntry.getValue());
            // Example: 250 phones give batches of 100 and 100 inside the loop and a final batch of
            // 50 after it.
            if (currentNumber >= BATCH_SIZE) {
                currentNumber = 0;
                assignByPhone(groupNumAndId, operateContent, licenseSyncLog);
                operateContent.clear();
            }
        }
        if (!operateContent.isEmpty()) {
            assignByPhone(groupNumAndId, operateContent, licenseSyncLog);
            operateContent.clear();
        }

        // 分批更新邮箱
        currentNumber = 0;
        for (Map.Entry<String, Set<String>> emailEntry : email2UserNumber.entrySet()) {
            currentNumber++;

            operateContent.put(emailEntry.getKey(), emailEntry.getValue());
            if (currentNumber >= BATCH_SIZE) {
                currentNumber = 0;
                assignByEmail(groupNumAndId, operateContent, licenseSyncLog);
                operateContent.clear();
            }
        }
        if (!operateContent.isEmpty()) {
            assignByEmail(groupNumAndId, operateContent, licenseSyncLog);
            operateContent.clear();
        }

        Set<Object> changeUserSet = new HashSet(10);
        boolean releaseAll = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
        List<LicenseAssignLog> logs = new ArrayList(10);
        Long operator = RequestContext.get().getCurrUserId();
        // 手机号和邮箱均不在解析出来的许可中的分配置为同步失败
        QFilter[] condWithPhone = new QFilter[] {
                new QFilter(USER_PHONE_FIELD, "not in", phone2UserNumber.keySet())
                        .and(new QFilter(USER_EMAIL_FIELD, "not in", email2UserNumber.keySet())) };
        // Filtering on the full key sets after batching releases every assignment whose user's
        // phone and email are both outside the license.
        DynamicObject[] objs = BusinessDataServiceHelper.load(userLicGroupTable,
                "user,syncstatus,group,status,synclog", condWithPhone);
        if (objs != null && objs.length > 0) {
            List<LicenseSyncDetailLog> logList = licenseSyncLog.getLogs();
            Set<Long> dbUserIds = new HashSet(objs.length);
            for (DynamicObject obj : objs) {
                obj.set(SYNC_STATUS_FIELD, 3);
                obj.set("status", "0");
                obj.set("synclog", licenseSyncLog.getPkId());
                DynamicObject user = obj.getDynamicObject("user");
                DynamicObject group = obj.getDynamicObject("group");
                if (user != null && group != null) {
                    // A user counts as disabled when enable is false or isforbidden is true; such
                    // rows are collected for the deletion or status 4 update below.
                    int userFlag = !user.getBoolean("enable") ? 1 : 0;
                    boolean userForbidden = user.getBoolean("isforbidden");
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    if (userFlag != 0 || userForbidden) {
                        Long userId = (Long) user.getPkValue();

                        changeUserSet.add(obj.getPkValue());
                        // 开启释放禁用人员许可时记录分配日志
                        if (releaseAll) {
                            logs.add(new LicenseAssignLog(TimeServiceHelper.now(), operator, userId,
                                    autoReleaseDisabledMsg, 0, 1,
                                    (Long) group.getPkValue(), true));
                        }
                        // 同一用户只记录一条信息
                        if (dbUserIds.add(userId)) {
                            licenseSyncDetailLog.setLogType("3");
                            licenseSyncDetailLog.setOperation(updateLicOperation);
                            licenseSyncDetailLog.setReason(userFlag != 0 ? statusInfo2 : statusInfo);
                            licenseSyncDetailLog.setDescription(autoReleaseDisabledMsg);
                            licenseSyncDetailLog.setUser(user.getString(USERNAME_FIELD));
                            licenseSyncDetailLog.setPhone(user.getString(PHONE_FIELD));
                            licenseSyncDetailLog.setEmail(user.getString(EMAIL_FIELD));
                            licenseSyncDetailLog.setSuccess(false);
                            logList.add(licenseSyncDetailLog);
                        }
                    }
                }
            }

            SaveServiceHelper.save(objs);
        }

        if (CollectionUtils.isNotEmpty(logs)) {
            // Assign logs are written only when release of disabled users is switched on and at
            // least one such row was found.
            ILicenseService serivce = ServiceFactory.getService(ILicenseService.class);
            serivce.addAssignLogs(logs);
        }

        if (CollectionUtils.isNotEmpty(changeUserSet)) {
            SqlBuilder sqlBulider = new SqlBuilder();
            // With release of disabled users switched on, their rows are deleted; otherwise they
            // stay with sync status 4 and this sync log id.
            if (releaseAll) {
                sqlBulider.append("DELETE FROM " + userLicGroupDbTable + " WHERE ");
            } else {
                sqlBulider.append("UPDATE " + userLicGroupDbTable
                        + " SET FSYNCSTATUS ='4',FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId()
                        + ",fassigntime = now() WHERE ");
            }
            sqlBulider.appendIn("FID", new ArrayList(changeUserSet));
            DB.execute(DBRoute.base, sqlBulider);
        }
        // 刷新用户UID
        if (number2Identity != null && !number2Identity.isEmpty() && !isTest) {
            // Keys of number2Identity are matched against both phone and email. Every loaded user
            // is marked registered, while the UID changes only when the mapped value is non-blank
            // and differs from the current one.
            Set<String> userIdentitys = number2Identity.keySet();
            QFilter[] conds = new QFilter[] {
                    new QFilter("phone", "in", userIdentitys).or(new QFilter("email", "in", userIdentitys)),
                    new QFilter("id", "not in", Arrays.asList(excludedUserIds)) };

            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "isregisted,phone,fuid,email", conds);
            if (users != null && users.length > 0) {
                List<Long> userIds = new ArrayList<>();
                for (DynamicObject user : users) {
                    // isregisted is set on every loaded user, so the save below writes all of
                    // them, not only those whose UID changed.
                    user.set("isregisted", true);
                    Object currUID = user.get("fuid");
                    String newUID = number2Identity.get(user.getString("phone"));
                    if (StringUtils.isBlank(newUID)) {
                        newUID = number2Identity.get(user.getString("email"));
                    }
                    // 只有当新UID不为空,且与原本的UID不相同时保存此行数据
                    if (StringUtils.isNotBlank(newUID) && !newUID.equals(String.valueOf(currUID))) {
                        try {
                            userIds.add(Long.parseLong(user.getPkValue().toString()));
                            user.set("fuid", newUID);
                            if (isManualAction) {
                                String comment = String.format(ResManager.loadKDString("%1$suid由%2$s改为%3$s。",
                                        "UpdateLicGroupUser_25", "bos-license-business"),
                                        user.getLocaleString("name").getDefaultItem(), currUID, newUID);
                                LicenseServiceHelper.addLog(
                                        ResManager.loadKDString("更新用户信息", "UpdateLicGroupUser_23", "bos-license-business"),
                                        comment);
                            }
                        } catch (Exception e) {
                            LOGGER.error("UpdateLicGroupUser.updateDataInfo : e = " + e);
                        }
                    }
                }
                // History is saved for the changed users before the users themselves. A failure in
                // either is logged, recorded on a manual action with the sync log persisted, and
                // thrown again.
                try {
                    UserHistoryUtils.saveUserHistory(userIds);
                } catch (Exception e) {
                    if (isManualAction) {
                        String errorMessage = String.format(
                                ResManager.loadKDString("保存人员历史信息有误：%1$s", "UpdateLicGroupUser_26",
                                        "bos-license-business"),
                                e.getMessage());
                        LicenseServiceHelper.addLog(updateLicOperation, errorMessage);
                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicOperation);
                        licenseSyncDetailLog.setDescription(errorMessage);
                        licenseSyncDetailLog.setSuccess(false);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);

                        licenseSyncLog.setSuccess(false);
                        LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    }
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    throw e;
                }
                try {
                    // Saves all loaded users with the entity type of the first one.
                    SaveServiceHelper.save(users[0].getDataEntityType(), users);
                } catch (Exception e) {
                    if (isManualAction) {
                        String errorMessage = String.format(
                                ResManager.loadKDString("保存人员历史信息有误：%1$s", "UpdateLicGroupUser_26",
                                        "bos-license-business"),
                                e.getMessage());
                        LicenseServiceHelper.addLog(updateLicOperation, errorMessage);
                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicOperation);
                        licenseSyncDetailLog.setDescription(errorMessage);
                        licenseSyncDetailLog.setSuccess(false);
                        licenseSyncLog.getLogs().add(licenseSyncDetailLog);

                        licenseSyncLog.setSuccess(false);
                        LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    }
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    throw e;
                }
            }
        }
    }

    /**
     * 解析用户信息，生成手机号或邮箱与分组、与用户编码的对应关系
     * 
     * @param userDetails 用户详细信息
     * @param phone2UserGroup 手机号与分组编码集合的对应关系
     * @param userEmailAndGroupMap 邮箱与分组编码集合的对应关系
     * @param number2Identity 手机号或邮箱与用户编码的对应关系
     * @param groupNumberAndUserCount 分组编码与用户数量的对应关系
     */
    private void parseUserGroupAssignments(Object userDetails, Map<String, Set<String>> phone2UserGroup,
            Map<String, Set<String>> userEmailAndGroupMap, Map<String, String> number2Identity,
            Map<String, Integer> groupNumberAndUserCount) {
        // Parses a semicolon-separated user list whose comma-separated fields follow the order
        // given in the comment below. Every group token is counted, blacklisted ones too, and
        // users with a blank uid or number are then skipped. Example: N1,X,,,P1,G1|G2,0,U1 counts
        // G1 and G2, maps U1 to N1, and puts U1 with {G1, G2} into the phone map because U1 is not
        // an email.
        if (userDetails == null) {
            return;
        }
        String[] userAry = userDetails.toString().split(";");
        if (userAry == null || userAry.length == 0) {
            return;
        }
        // Blacklisted groups are those with ftype 2, as returned by loadGroupNumbers; they are
        // counted but never assigned.
        Set<String> blacklist = loadGroupNumbers();
        // 1.用户编码,2.用户名称,3.邮箱,4.座机,5.手机号,6.所属组,7.账号禁用,8.uid
        Integer total;
        for (String userInfo : userAry) {
            String[] detail = userInfo.split(",");
            int index = 0;
            int length = detail.length;
            // Missing trailing fields become empty strings, so short entries do not throw.
            String number = index < length ? detail[index] : ""; // 编码

            String name = ++index < length ? detail[index] : ""; // 名称

            String email = ++index < length ? detail[index] : ""; // 邮箱
            email = email.toLowerCase();
            String office = ++index < length ? detail[index] : ""; // 座机
            String phone = ++index < length ? detail[index] : "";
            String currentGroups = ++index < length ? detail[index] : ""; // 所属组
            String status = ++index < length ? detail[index] : ""; // 账号禁用
            String uid = ++index < length ? detail[index] : ""; // uid
            List<String> groups = Arrays.asList(currentGroups.split("\\|"));
            List<String> noBlackGroup = new ArrayList<>(groups.size());
            for (String oneGroup : groups) {
                if (!blacklist.contains(oneGroup) && !"".equals(oneGroup)) {
                    noBlackGroup.add(oneGroup);
                }
                total = groupNumberAndUserCount.get(oneGroup);
                if (total == null) {
                    total = 0;
                }
                groupNumberAndUserCount.put(oneGroup, total + 1);
            }
            if (StringUtils.isBlank(uid) || StringUtils.isBlank(number)) {
                continue;
            }
            number2Identity.put(uid, number);

            if (CollectionUtils.isNotEmpty(noBlackGroup)) {
                if (StringUtils.isEmail(uid)) {
                    userEmailAndGroupMap.computeIfAbsent(uid, key -> new HashSet<>()).addAll(noBlackGroup);
                } else {
                    phone2UserGroup.computeIfAbsent(uid, key -> new HashSet<>()).addAll(noBlackGroup);
                }
            }
        }
    }

    /**
     * 解析KBC格式许可
     *
     * @param userDetails 用户详细信息
     * @param phone2UserGroup 手机号与分组编码集合的对应关系
     * @param userEmailAndGroupMap 邮箱与分组编码集合的对应关系
     * @param number2Identity 手机号或邮箱与uid的对应关系
     * @param groupNumberAndUserCount 分组编码与用户数量的对应关系
     */
    private void parseKbcLicense(final Object userDetails, Map<String, Set<String>> phone2UserGroup,
        Map<String, Set<String>> userEmailAndGroupMap, Map<String, String> number2Identity,
        Map<String, Integer> groupNumberAndUserCount) {

        // Parses the JSON form, in which fields names the columns and each data row is an array
        // read by those column positions. Groups are counted as in the plain format, and rows with
        // a blank uid or with neither phone nor email are skipped. number2Identity maps the phone,
        // or the email when the phone is blank, to the uid. Groups go to the phone map when a
        // phone exists, otherwise to the email map.
        LOGGER.info("KBC格式许可解析中......");
        if (userDetails == null) {
            return;
        }
        JSONObject userJosnInfo = JSON.parseObject(String.valueOf(userDetails));
        if (userJosnInfo == null) {
            return;
        }
        Set<String> blacklist = loadGroupNumbers();
        JSONArray fields = userJosnInfo.getJSONArray("fields");
        Map<String, Integer> fieldsAndIndex = new HashMap<>(16);
        for (int i = 0; i < fields.size(); i++) {
            String fieldName = fields.getString(i);
            fieldsAndIndex.put(fieldName, i);
        }

        JSONArray datas = userJosnInfo.getJSONArray("data");
        Integer total;
        for (Object item : datas) {
            JSONArray userInfo = (JSONArray) item;
            String uid = userInfo.getString(fieldsAndIndex.get("uid"));
            String currentGroups = userInfo.getString(fieldsAndIndex.get("groups"));
            String email = userInfo.getString(fieldsAndIndex.get("email"));
            String phone = userInfo.getString(fieldsAndIndex.get("phone"));

            List<String> groups = Arrays.asList(currentGroups.split("\\|"));

            List<String> noBlackGroup = new ArrayList<>(groups.size());
            for (String oneGroup : groups) {
                if (!blacklist.contains(oneGroup) && !"".equals(oneGroup)) {
                    noBlackGroup.add(oneGroup);
                }
                total = groupNumberAndUserCount.get(oneGroup);
                if (total == null) {
                    total = 0;
                }
                groupNumberAndUserCount.put(oneGroup, total + 1);
            }
            boolean isPhoneBlank = StringUtils.isBlank(phone);

            if ((isPhoneBlank && StringUtils.isBlank(email)) || StringUtils.isBlank(uid)) {
                continue;
            }

            number2Identity.put(isPhoneBlank ? email : phone, uid);
            if (CollectionUtils.isNotEmpty(noBlackGroup)) {
                if (StringUtils.isNotBlank(phone)) {
                    phone2UserGroup.computeIfAbsent(phone, key -> new HashSet<>()).addAll(noBlackGroup);
                } else if (StringUtils.isNotBlank(email)) {
                    userEmailAndGroupMap.computeIfAbsent(email, key -> new HashSet<>()).addAll(noBlackGroup);
                }
            }

        }
    }

    /**
     * 将已分配用户分组置为“未分配”
     */
    private void resetUserGroupSyncStatus(Long syncLogId) {
        // Releases every active assignment, sync status 1 or 2, in one statement, stamping this
        // sync log id and the current time; errors are only logged.
        try {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("UPDATE " + userLicGroupDbTable
                    + " SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = " + syncLogId
                    + ",fassigntime = now() where fsyncstatus in ('1','2')");
            String updateStatus = sBuilder.toString();
            DB.execute(DBRoute.base, updateStatus);

        } catch (Exception e) {
            LOGGER.error("UpdateLicGroupUser.updateUserGroupExcetion失败", e);
        }
    }

    private Map<String, Map<String, Object>> parseSubModuleLicense(Map<String, Object> moduleInfo,
            LicenseSyncLog licenseSyncLog) {
        // Returns each sub-module code mapped to its begindate and enddate for one module, and
        // logs each sub-module that is not current. Any error, such as a module without
        // subModules, gives an empty map.
        try {
            List<Map> subModuleList = (List) JSONObject.parseObject(moduleInfo.get("subModules").toString(),
                    List.class);
            if (subModuleList == null || subModuleList.isEmpty()) {
                return new HashMap<>(0);
            }
            Map<String, Map<String, Object>> m2Module = new HashMap<>(subModuleList.size());
            for (Map subModuleInfo : subModuleList) {
                String productId = (String) subModuleInfo.get("productId");
                String name = (String) subModuleInfo.get("name");
                String simpleCode = (String) subModuleInfo.get("simpleCode");

                Object rentRange = subModuleInfo.get("rentRange");
                // Codes are trimmed and blank ones skipped, so the map keys and the lic_module
                // lookup below use trimmed codes.
                if (simpleCode != null)
                    simpleCode = simpleCode.trim();
                LOGGER.info("productId: " + productId + ", name: " + name + ", simpleCode: " + simpleCode);
                if (StringUtils.isBlank(simpleCode)) {
                    continue;
                }
                Date date = TimeServiceHelper.now();
                boolean currentState = false;
                // 有租赁区间时使用租赁区间，否则使用起止日期
                if (rentRange == null || StringUtils.isBlank(rentRange.toString())
                        || ((List) JSONObject.parseObject(rentRange.toString(), List.class)).isEmpty()) {
                    // Without rent ranges, a missing begin or end date makes the sub-module
                    // current and stores null dates; otherwise the current time must lie strictly
                    // between them.
                    Object begindate = subModuleInfo.get("beginDate");
                    Object enddate = subModuleInfo.get("endDate");
                    Date beginDate = null;
                    Date endDate = null;
                    if (null == begindate || null == enddate) {
                        currentState = true;
                    } else {
                        beginDate = LicenseUpdateService.parseObject2Date(begindate);
                        endDate = LicenseUpdateService.parseObject2EndDate(enddate);
                        if (date.after(beginDate) && date.before(endDate)) {
                            currentState = true;
                        }
                    }

                    // 设置子模块有效期
                    putModuleDateRange(m2Module, simpleCode, beginDate, endDate);
                } else {
                    // The first range lacking a date, or containing the current time, makes the
                    // sub-module current and stops the loop. The stored range is the one the loop
                    // stopped on, or the last one when none was current. If the first range lacks
                    // a date, both stored values are null.
                    List<Map> moduleRentRangeList = (List) JSONObject.parseObject(rentRange.toString(), List.class);
                    Object beginDate;
                    Object endDate;
                    Date begin = null;
                    Date end = null;
                    for (Map licenseRentRangeInfo : moduleRentRangeList) {
                        beginDate = licenseRentRangeInfo.get("beginDate");
                        endDate = licenseRentRangeInfo.get("endDate");
                        if (null == beginDate || null == endDate) {
                            currentState = true;
                            break;
                        }
                        begin = LicenseUpdateService.parseObject2Date(beginDate);
                        end = LicenseUpdateService.parseObject2EndDate(endDate);
                        if (date.after(begin) && date.before(end)) {
                            currentState = true;
                            break;
                        }
                    }
                    // 设置子模块有效期
                    putModuleDateRange(m2Module, simpleCode, begin, end);
                }

                if (!currentState) {
                    DynamicObject moduleJson = QueryServiceHelper.queryOne("lic_module", "name",
                            new QFilter[] { new QFilter(NUMBER_FIELD, "=", simpleCode) });
                    if (null != moduleJson) {
                        String message = String.format(
                                ResManager.loadKDString("%1$s（%2$s）模块已到期。",
                                        "UpdateLicGroupUser_50", "bos-license-business"),
                                moduleJson.getString("name"), simpleCode);
                        LicenseServiceHelper.addLog(updateLicOperation, message);

                        LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(updateLicOperation);
                        licenseSyncDetailLog.setDescription(message);
                        licenseSyncDetailLog.setSuccess(false);
                        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                        if (null != logs) {
                            logs.add(licenseSyncDetailLog);
                        }
                        // Expiry is only reported: the sync log is still marked successful and the
                        // sub-module stays in the returned map.
                        licenseSyncLog.setSuccess(true);
                    }
                }
            }
            return m2Module;
        } catch (Exception e) {
            LOGGER.info("解析许可模块信息异常，可能是旧的许可格式:" + e.getMessage(), e);
            return new HashMap<>(0);
        }
    }

    /**
     * Overwrites any range already stored for the same code.
     */
    private void putModuleDateRange(Map<String, Map<String, Object>> m2Module, String simpleCode, Object beginDate,
            Object endDate) {
        Map<String, Object> moduleDateRange = new HashMap<>();
        moduleDateRange.put("begindate", beginDate);
        moduleDateRange.put("enddate", endDate);
        m2Module.put(simpleCode, moduleDateRange);
    }

    /**
     * 更新用户许可分组状态
     * 
     * @param groupNumberAndCountFromLic 许可中分组编码与购买数量
     * @param groupNumberAndId 分组id与可用数量，本方法写入
     * @param groupIdAndNumber 分组编码与id的对应关系
     * @param isManualAction 是否手动操作
     * @param licenseSyncLog 同步日志
     */
    private void updateCtrlAmountLicenseGroups(Map<String, Object> groupNumberAndCountFromLic,
            Map<String, Integer> groupNumberAndId, Map<String, Long> groupIdAndNumber, boolean isManualAction,
            LicenseSyncLog licenseSyncLog) {
        // Trims active assignments to the bought seats. It counts sync status 1 rows per group,
        // releases the newest extra rows of over-assigned groups, and releases every row of groups
        // that are assigned but not bought. An empty seat map releases every row at once. Example:
        // 10 active rows and 7 seats release the 3 rows with the latest assign time.
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        Map<String, String> licGroupNumberAndNameMap = LicenseGroupUtil.getLicenseGroup(null);
        Map<Long, String> licGroupIdAndNameMap = LicenseGroupUtil.getAllGroupIdAndNumber();
        Map<String, String> licGroupNumberAndIdMap = LicenseGroupUtil.getAllLicGroupNumberAndId();
        // 已分配的分组，移除许可中存在的之后剩余的就是未购买的
        Set<Long> ids = new HashSet<>(groupNumberAndCountFromLic.size());
        // 超过分组需要恢复至未分配的组信息
        Map<Long, Integer> resetGroup2Count = new HashMap<>(16);
        String userLicGroupQuery = "SELECT tlu.fgroupid fgroupid, count(1) fcount from " + userLicGroupDbTable
                + " tlu where tlu.fsyncstatus = '1' GROUP BY tlu.fgroupid ";
        // The callback also records every assigned group id into ids, which the loop below then
        // prunes down to groups the license does not contain.
        Map<Long, Integer> exsitNumByGroupMap = DB.query(DBRoute.base, userLicGroupQuery, rs -> {
            Map<Long, Integer> resultMap = new HashMap<>(16);
            while (rs.next()) {
                Long groupId = rs.getLong("fgroupid");
                ids.add(groupId);
                resultMap.put(groupId, rs.getInt("fcount"));
            }
            return resultMap;
        });
        for (Map.Entry<String, Object> entry : groupNumberAndCountFromLic.entrySet()) {
            String licGroupNumber = entry.getKey();
            // License groups without a database id are ignored, so they neither prune ids nor get
            // trimmed.
            String groupIdString = licGroupNumberAndIdMap.get(licGroupNumber);
            if (StringUtils.isBlank(groupIdString)) {
                continue;
            }
            Long groupIdLong = Long.parseLong(groupIdString);
            ids.remove(groupIdLong);
            int licNum = Integer.parseInt(String.valueOf(entry.getValue()));
            int existNum = exsitNumByGroupMap.getOrDefault(groupIdLong, 0);
            // Written under the group id string: the smaller of seats and current rows, for
            // example 7 for 7 seats and 10 rows.
            groupNumberAndId.put(groupIdString, Integer.min(licNum, existNum));
            // 许可组超过分配的点数后，缩减。
            if (existNum > licNum) {
                resetGroup2Count.put(groupIdLong, existNum - licNum);
            } else {
                continue;
            }
            // No shortage entry is written when the license has zero seats for the group, though
            // the rows are still trimmed.
            if (isManualAction && 0 != licNum) {
                String message = String.format(
                        ResManager.loadKDString("%1$s站点数不足。", "UpdateLicGroupUser_36", "bos-license-business"),
                        licGroupNumberAndNameMap.get(groupIdString) + "(" + licGroupIdAndNameMap.get(groupIdLong) + ")");
                LicenseServiceHelper.addLog(updateLicOperation, message);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation("reduceTotal");
                licenseSyncDetailLog.setDescription(message);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            }
        }
        // 当导入许可数据为0后，需要分当前数据库中的有效的分配关系为未分配
        if (groupNumberAndCountFromLic.isEmpty()) {
            // This statement has no WHERE clause, so every row of the table is released with this
            // sync log id.
            DB.execute(DBRoute.base,
                    "UPDATE " + userLicGroupDbTable + " set FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = "
                            + licenseSyncLog.getPkId());
            if (isManualAction) {
                String message = ResManager.loadKDString("许可中无可分配分组。", "UpdateLicGroupUser_46",
                        "bos-license-business");
                LicenseServiceHelper.addLog(updateLicOperation, message);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(updateLicOperation);
                licenseSyncDetailLog.setDescription(message);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            }
            return;
        }

        try {
            // 许可中未购买的分组置为未分配
            if (CollectionUtils.isNotEmpty(ids)) {
                SqlBuilder builder = new SqlBuilder();
                builder.append("UPDATE ");
                builder.append(userLicGroupDbTable);
                builder.append(" set FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = ");
                builder.append(licenseSyncLog.getPkId() + " ");
                builder.append(" WHERE ");
                builder.appendIn("fgroupid", ids.toArray());
                DB.execute(DBRoute.base, builder);
            }
            if (resetGroup2Count.isEmpty()) {
                return;
            }
            List<Long> needResetIds = new ArrayList<>(16);
            for (Map.Entry<Long, Integer> e : resetGroup2Count.entrySet()) {
                Integer count = e.getValue();
                Long groupId = e.getKey();
                if (null == count || count <= 0 || null == groupId) {
                    continue;
                }
                SqlBuilder builder = new SqlBuilder();
                // top N with the newest assign time first picks the most recently assigned rows of
                // either active status, so earlier assignments keep their seats.
                builder.append("select top ");
                builder.append(String.valueOf(count));
                builder.append(" fid from ");
                builder.append(userLicGroupDbTable);
                builder.append(" where fgroupid = ");
                builder.append(String.valueOf(groupId));
                builder.append(" and ");
                builder.appendIn("fsyncstatus", new Object[] { "1", "2" });
                builder.append(" order by fassigntime desc ");
                DB.query(DBRoute.base, builder, rs -> {
                    Set<Long> resultIds = new HashSet<>(16);
                    while (rs.next()) {
                        Long id = rs.getLong("fid");
                        resultIds.add(id);
                    }
                    needResetIds.addAll(resultIds);
                    return resultIds;
                });
            }
            if (CollectionUtils.isNotEmpty(needResetIds)) {
                // The ids are split into batches by BigCollHandleUtil, given 5000, and each batch
                // is released with its own statement.
                int splitCount = BigCollHandleUtil.getBatchCount(5000, needResetIds.size());
                List<List<Long>> batchNeedResetIds = (List<List<Long>>) BigCollHandleUtil
                        .averageAssign(needResetIds, splitCount);
                for (List<Long> subList : batchNeedResetIds) {
                    SqlBuilder clearDbRecordSqlBuilder = new SqlBuilder();
                    clearDbRecordSqlBuilder
                            .append("UPDATE " + userLicGroupDbTable + " SET FSYNCSTATUS = '3', FSTATUS = '0',"
                                    + "fsynclogid = " + licenseSyncLog.getPkId() + " WHERE ");
                    clearDbRecordSqlBuilder.appendIn("FID", subList);
                    DB.execute(DBRoute.base, clearDbRecordSqlBuilder);
                }

            }
        } catch (Exception e) {
            // Any failure persists the sync log as failed and throws a KDBizException, which stops
            // updateDataInfo.
            LOGGER.error("UpdateLicGroupUser.updateUser4CtrlAmountLic 更新用户许可分组状态异常", e);
            String message = ResManager.loadKDString("更新用户许可分组状态异常。", "UpdateLicGroupUser_37",
                    "bos-license-business");
            licenseSyncLog.setDescription(message);
            licenseSyncLog.setSuccess(false);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            throw new KDBizException(message);
        }
    }

    /**
     * Restores the given rows to sync status 1 and status 1; a null or empty set does nothing.
     */
    private void resetUserGroupStatus(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("UPDATE " + userLicGroupDbTable + " SET FSYNCSTATUS = '1', FSTATUS = '1' WHERE ");
        builder.appendIn("FID", new ArrayList<>(ids));
        DB.execute(DBRoute.base, builder);
    }

    /**
     * Derives the ctrl-amount type from every module of every license: by default 3, 2 when G_RSRI
     * has seats and 1 when G_CRI has seats, with the last matching module overall winning. The
     * type is cached only on a live run. Any type other than 3 returns true, and tenants on the
     * ignore-duplicate-removal list always get true. Example: G_CRI 5 followed by G_RSRI 0 gives
     * 1.
     */
    private boolean isCtrlAmountLicense(List licenseList, boolean isTest) {
        String ctrlAmountGroupType = "3";
        String type = LicenseCacheMrg.getType4IsCtrlAmount();

        for (Object item : licenseList) {
            String licenseString = item.toString();

            Map licenseInfo = (Map) JSONObject.parseObject(licenseString, Map.class);
            String licenseSourceContent = licenseInfo.get("content").toString();
            Map licenseConatentJsonObject = JSONObject.parseObject(licenseSourceContent, Map.class);
            String moduleString = licenseConatentJsonObject.get("moduleDetails").toString();
            List<Map> moduleInfoList = JSONObject.parseObject(moduleString, List.class);

            for (Map moduleInfo : moduleInfoList) {
                if (moduleInfo == null || moduleInfo.get("moduleName") == null) {
                    LOGGER.error("moduleInfo or moduleName is null");
                    continue;
                }

                String moduleName = moduleInfo.get("moduleName").toString();
                Object licenseNumObj = moduleInfo.get("licenseNum");
                int licenseNum = 0;
                try {
                    // A licenseNum that is not a number is logged and treated as 0, so that module
                    // cannot change the type.
                    licenseNum = Integer.parseInt(licenseNumObj + "");
                } catch (Exception e) {
                    LOGGER.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNumObj
                            + "format exception");
                }
                if ("G_RSRI".equalsIgnoreCase(moduleName) && licenseNum > 0) {
                    ctrlAmountGroupType = "2";
                    continue;
                }
                if ("G_CRI".equalsIgnoreCase(moduleName) && licenseNum > 0) {
                    ctrlAmountGroupType = "1";
                    continue;
                }
            }
        }
        if (!isTest) {
            LicenseCacheMrg.putCache(type, "isCtrlAmount", ctrlAmountGroupType);
        }
        LOGGER.info("UpdateLicGroupUser.isCtrlAmountLicense:ctrlAmountGroupType={}",
                new Object[] { ctrlAmountGroupType });
        // 忽略去重的租户直接按控制数量处理
        if (LicenseDefauleDataUtil.getIgnoreDuplicateRemovalTenantIds().contains(RequestContext.get().getTenantId())) {
            return true;
        }

        return !"3".equals(ctrlAmountGroupType);
    }

    /**
     * Caches the mode type on a live run only. A license whose product tag maps to a mode in
     * setSpaceShipModeType caches that mode and ends the method at once. Otherwise modules with
     * seats set 1 for PM_STD, 2 for PM_ENT and 3 for PM_EXCL, the default is 3, and the last match
     * across all licenses wins.
     */
    private void handleModeType(List licenseList, boolean isTest) {
        if (isTest) {
            return;
        }
        String type = LicenseCacheMrg.getType4ModeType();
        String modeType = "3";
        for (Object item : licenseList) {
            String licenseString = item.toString();

            Map licenseInfo = (Map) JSONObject.parseObject(licenseString, Map.class);
            String licenseSourceContent = licenseInfo.get("content").toString();
            Map licenseConatentJsonObject = JSONObject.parseObject(licenseSourceContent, Map.class);

            if (setSpaceShipModeType(String.valueOf(licenseConatentJsonObject.get("productTag")), type, true)) {
                return;
            }

            String moduleString = licenseConatentJsonObject.get("moduleDetails").toString();
            List<Map> moduleInfoList = JSONObject.parseObject(moduleString, List.class);

            for (Map moduleInfo : moduleInfoList) {
                if (moduleInfo == null || moduleInfo.get("moduleName") == null) {
                    LOGGER.info("moduleInfo or moduleName is null");
                    continue;
                }
                String moduleName = moduleInfo.get("moduleName").toString();
                Object licenseNumObj = moduleInfo.get("licenseNum");
                int licenseNum = 0;
                try {
                    licenseNum = Integer.parseInt(licenseNumObj + "");
                } catch (Exception e) {
                    LOGGER.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNumObj
                            + "format exception");
                }
                if ("PM_STD".equalsIgnoreCase(moduleName) && licenseNum > 0) {
                    modeType = "1";
                    continue;
                }
                if ("PM_ENT".equalsIgnoreCase(moduleName) && licenseNum > 0) {
                    modeType = "2";
                    continue;
                }
                if ("PM_EXCL".equalsIgnoreCase(moduleName) && licenseNum > 0) {
                    modeType = "3";
                    continue;
                }
            }
        }
        LOGGER.info("UpdateLicGroupUser.handleModeType:ModeType={}", new Object[] { modeType });
        LicenseCacheMrg.putCache(type, "ModeType", modeType);
    }

    /**
     * Maps the listed product tags to mode 2 or 4 and returns whether the tag matched. It writes
     * the mode to the cache only when needCache is true and the cache type is non-blank; a null or
     * unknown tag returns false.
     */
    private boolean setSpaceShipModeType(String productTag, String type, boolean needCache) {
        String modeType = null;
        if ("SBOM-2022-1005".equals(productTag)) {
            modeType = "2";
        } else if ("PN-05-2021-0006".equals(productTag) || "PN-05-2023-0310".equals(productTag)) {
            modeType = "4";
        }
        if (null != modeType && needCache && !StringUtils.isBlank(type)) {
            LicenseCacheMrg.putCache(type, "ModeType", modeType);
            LOGGER.info("星空旗舰 ModeType：" + modeType);
        }
        return null != modeType;
    }

    private void assignByPhone(Map<String, Long> groupNumAndId, Map<String, Set<String>> phone2UserNumber,
            LicenseSyncLog licenseSyncLog) {
        // Reconciles one batch of phone-to-group numbers with the existing assignments of enabled,
        // non-forbidden users, then inserts what is left. Matching rows become active and their
        // group is removed from the phone's set, so they are not inserted again; that user's other
        // rows are released. Example: license P with {G1, G2} and rows P-G1 and P-G3 keep G1,
        // release G3 and insert P-G2.
        if (null == phone2UserNumber || phone2UserNumber.isEmpty()) {
            return;
        }
        // Empty and single-space keys are removed from the caller's map before querying.
        phone2UserNumber.remove("");
        phone2UserNumber.remove(" ");
        // 第一步 比对修改已经与许可文件中数据相同的数据

        DynamicObject[] objs = BusinessDataServiceHelper.load(userLicGroupTable,
                "user,group.number,syncstatus,status,synclog",
                new QFilter[] { new QFilter(USER_PHONE_FIELD, "in", phone2UserNumber.keySet()),
                        new QFilter("user.enable", "=", "1"),
                        new QFilter("user.isforbidden", "=", "0") });
        // User ids by phone, limited to enabled, non-forbidden users and excluding
        // excludedUserIds; a phone shared by several users keeps the last one returned.
        DynamicObjectCollection jsons = QueryServiceHelper.query(BOS_USER_TABLE, "phone,id",
                new QFilter[] { new QFilter("phone", "in", phone2UserNumber.keySet()),
                        new QFilter("id", "not in", Arrays.asList(excludedUserIds)),
                        new QFilter("enable", "=", "1"),
                        new QFilter("isforbidden", "=", "0") });
        Map<String, Object> uidByPhone = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(jsons)) {
            for (DynamicObject json : jsons) {
                uidByPhone.put(json.getString("phone"), json.getLong("id"));
            }
        }

        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                DynamicObject user = obj.getDynamicObject("user");
                if (user != null) {
                    String phone = user.getString("phone");
                    String groupNumber = obj.getString("group.number");

                    Set<String> oldGroupNumbers = phone2UserNumber.get(phone);
                    if (oldGroupNumbers != null && oldGroupNumbers.remove(groupNumber)) {
                        if (oldGroupNumbers.isEmpty()) {
                            phone2UserNumber.remove(phone);
                        } else {
                            phone2UserNumber.put(phone, oldGroupNumbers);
                        }
                        obj.set(SYNC_STATUS_FIELD, "1");
                        obj.set("status", "1");
                    } else {
                        obj.set(SYNC_STATUS_FIELD, "3");
                        obj.set("status", "0");
                        obj.set("synclog", licenseSyncLog.getPkId());
                    }
                }
            }

            SaveServiceHelper.save(objs[0].getDataEntityType(), objs);

            // 第二步 insert 剩余用户
            assignNewUsers(groupNumAndId, phone2UserNumber, uidByPhone);
        } else {
            // With no existing rows, inserts happen only when at least one user was found for the
            // batch.
            if (uidByPhone.size() > 0) {
                assignNewUsers(groupNumAndId, phone2UserNumber, uidByPhone);
            }
        }
    }

    private Set<String> loadGroupNumbers() {
        // Returns the numbers of groups with ftype 2; both parsers count these groups but never
        // assign them.
        String sqlQueryEmail = "select fnumber from t_lic_group where ftype ='2' ";
        Set<String> emailAry = new HashSet<>(110);
        DB.query(DBRoute.base, sqlQueryEmail, rs -> {
            while (rs.next()) {
                String emailGroup = rs.getString("fnumber");
                emailAry.add(emailGroup);
            }
            return true;
        });
        return emailAry;
    }

    private void assignByEmail(Map<String, Long> groupNumAndId, Map<String, Set<String>> email2UserNumber,
            LicenseSyncLog licenseSyncLog) {
        // Same reconciliation as assignByPhone, keyed by email. The email-to-user map from the
        // filtered query is built only when existing rows were found; otherwise
        // queryUserIdsByEmail supplies ids without the enable, forbidden or excluded-id
        // conditions.
        if (null == email2UserNumber || email2UserNumber.isEmpty()) {
            return;
        }
        email2UserNumber.remove("");
        email2UserNumber.remove(" ");
        // 第一步 比对修改已经与许可文件中数据相同的数据

        DynamicObject[] objs = BusinessDataServiceHelper.load(userLicGroupTable,
                "user,group.number,syncstatus,status,synclog",
                new QFilter[] { new QFilter(USER_EMAIL_FIELD, "in", email2UserNumber.keySet()),
                        new QFilter("user.enable", "=", "1"),
                        new QFilter("user.isforbidden", "=", "0") });

        DynamicObjectCollection jsons = QueryServiceHelper.query(BOS_USER_TABLE, "email,id",
                new QFilter[] { new QFilter(EMAIL_FIELD, "in", email2UserNumber.keySet()),
                        new QFilter("id", "not in", Arrays.asList(excludedUserIds)),
                        new QFilter("enable", "=", "1"),
                        new QFilter("isforbidden", "=", "0") });

        if (objs != null && objs.length > 0) {
            Map<String, Object> uidByEmail = new HashMap<>(16);
            for (DynamicObject json : jsons) {
                uidByEmail.put(json.getString(EMAIL_FIELD), json.getLong("id"));
            }
            for (DynamicObject obj : objs) {
                DynamicObject user = obj.getDynamicObject("user");
                if (user != null) {
                    String email = user.getString(EMAIL_FIELD);
                    String groupNumber = obj.getString("group.number");

                    Set<String> oldGroupNumbers = email2UserNumber.get(email);
                    if (oldGroupNumbers != null && oldGroupNumbers.remove(groupNumber)) {
                        if (oldGroupNumbers.isEmpty()) {
                            email2UserNumber.remove(email);
                        } else {
                            email2UserNumber.put(email, oldGroupNumbers);
                        }
                        obj.set(SYNC_STATUS_FIELD, "1");
                        obj.set("status", "1");
                    } else {
                        obj.set(SYNC_STATUS_FIELD, "3");
                        obj.set("status", "0");
                        obj.set("synclog", licenseSyncLog.getPkId());
                    }
                }
            }

            SaveServiceHelper.save(objs[0].getDataEntityType(), objs);

            // 第二步 insert 剩余用户
            assignNewUsers(groupNumAndId, email2UserNumber, uidByEmail);
        } else {
            Map<String, Object> emailAndId = queryUserIdsByEmail(email2UserNumber.keySet());
            if (emailAndId != null && emailAndId.size() > 0) {
                assignNewUsers(groupNumAndId, email2UserNumber, emailAndId);
            }
        }
    }

    private Map<String, Object> queryUserIdsByEmail(Set<String> strings) {
        // Maps each email to a user id. An empty result gives the shared immutable empty map, and
        // a duplicate email keeps the last row.
        DynamicObjectCollection jsons = QueryServiceHelper.query(BOS_USER_TABLE, "email,id",
                new QFilter[] { new QFilter(EMAIL_FIELD, "in", strings) });
        if (CollectionUtils.isEmpty(jsons)) {
            return Collections.emptyMap();
        }
        Map<String, Object> uidByEmail = new HashMap<>(jsons.size());
        for (DynamicObject json : jsons) {
            uidByEmail.put(json.getString(EMAIL_FIELD), json.getLong("id"));
        }
        return uidByEmail;
    }

    private void assignNewUsers(Map<String, Long> groupNum2Id, Map<String, Set<String>> operateContent,
            Map<String, Object> currInfoId) {
        // Inserts one active assignment with licensesource 3 for each key and group number that
        // resolve to both a user id and a group id, each with an assign log whose operator is the
        // current user id parsed as a Long. Unknown keys and unknown group numbers are skipped.
        // All rows are saved together, and logs are written only when something was saved.
        Long operator = Long.parseLong(RequestContext.get().getUserId());
        List<LicenseAssignLog> logs = new ArrayList(16);

        List<DynamicObject> users = new ArrayList(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType(userLicGroupTable);
        for (Map.Entry<String, Set<String>> entry : operateContent.entrySet()) {
            for (String group : entry.getValue()) {
                if (currInfoId.containsKey(entry.getKey())) {
                    Object currentUserId = currInfoId.get(entry.getKey());
                    if (StringUtils.isBlank(currentUserId)) {
                        LOGGER.info(String.format("未找到手机号或邮箱为%s的用户", entry.getKey()));
                        continue;
                    }

                    if (groupNum2Id.get(group) == null) {
                        continue;
                    }
                    DynamicObject userRecord = new DynamicObject(type);
                    userRecord.set("user", currentUserId);
                    userRecord.set("group", groupNum2Id.get(group));
                    userRecord.set(SYNC_STATUS_FIELD, 1);
                    userRecord.set("status", 1);
                    userRecord.set("assigntime", TimeServiceHelper.now());
                    userRecord.set("licensesource", 3);
                    users.add(userRecord);
                    logs.add(new LicenseAssignLog(TimeServiceHelper.now(), operator, (Long) currentUserId, "",
                            3, 0, groupNum2Id.get(group), true));
                } else {
                    LOGGER.info(String.format("未找到手机号或邮箱为%s的用户", entry.getKey()));
                    continue;
                }
            }
        }
        if (users != null && users.size() > 0) {
            SaveServiceHelper.save(type, users.toArray());
            ILicenseService serivce = ServiceFactory.getService(ILicenseService.class);
            serivce.addAssignLogs(logs);
        }
    }

    private String nullToEmpty(String data) {
        return data == null ? "" : data;
    }

    private void runInccAsync() {
        // Runs Incc.in once on a pool thread under the name synUserGroup, carrying the current
        // request context, and logs the start and end times in milliseconds.
        ThreadPools.executeOnceIncludeRequestContext("synUserGroup", new Runnable() {
            @Override
            public void run() {
                LOGGER.info("incc start:" + System.currentTimeMillis());
                Incc incc = new Incc();
                incc.in();
                LOGGER.info("incc end:" + System.currentTimeMillis());
            }
        });
    }

}
