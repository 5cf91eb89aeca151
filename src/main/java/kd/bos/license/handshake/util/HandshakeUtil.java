/*
 * Drives the license handshake with the remote license platform and turns its answers into local
 * check records and user-facing tips. Licenses come from the encrypted system snapshot through
 * getLicenseInfo. callLicPlatform sends one handshake entry per license and stores each per-serial
 * outcome in CheckRecord as a "time#sn" value under a status key, or stores a retry record on
 * failure. callHandshakeBack later reads the status records for one serial, reports the chosen
 * deal method through callLicPlatformForBack on a pool thread, and then clears that serial's
 * records. getHandshakeInfo and getVerifyTimeText read the same records and the expiry dates to
 * build warnings, and isPubicType excludes public-deployment tenants throughout.
 */
package kd.bos.license.handshake.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.handshake.action.HandshakeBackRequest;
import kd.bos.license.handshake.action.HandshakeBackResponse;
import kd.bos.license.handshake.action.HandshakeRequest;
import kd.bos.license.handshake.action.HandshakeResponse;
import kd.bos.license.handshake.action.LicenseHandshakeBackClient;
import kd.bos.license.handshake.action.LicenseHandshakeClient;
import kd.bos.license.handshake.record.CheckRecord;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseProductUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Stateless holder of static helpers; the only shared state is what CheckRecord and the snapshot
 * engine keep outside this class.
 */
public class HandshakeUtil {
    private final static Log log = LogFactory.getLog(HandshakeUtil.class);

