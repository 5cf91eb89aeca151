/*
 * Pulls the license file from the management center through a web API call, checks it, saves it
 * and refreshes licensed users, then restores the trial snapshot, clears license caches and caches
 * the tenant's deployment type. doCustomService runs the steps in order under three guards: the
 * LicenseCache write lock, a new transaction and the distributed "UserLicenseGroups" lock. Any
 * check that fails returns early, before data is saved. The finally block always closes the
 * transaction, sends authGroupMap to the handshake callback and releases the write lock.
 * cacheTenantType runs as a side step whose errors never reach the caller.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.handshake.util.HandshakeUtil;
import kd.bos.license.health.LicenseHealth;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;

public class UpdateLicenseApi implements IBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(UpdateLicenseApi.class);
    /**
     * Key of the LicenseLocaleCache entry that is removed once a new license has been applied.
     */
    private static final String PRODUCT_INFO = "ProductInfo";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Holds isSuccess and msg. It is wrapped in ApiResult.success even when an exception was
        // caught, so callers must read isSuccess rather than the result status.
        Map<String, Object> map = new HashMap<>(2);
        String userId = RequestContext.get().getUserId();
        // A missing or non-positive user id is only logged with the full call stack; access is
        // decided by the mcAuth check below.
        if (userId == null || Long.parseLong(userId) <= 0) {
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < stElements.length; i++) {
                sb.append(stElements[i].toString()).append("\r\n");
            }
            LOG.error("Guestuser stackTrace--" + sb);
        }
        if (!LicenseUtil.mcAuth()) {
            return ApiResult.fail(ResManager.loadKDString("当前用户无权访问。", "UpdateLicenseApi_6", "bos-license-business"));
        }
        LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "UpdateLicenseApi_0", "bos-license-business"), String.format(ResManager.loadKDString("用户ID为%1$s的用户通过webapi触发许可更新。", "UpdateLicenseApi_1", "bos-license-business"), userId));
        boolean isHa = LicenseUtil.isHighAvailabilityMode();
        LicenseSyncLog syncLog = new LicenseSyncLog();
        boolean isCtrlBreak = LicenseCache.isCircuitBreaker("ctrl");
        Map<String, Boolean> authGroupMap = null;
        // The write lock is required unless the "ctrl" circuit breaker is open. With the breaker
        // open, the update goes ahead even when the lock is not obtained.
        if (!LicenseCache.requireWriteLock() && !isCtrlBreak) {
            LOG.info("当前有管理员正在浏览试算结果，获取写锁失败");
            return ApiResult.fail(ResManager.loadKDString("当前有管理员正在浏览试算结果,请稍后再试。", "UpdateLicenseApi_5", "bos-license-business"));
        }
        // The transaction is opened before the distributed lock. It is marked for rollback on any
        // exception and closed in finally, including after early returns.
        TXHandle tx = TX.requiresNew("UpdateLicenseApi");
        // try-with-resources releases the reentrant lock on every exit path, so concurrent license
        // updates are serialized.
        try (DLock lock = DLock.createReentrant("UserLicenseGroups")) {
            lock.lock();
            String licenseData = LicenseMCApiUtil.getEncryptLicFileFromMc();
            Map<String, String> licMap = LicenseMCApiUtil.JsonToMap(licenseData);
            if (licMap == null) {
                return ApiResult.fail(ResManager.loadKDString("调用管理中心获取许可接口返回为空。", "UpdateLicenseApi_3", "bos-license-business"));
            }
            Object getLic_errorcode = licMap.get("errorcode");
            LOG.info("UpdateLicenseApi.downloadLicUpdateLicUser:getLic_errorcode = " + getLic_errorcode);
            // Only error code 100 goes on. A missing code or a code such as 0 fails with the code
            // in the message. A non-numeric code throws NumberFormatException, which the catch
            // below reports as isSuccess false.
            if (getLic_errorcode == null || 100 != Integer.parseInt(getLic_errorcode.toString())) {
                return ApiResult.fail(ResManager.loadKDString("MC错误代码：%s。", "UpdateLicenseApi_7", "bos-license-business", getLic_errorcode));
            }
            String licData = String.valueOf(licMap.get("data"));
            // The payload is decoded only when Encrypters reports it as encrypted; otherwise it is
            // used as is.
            if (Encrypters.isEncrypted(licData)) {
                licData = Encrypters.decode(licData);
            }
            // The decoded data is a JSON array whose elements are license documents;
            // cacheTenantType later reads element 0.
            List<String> presets = JSONObject.parseObject(licData, List.class);
            LOG.info("LicenseData : " + LicenseUtil.removeAllRegUsers(licData));
            LicenseHealth licenseHealth = new LicenseHealth();
            licenseHealth.setLicenseData(licData);

            // The health checks run in order, and the first non-empty message aborts before
            // anything is saved.
            String xspl = licenseHealth.checkXCSPLicense();
            if (!StringUtils.isEmpty(xspl)) {
                return ApiResult.fail(xspl);
            }
            String msg = licenseHealth.checkCtrlList(false);
            if (!StringUtils.isEmpty(msg)) {
                return ApiResult.fail(msg);
            }
            // Assigned here so that finally can pass it to callHandshakeBack; if an earlier step
            // fails, null is passed.
            authGroupMap = licenseHealth.checkIsLatest();
            // The public-type test reads the raw management center response, not the decoded
            // licData.
            boolean pulibc = LicenseUpdateUtil.isPublicType(licenseData);
            UpdateLicGroupUser updateLic = new UpdateLicGroupUser();
            updateLic.saveLicenseData(licData);
            updateLic.updateDataInfo(presets, false, syncLog, isHa);
            LicenseCache.generateTrialRedisMap();
            // A snapshot is backed up only for a public-type license that is present when no
            // snapshot exists yet.
            if (pulibc && !LicenseUpdateUtil.isBlankLicense() && LicenseUpdateUtil.isBlankSnapshot()) {
                LicenseSnapshotEngine.backUp();
            }

            boolean restroVersion = isCtrlBreak;
            // Unless the breaker is open, a non-public license that needs the update window
            // returns an empty success map here, skipping snapshot restore and cache clearing.
            if (!restroVersion && LicenseUpdateUtil.isNeedShowUpdateWindows() && !pulibc) {
                return ApiResult.success(map);
            }
            // Reads FDATA of the trial snapshot row, or null when no such row exists; restoreSnap
            // receives it either way.
            String snapInitDate = DB.query(DBRoute.base, "select FDATA from T_LIC_Snapshot where fistrial = '1'", rs -> {
                if (rs.next()) {
                    return rs.getString("FDATA");
                }
                return null;
            });
            // From here the flag holds the restore result. A false result still runs the cleanup
            // below before the failure is returned.
            restroVersion = LicenseSnapshotEngine.restoreSnap(snapInitDate, false);
            LicenseUpdateUtil.clearTrialTable();
            LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId());
            LicenseExpireUtil.updateExpireNoticeStatus();
            LicenseLocaleCache.remove(PRODUCT_INFO);

            SynUserToCloudUtils.clearSyncResultCacheKey();

            // 缓存租户部署方式
            cacheTenantType(presets);

            ProductSettingServiceHelper.clearAllCache();
            if (!restroVersion) {
                return ApiResult.fail(ResManager.loadKDString("详情请查看产品端日志。", "UpdateLicenseApi_8", "bos-license-business"));
            }
            LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "UpdateLicenseApi_0", "bos-license-business"), String.format(ResManager.loadKDString("用户ID为%1$s的用户通过webapi触发许可更新。", "UpdateLicenseApi_1", "bos-license-business"), userId));
            syncLog.setSuccess(true);
            map.put("isSuccess", Boolean.TRUE.toString());
            map.put("msg", "");
        } catch (Exception e) {
            LOG.error("调用管理中心获取许可接口异常", e);
            tx.markRollback();
            map.put("isSuccess", Boolean.FALSE.toString());
            map.put("msg", e.getMessage());
        } finally {
            tx.close();
            HandshakeUtil.callHandshakeBack(authGroupMap);
            LicenseCache.releaseWriteLock();
        }
        return ApiResult.success(map);
    }

    /**
     * 缓存租户部署方式.
     */
    private void cacheTenantType(List<?> presets) {

        try {
            if (presets == null || presets.isEmpty()) {
                LOG.debug("许可文件数据为空，解析系统部署方式失败。");
                return;
            }

            // Only the first license document is read. It must contain a "content" object; if it
            // doesn't, the NullPointerException is caught and logged below.
            JSONObject licJsonObj = JSON.parseObject(presets.get(0).toString());
            JSONObject content = licJsonObj.getJSONObject("content");
            String tenantType = content.getString("tenantType");
            // A blank value is treated as a private deployment, which caches "false".
            if (StringUtils.isBlank(tenantType)) {
                tenantType = "private";
            }
            // The key is per tenant, for example tenant id 123 gives "tenant_type_123" with field
            // "tenant_type".
            String key = "tenant_type_" + RequestContext.get().getTenantId();
            String filedKey = "tenant_type";
            // Values other than public or private leave the cache unchanged but are still logged.
            if ("public".equals(tenantType)) {
                // 公有云
                LicenseCacheMrg.putCache(key, filedKey, Boolean.TRUE.toString());
            } else if ("private".equals(tenantType)) {
                // 私有云
                LicenseCacheMrg.putCache(key, filedKey, Boolean.FALSE.toString());
            }

            LOG.info(String.format("许可文件中返回的系统部署方式为：%s", tenantType));
        } catch (Exception e) {
            LOG.error(String.format("从许可文件解析部署方式失败，数据为：%s", JSONObject.toJSONString(presets)) + e.getMessage());
        }

    }
}