    /**
     * Builds one handshake entry per active license, optionally narrowed by licenseSN, and sends
     * them all in a single call. recordName only affects the retry delay written on failure (see
     * saveFailedHandshakeRetry). Returns silently when no license remains after filtering.
     */
    public static void callLicPlatform(RequestContext rc, String recordName, String licenseSN) {
        String api = Constants.getApiUrl();
        LicenseHandshakeClient client = new LicenseHandshakeClient(api);
        // Passing false excludes licenses already flagged as stopped, so stopped serials are never
        // handshaked here.
        List<LicenseSnapshot> licenses = getLicenseInfo(false);
        if (licenseSN != null) {
            // Substring match: a product number is kept when it occurs anywhere in licenseSN, so
            // licenseSN may carry several serials joined together, e.g. "SN1,SN2" keeps both SN1
            // and SN2.
            licenses = licenses.stream().filter(x -> licenseSN.contains(x.getProductno())).collect(Collectors.toList());
        }
        if (licenses.isEmpty()) {
            return;
        }
        List<HandshakeRequest.Data> dataList = new ArrayList<>(licenses.size());
        List<String> snList = new ArrayList<>(licenses.size());
        for (LicenseSnapshot licenseInfo : licenses) {
            HandshakeRequest.Data.DataObject dataObject = new HandshakeRequest.Data.DataObject();
            dataObject.setLicenseNonce(licenseInfo.getLicenseNonce());
            dataObject.setCoreInfoSign(licenseInfo.getCoreInfoSign());
            dataObject.setDeviceId(licenseInfo.getSoftwarecode());
            dataObject.setLicCreateDate(licenseInfo.getLicCreateDate());
            dataObject.setType(1);
            // The data center list holds only the current account taken from rc.
            dataObject.setDataCenterIds(Collections.singletonList(rc.getAccountId()));
            HandshakeRequest.Data data = new HandshakeRequest.Data();
            data.setSn(licenseInfo.getProductno());
            // snList collects every serial sent, so a failed call can schedule a retry for all of
            // them at once.
            snList.add(licenseInfo.getProductno());
            String licenseType = getLicenseType(licenseInfo.getLicenseOriginal());
            // A license without its own report secret falls back to a configured secret chosen by
            // license type, and secretVersion -1 marks that fallback. Otherwise the license's own
            // secret and version are sent.
            if (StringUtils.isEmpty(licenseInfo.getLicReportSecret())) {
                data.setSecret(Constants.getSecret("LicenseUploadDataSecret_" + licenseType));
                data.setSecretVersion(-1);
            } else {
                data.setSecret(licenseInfo.getLicReportSecret());
                data.setSecretVersion(licenseInfo.getReportSecretVersion());
            }
            // Same fallback for the RSA key: when the license carries no key, a configured public
            // key per license type is used.
            if (StringUtils.isEmpty(licenseInfo.getLicHandPublicKey())) {
                data.setRsaSecret(Constants.getSecret("LicenseHandshakePublicKey_" + licenseType));
            } else {
                data.setRsaSecret(licenseInfo.getLicHandPublicKey());
            }
            data.setDataObject(dataObject);
            dataList.add(data);
        }
        if (dataList.get(0) == null) {
            return;
        }
        try {
            HandshakeResponse rsp = client.callHandshake(dataList);
            if (rsp.getErrcode() == 0) {
                log.info("接口调用成功，中文描述: {}", rsp.getDescriptionCn());
                for (HandshakeResponse.DataResponse dataResponse : rsp.getData()) {
                    HandshakeResponse.DataResponse.DataObjectResponse dataObj = dataResponse.getDataObject();
                    log.info("序列号: {}, 状态码: {}, 说明: {}", dataResponse.getSn(), dataObj.getCode(), dataObj.getMessage());
                    // Codes -1 and 0 mean the license stays valid and record the next handshake
                    // time. Codes 1, 2 and 3 record a deadline under the stop, update-or-stop and
                    // update-or-ignore keys, which getHandshakeInfo and callHandshakeBack read.
                    // Other codes store nothing, and nothing is stored when the platform omits the
                    // time.
                    switch (dataObj.getCode()) {
                        case -1:
                        case 0:
                            log.info("许可状态正常，下次握手时间: {}", dataObj.getNextHandShakeTime());
                            if (dataObj.getNextHandShakeTime() != null) {
                                // Values are "time#serial", e.g. "1700000000000#SN1"; readers
                                // split on "#" and take index 0 as epoch milliseconds and index 1
                                // as the serial.
                                CheckRecord.saveRecord("HandshakeSuccessAndNext", dataObj.getNextHandShakeTime() + "#" + dataResponse.getSn());
                            }
                            break;
                        case 1:
                            log.warn("许可需停用，最晚处理时间: {}", dataObj.getLastDate());
                            if (dataObj.getLastDate() != null) {
                                CheckRecord.saveRecord("HandshakeSuccessAndStop", dataObj.getLastDate() + "#" + dataResponse.getSn());
                            }
                            break;
                        case 2:
                            log.warn("许可需更新或停用，最晚处理时间: {}", dataObj.getLastDate());
                            if (dataObj.getLastDate() != null) {
                                CheckRecord.saveRecord("HandshakeSuccessAndUpdateOrStop", dataObj.getLastDate() + "#" + dataResponse.getSn());
                            }
                            break;
                        case 3:
                            log.warn("许可需更新，最晚处理时间: {}", dataObj.getLastDate());
                            if (dataObj.getLastDate() != null) {
                                CheckRecord.saveRecord("HandshakeSuccessAndUpdateOrIgnore", dataObj.getLastDate() + "#" + dataResponse.getSn());
                            }
                            break;
                        default:
                            // 未知状态码处理
                            break;
                    }
                }
            } else {
                // A non-zero errcode, a signature failure and an I/O failure each schedule a retry
                // for every serial in this request.
                log.error("接口返回错误: [{}] {}", rsp.getErrcode(), rsp.getDescriptionCn());
                saveFailedHandshakeRetry(recordName, snList);
            }
        } catch (SecurityException e) {
            log.error("签名验证失败，拒绝处理响应", e);
            saveFailedHandshakeRetry(recordName, snList);
        } catch (IOException e) {
            log.error("网络或数据解析异常", e);
            saveFailedHandshakeRetry(recordName, snList);
        } catch (Exception e) {
            log.error("接口调用发生未知异常", e);
        }
    }

    /**
     * 回调许可管理平台
     *
     * @param updateResult
     */
    public static void callHandshakeBack(Map<String, Boolean> updateResult) {
        // Only entries whose value is Boolean.TRUE trigger a callback, each with needUpdateInfo
        // true (deal method 2). Null and false values are ignored.
        if (updateResult == null) {
            return;
        }
        for (Map.Entry<String, Boolean> entry : updateResult.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                callHandshakeBack(true, entry.getKey());
            }
        }
    }

    /**
     * 回调许可管理平台
     *
     * @param licenseGeneralSnapshot
     */
    public static void callHandshakeBack(LicenseGeneralSnapshot licenseGeneralSnapshot) {
        // Every license in the snapshot, stopped or not, gets a callback with needUpdateInfo false
        // (deal method 1). A null snapshot or license list ends in the catch and is only logged.
        try {
            List<LicenseSnapshot> licenses = licenseGeneralSnapshot.getLicenseSnapshots();
            for (LicenseSnapshot license : licenses) {
                callHandshakeBack(false, license.getProductno());
            }
        } catch (Exception e) {
            log.error("提交许可管理平台异步回调异常", e);
        }
    }

    /**
     * Returns at once; the work runs on the "secm" pool under the task name "handshakeBack". A
     * callback is sent only when the serial has a stop, update-or-stop or update-or-ignore record.
     * Those records are removed afterwards whether or not the call succeeded, so each answer from
     * the platform is reported back at most once.
     */
    public static void callHandshakeBack(boolean needUpdateInfo, String sn) {
        ThreadPools.executeOnce("handshakeBack", () -> {
            try {
                if (isPubicType()) {
                    return;
                }
                if (!needUpdateInfo) {
                    // Without an update, the thirty-day notice flag is cleared, which lets
                    // getVerifyTimeText show its thirty-day reminder again.
                    CheckRecord.removeRecord("HasNoticeInThirtyDays");
                }
                Map<String, List<String>> records = CheckRecord.getRecordValues(sn);
                // 仅当存在停用/忽略/更新或停用等处理状态时才需要向平台发起回调请求
                if (records.containsKey("HandshakeSuccessAndStop")
                        || records.containsKey("HandshakeSuccessAndUpdateOrIgnore")
                        || records.containsKey("HandshakeSuccessAndUpdateOrStop")) {
                    try {
                        // The last two arguments of the retry call reach callLicPlatformForBack as
                        // args[0] (deal method: 2 when info was updated, else 1) and args[1] (the
                        // serial).
                        RetryUtil retryUtil = new RetryUtil();
                        // 发起回调请求
                        retryUtil.retry(HandshakeUtil::callLicPlatformForBack, 1, 60, needUpdateInfo ? 2 : 1, sn);
                    } finally {
                        // 无论成功与否都移除处理记录
                        CheckRecord.removeRecordBySn(sn);
                    }
                }
            } catch (Exception e) {
                log.error("调用许可管理平台失败", e);
            }
        }, "secm");
    }

    /**
     * 向许可平台发起握手回调请求
     * 此方法负责构造请求数据并调用许可平台的握手回调接口，以通知平台握手结果和许可证状态
     *
     * @param args 参数数组，用于传递请求数据
     * @return 请求处理完成返回true，接口调用异常返回false
     */
    public static boolean callLicPlatformForBack(Object... args) {
        // 解析参数
        Integer dealMethod = (Integer) args[0];
        // args must hold an Integer deal method followed by a String serial; any other types fail
        // these casts with ClassCastException before a request is built.
        String sn = (String) args[1];
        // 初始化许可证回调客户端
        String api = Constants.getApiUrl();
        LicenseHandshakeBackClient client = new LicenseHandshakeBackClient(api);
        // 获取许可证信息
        List<LicenseSnapshot> licenses = getLicenseInfo(true);
        // 构造请求数据列表
        List<HandshakeBackRequest.Data> dataList = new ArrayList<>(licenses.size());
        // Stopped licenses are included (getLicenseInfo(true)) because a license the platform
        // asked to stop must still be reported. The loop stops at the first license whose product
        // number equals sn.
        for (LicenseSnapshot licenseInfo : licenses) {
            // 仅关注指定序列号的许可证
            if (!sn.equals(licenseInfo.getProductno())) {
                continue;
            }
            // 构建许可证数据对象
            HandshakeBackRequest.Data.DataObject dataObject = new HandshakeBackRequest.Data.DataObject();
            dataObject.setLicenseNonce(licenseInfo.getLicenseNonce());
            dataObject.setCoreInfoSign(licenseInfo.getCoreInfoSign());
            dataObject.setDeviceId(licenseInfo.getSoftwarecode());
            dataObject.setLicCreateDate(licenseInfo.getLicCreateDate());
            dataObject.setDealMethod(dealMethod);
            // The account id comes from RequestContext.get() here, unlike callLicPlatform, which
            // takes the context as a parameter.
            dataObject.setDataCenterIds(Collections.singletonList(RequestContext.get().getAccountId()));
            // 构建请求数据
            HandshakeBackRequest.Data data = new HandshakeBackRequest.Data();
            data.setSn(licenseInfo.getProductno());
            // 确定许可证类型并设置相关秘密信息
            String licenseType = getLicenseType(licenseInfo.getLicenseOriginal());
            // Same secret fallback as in callLicPlatform, but no RSA key is set on callback
            // entries.
            if (StringUtils.isEmpty(licenseInfo.getLicReportSecret())) {
                data.setSecret(Constants.getSecret("LicenseUploadDataSecret_" + licenseType));
                data.setSecretVersion(-1);
            } else {
                data.setSecret(licenseInfo.getLicReportSecret());
                data.setSecretVersion(licenseInfo.getReportSecretVersion());
            }
            data.setDataObject(dataObject);
            dataList.add(data);
            break;
        }
        // When no license matches sn there is nothing to report, and true is returned as if the
        // request had completed.
        if (dataList.isEmpty()) {
            return true;
        }
        try {
            // 调用许可平台握手回调接口
            HandshakeBackResponse rsp = client.callHandshakeBack(dataList);
            if (rsp.getErrcode() == 0) {
                log.info("接口调用成功: {}", rsp.getDescription_cn());
                if (rsp.getData().getSuccess() == 1) {
                    log.info("处理成功: {}", rsp.getData().getMessage());
                } else {
                    log.warn("处理失败: {}", rsp.getData().getMessage());
                }
            } else {
                log.error("接口返回错误: {}", rsp.getDescription_cn());
            }
            // Any parsed response returns true, including a non-zero errcode or a success flag
            // other than 1; only an exception yields false.
            return true;
        } catch (Exception e) {
            // 捕获并记录异常
            log.error("接口调用异常", e);
        }
        return false;
    }

    /**
     * Writes one "retryTime#serial" record per serial under HandshakeFailAndRetry. When TT equals
     * HandshakeSuccessAndNext (a failed scheduled handshake), the offset is one day, 86,400,000
     * ms; any other record name uses thirty days, 2,592,000,000 ms.
     */
    private static void saveFailedHandshakeRetry(String TT, List<String> snList) {
        String dateTimeString;
        if ("HandshakeSuccessAndNext".equals(TT)) {
            dateTimeString = TimeServiceHelper.getTimeStamp() + 24 * 60 * 60 * 1000L + "#";
        } else {
            dateTimeString = TimeServiceHelper.getTimeStamp() + 30 * 24 * 60 * 60 * 1000L + "#";
        }
        // dateTimeString already ends with "#", so serial "SN1" yields a value of the form
        // "<time>#SN1", matching the format of the success records.
        CheckRecord.batchSaveRecord("HandshakeFailAndRetry", snList.stream().map(n -> dateTimeString + n).collect(Collectors.toList()));
    }

    /**
     * 处理许可证握手提示
     * 根据握手记录中最早的处理时间，给出不同的提示信息
     * 如果有需停用的许可证且处理时间在一周内，会提示即将停用并及时做好数据备份
     * 如果有需更新或停用、需更新的许可证且处理时间在一周内，会提示系统将自动更新许可
     */
    public static List<String> getHandshakeInfo() {
        // Returns null for public-type tenants and an empty list when anything throws, for
        // instance a record value without "#". Otherwise it returns zero to two tips: one for the
        // earliest stop deadline and one for the earliest update deadline, each only if that date
        // is before a week from today.
        try {
            if (isPubicType()) {
                return null;
            }

            List<String> tips = new ArrayList<>();

            // 获取需要处理的记录
            List<String> keys = Arrays.asList("HandshakeSuccessAndStop",
                    "HandshakeSuccessAndUpdateOrStop",
                    "HandshakeSuccessAndUpdateOrIgnore");
            // Maps each status key to its stored "time#serial" values; the null checks below treat
            // a missing key as having no records.
            Map<String, List<String>> records = CheckRecord.getRecordValues(keys);

            // 获取所有商品序列号
            List<String> allProductnos = LicenseProductUtil.getProductInfos().stream()
                    .map(product -> product.get("productNo"))
                    .collect(Collectors.toList());

            // 处理需停用的许可证
            List<String> stoppedLicenses = records.get("HandshakeSuccessAndStop");
            if (stoppedLicenses != null && !stoppedLicenses.isEmpty()) {
                // 取最早时间的第一条记录
                String stopTimeStr = stoppedLicenses.stream()
                        .filter(s -> allProductnos.contains(s.split("#")[1]))
                        .map(s -> s.split("#")[0])
                        .sorted()
                        .findFirst()
                        .orElse("");
                if (StringUtils.isNotEmpty(stopTimeStr)) {
                    // The epoch milliseconds become a calendar date in the system time zone from
                    // TimeServiceHelper, and that date is shown in the tip.
                    LocalDate stopDate = Instant.ofEpochMilli(Long.parseLong(stopTimeStr))
                            .atZone(TimeServiceHelper.getSysTimeZone().getTimeZone().toZoneId())
                            .toLocalDate();

                    if (isExpiringWithinWeek(stopDate)) {
                        tips.add(String.format(ResManager.loadKDString(
                                "您的产品权益已发生变更，当前产品即将在%s日停用，请及时做好数据备份。" +
                                        "如有疑问，可联系您的客户经理或致电星云官方热线400-000-0000。",
                                "HandshakeUtil_0", "bos-license-business"), stopDate));
                    }
                }
            }

            // 处理需更新的许可证（更新或停用/更新）
            List<String> updateOrStopLicenses = records.get("HandshakeSuccessAndUpdateOrStop");
            List<String> updateOrIgnoreLicenses = records.get("HandshakeSuccessAndUpdateOrIgnore");

            // 合并更新或停用、更新的许可证记录
            List<String> pendingLicenses = new ArrayList<>();
            pendingLicenses.addAll(updateOrStopLicenses != null ? updateOrStopLicenses : Collections.emptyList());
            pendingLicenses.addAll(updateOrIgnoreLicenses != null ? updateOrIgnoreLicenses : Collections.emptyList());

            // 仅当存在需更新的许可证记录时才处理
            if (!pendingLicenses.isEmpty()) {
                String updateTimeStr = pendingLicenses.stream()
                        .filter(s -> allProductnos.contains(s.split("#")[1]))
                        .map(s -> s.split("#")[0])
                        .sorted()
                        .findFirst()
                        .orElse("");
                if (StringUtils.isNotEmpty(updateTimeStr)) {
                    LocalDate updateDate = Instant.ofEpochMilli(Long.parseLong(updateTimeStr))
                            .atZone(TimeServiceHelper.getSysTimeZone().getTimeZone().toZoneId())
                            .toLocalDate();

                    if (isExpiringWithinWeek(updateDate)) {
                        tips.add(String.format(ResManager.loadKDString(
                                "您的产品权益已发生变更，系统将在%s日自动更新许可，请根据业务情况评估影响。" +
                                        "如有疑问，可联系您的客户经理或致电星云官方热线400-000-0000。",
                                "HandshakeUtil_1", "bos-license-business"), updateDate));
                    }
                }
            }

            return tips;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * True when targetDate is before today plus seven days, which also covers dates already past.
     * With today the 10th, the 16th gives true and the 17th gives false.
     */
    private static boolean isExpiringWithinWeek(LocalDate targetDate) {
        try {
            LocalDate now = LocalDate.now();
            return now.plusDays(7).isAfter(targetDate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whole days from today to the expiry date: positive when it is ahead, 0 on the day itself,
     * negative once past. The expiry date uses the system time zone, while today uses the JVM
     * default zone. Any exception, including a null expireTime, yields null.
     */
    private static Integer getDaysUntilExpire(Long expireTime) {
        try{
            LocalDate expireDate = Instant.ofEpochMilli(expireTime)
                    .atZone(TimeServiceHelper.getSysTimeZone().getTimeZone().toZoneId())
                    .toLocalDate();
            return (int) ChronoUnit.DAYS.between(LocalDate.now(), expireDate);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * groupId is a group number, resolved to its id through LicenseGroupUtil. A null or unknown
     * number leaves targetGroupId null, and then every active license counts. Returns the days
     * left until the earliest non-null expiry among matching licenses, or null when there is none.
     */
    private static Integer getRemainingDaysByGroup(String groupId) {
        List<LicenseSnapshot> licenses = getLicenseInfo(false);
        if (licenses.isEmpty()) {
            return null;
        }
        // 0. 将分组编码转换为分组id
        Map<Long, String> groupIdNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
        Long targetGroupId = groupIdNumber.entrySet().stream()
                .filter(entry -> groupId != null &&  groupId.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        // 1. 取匹配分组的许可中最早的到期时间
        Long expireTime = licenses.stream()
                .filter(p -> targetGroupId == null || p.getDetailSnapshotList().stream()
                        .anyMatch(d -> targetGroupId.equals(d.getGroupId())))
                .map(LicenseSnapshot::getLicExpireDate)
                .filter(Objects::nonNull)
                .sorted()
                .findFirst()
                .orElse(null);
        // 2. 计算剩余天数
        if (expireTime != null) {
            return getDaysUntilExpire(expireTime);
        }

        return null;
    }

    /**
     * 获取验签时间文本
     * 此方法用于获取许可证验证的相关提示信息，主要根据许可证的剩余天数来返回不同的提示信息。如果是公共类型，则直接返回null，不返回任何提示信息。
     * 根据剩余天数的不同，返回的提示信息也会有所不同，包括过期提示、即将过期提示以及提前30天的提示。同时在特定情况下会触发下载和更新许可证过期日期的操作。
     *
     * @return VerifyTimeText 验签时间文本，包含不同情况下的提示信息，若为公共类型则返回null
     */
    public static String getVerifyTimeText() {
        // Public-type tenants never get a text.
        if (isPubicType()) {
            return null;
        }
        String verifyTimeText = null;
        Integer remainingDays = getRemainingDaysByGroup(null);
        if (remainingDays != null) {
            // On the expiry day itself, an expiry-date refresh starts once on the "secm" pool; if
            // it succeeds, the thirty-day flag is cleared so the reminder can appear again. The
            // day-zero text still comes from the seven-day branch below.
            if (remainingDays == 0) {
                ThreadPools.executeOnce("downloadAndUpdateExpireDate", () -> {
                    boolean updateSuccess = new UpdateLicGroupUser().downloadAndUpdateExpireDate();
                    if (updateSuccess) {
                        CheckRecord.removeRecord("HasNoticeInThirtyDays");
                    }
                }, "secm");
            }
            // Negative days give the expired text, and 0 to 7 days give the upcoming text on every
            // call. For 8 to 30 days the same text appears only while the HasNoticeInThirtyDays
            // flag is unset, and the flag is set at that moment, so that reminder shows once.
            // Beyond 30 days, or with no known expiry, null is returned.
            if (remainingDays < 0) {
                verifyTimeText = ResManager.loadKDString("系统检测到本软件产品正版验证已过期，为保证您的合法权益，您需配合星云公司完成许可定期验证，请尽快下载许可并导入产品端进行验证更新。","HandshakeUtil_3", "bos-license-business");
            } else if (remainingDays <= 7) {
                verifyTimeText = ResManager.loadKDString("系统检测到本软件产品正版验证即将过期，为保证您的合法权益，您需配合星云公司完成许可定期验证。如您是联网使用的，系统会自动完成验证更新；如您是离线使用的，您需尽快下载许可并导入产品端进行验证更新。","HandshakeUtil_2", "bos-license-business");
            } else if (CheckRecord.getRecordValue("HasNoticeInThirtyDays") == null && remainingDays <= 30) {
                CheckRecord.saveRecord("HasNoticeInThirtyDays", "1");
                verifyTimeText = ResManager.loadKDString("系统检测到本软件产品正版验证即将过期，为保证您的合法权益，您需配合星云公司完成许可定期验证。如您是联网使用的，系统会自动完成验证更新；如您是离线使用的，您需尽快下载许可并导入产品端进行验证更新。","HandshakeUtil_2", "bos-license-business");
            }
        }
        return verifyTimeText;
    }

    /**
     * 判断是否已到许可验权日（剩余天数小于等于0）
     */
    public static boolean isLicenseVerificationTime(String groupId) {
        // Public-type tenants and any failure count as not due. Otherwise the license is due when
        // the earliest matching expiry is today or past: 0 or -3 days give true, 1 gives false.
        try {
            if (isPubicType()) {
                return false;
            }
            Integer remainingDays = getRemainingDaysByGroup(groupId);
            return remainingDays != null && remainingDays <= 0;
        } catch (Exception e) {
            log.error("判断是否验权日异常", e);
            return false;
        }
    }

    /**
     * Decrypts the system snapshot and parses it with SerializationUtils, falling back to fastjson
     * if that throws. isStop true returns every license; false drops those flagged as stopped. A
     * snapshot that cannot be parsed gives an empty list.
     */
    public static List<LicenseSnapshot> getLicenseInfo(boolean isStop) {
        String licSnapshot = LicenseSnapshotEngine.getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
        String original = AESUtil.decrypt(licSnapshot);
        LicenseGeneralSnapshot snapshot = null;
        try {
            snapshot = SerializationUtils.fromJsonString(original, LicenseGeneralSnapshot.class);
        } catch (Exception e) {
            try {
                snapshot = JSON.parseObject(original, LicenseGeneralSnapshot.class);
            } catch (Exception ex) {
                log.error("快照解析失败:" + ex.getMessage());
            }
        }
        if (snapshot != null) {
            List<LicenseSnapshot> licenses = snapshot.getLicenseSnapshots();
            return licenses.stream().filter(x -> isStop || !x.isStop()).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Product numbers of active (non-stopped) licenses, in snapshot order.
     */
    public static List<String> getLicenseSn() {
        List<LicenseSnapshot> licenses = getLicenseInfo(false);
        return licenses.stream().map(LicenseSnapshot::getProductno).collect(Collectors.toList());
    }

    /**
     * Any license with deployType "1" marks the tenant as public at once. The answer instead comes
     * from LicenseServiceHelper.getPubTenantType, parsed as a boolean, when every license has a
     * null deployType (including an empty list), the snapshot is null, or reading or parsing
     * fails. Example: deployTypes [null, "2"] give false, while [null, null] defer to the tenant
     * setting.
     */
    public static boolean isPubicType() {
        try {
            String licSnapshot = LicenseSnapshotEngine.getSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
            String original = AESUtil.decrypt(licSnapshot);
            LicenseGeneralSnapshot snapshot = null;
            try {
                snapshot = SerializationUtils.fromJsonString(original, LicenseGeneralSnapshot.class);
            } catch (Exception e) {
                // Unlike in getLicenseInfo, a fastjson failure here is not caught locally; it
                // reaches the outer catch and falls back to the tenant setting.
                snapshot = JSON.parseObject(original, LicenseGeneralSnapshot.class);
            }
            if (snapshot != null) {
                List<LicenseSnapshot> licenses = snapshot.getLicenseSnapshots();
                boolean oldVer = true;
                for (LicenseSnapshot lic : licenses) {
                    if (lic.getDeployType() != null) {
                        oldVer = false;
                    }
                    if ("1".equals(lic.getDeployType())) {
                        return true;
                    }
                }
                if (oldVer) {
                    return Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
                }
                return false;
            } else {
                return Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
            }
        } catch (Exception e) {
            return Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        }
    }

    /**
     * Maps a license's original JSON to the suffix used for per-type secret keys, such as
     * "LicenseUploadDataSecret_" plus the result. Empty input, JSON that cannot be parsed, a
     * missing productTag (switching on null throws and is swallowed) and an unlisted tag all give
     * "xh".
     */
    public static String getLicenseType(String licenseOriginal) {
        if (StringUtils.isEmpty(licenseOriginal)) {
            return "xh";
        }
        try {
            JSONObject object = JSON.parseObject(licenseOriginal);
            String productTag = object.getString("productTag");
            switch (productTag) {
                case "PN-05-2023-0310":
                case "PN-05-2021-0006":
                    return "xk";
                case "PN-05-2021-0001":
                    return "cosmic";
                case "PN-05-2022-1160":
                case "PN-01-2024-9060":
                    return "xh";
            }
        } catch (Exception ignored) {
        }
        return "xh";
    }

}
