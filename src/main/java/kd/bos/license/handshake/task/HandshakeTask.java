/*
 * Runs as a scheduled task that acts on pending handshake records for each license serial number.
 * Records are read from CheckRecord under five category keys as "timestamp#sn" strings and cut
 * down to the newest record per serial. Each record whose date has arrived is dispatched by its
 * category: stop the license, update with stop as fallback, update with a next-day recheck as
 * fallback, or a platform call. Serials from HandshakeUtil.getLicenseSn that have no record get a
 * fresh platform call afterwards. With no records at all, a single call with no value is made.
 */
package kd.bos.license.handshake.task;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.handshake.record.CheckRecord;
import kd.bos.license.handshake.util.Constants;
import kd.bos.license.handshake.util.HandshakeUtil;
import kd.bos.license.handshake.util.RetryUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;

public class HandshakeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(HandshakeTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        if (!HandshakeUtil.isPubicType()) {
            // 公有云不处理定时任务
            this.handleRecords(context);
        }
    }

    /**
     * Key order sets processing order: stop records go first and the plain platform calls go last.
     * Each record is handled in its own try block, so one failure is logged and the remaining
     * records still run.
     */
    private void handleRecords(RequestContext context) {
        List<String> keys = Arrays.asList(Constants.HANDSHAKE_SUCCESSANDSTOP_KEY,
            Constants.HANDSHAKE_SUCCESSANDUPDATEORSTOP_KEY,
            Constants.HANDSHAKE_SUCCESSANDUPDATEORIGNORE_KEY, Constants.HANDSHAKE_FAILANDRETRY_KEY,
            Constants.HANDSHAKE_SUCCESSANDNEXT_KEY);
        //key：message ， value：timestamp#sn
        Map<String, List<String>> listMap = CheckRecord.getRecordValues(keys);
        // With nothing recorded, one platform call with a null value starts the cycle, and the
        // serial list is not consulted in that case.
        if (listMap.isEmpty()) {
            HandshakeUtil.callLicPlatform(context, Constants.HANDSHAKE_SUCCESSANDNEXT_KEY, null);
            return;
        }
        Map<String, List<String>> recordMap = filterLatestRecords(listMap);
        // Serials still in this list after the loop have no record at all and are handed to the
        // platform below.
        List<String> haveSns = HandshakeUtil.getLicenseSn();
        for (String key : keys) {
            if (recordMap.containsKey(key)) {
                for (String value : recordMap.get(key)) {
                    // The part before '#' is the due time in epoch milliseconds; a value without
                    // '#' is parsed whole.
                    String num = value.split("#")[0];
                    try {
                        // Records dated later than today are left untouched and are picked up by a
                        // later run.
                        if (isDateNotInFuture(Long.parseLong(num))) {
                            switch (key) {
                                case Constants.HANDSHAKE_SUCCESSANDSTOP_KEY:
                                    stopLicense(value);
                                    break;
                                case Constants.HANDSHAKE_SUCCESSANDUPDATEORSTOP_KEY:
                                    updateOrStop(value);
                                    break;
                                case Constants.HANDSHAKE_SUCCESSANDUPDATEORIGNORE_KEY:
                                    retryUpdateLicense(value, false);
                                    break;
                                case Constants.HANDSHAKE_FAILANDRETRY_KEY:
                                case Constants.HANDSHAKE_SUCCESSANDNEXT_KEY:
                                    // Only these two categories remove their record here, right
                                    // after the platform call.
                                    HandshakeUtil.callLicPlatform(context, key, value);
                                    CheckRecord.removeRecordBySn(value);
                                    break;
                                default:
                                    break;
                            }
                            // An operation-data report is sent once for every record that was due,
                            // whatever its category.
                            LicenseUtil.reportOperationData("FB-20251208-0026", "");
                        }
                        // The serial is crossed off even when its record is not yet due, so a
                        // serial with a future record gets no extra call below. A value without
                        // '#' removes the empty string instead.
                        haveSns.remove(value.contains("#") ? value.split("#")[1] : "");
                    } catch (Exception e) {
                        log.error(String.format("处理异常，key:{%s},value:{%s}", key, value), e);
                    }
                }
            }
        }
        if (!haveSns.isEmpty()) {
            for (String sn : haveSns) {
                // Here the bare serial is passed, not a "timestamp#sn" value.
                HandshakeUtil.callLicPlatform(context, Constants.HANDSHAKE_SUCCESSANDNEXT_KEY, sn);
            }
        }

    }

    /**
     * 返回每个sn最新到记录
     */
    private Map<String, List<String>> filterLatestRecords(Map<String, List<String>> resultMap) {
        // Works in two passes. The first finds each serial's newest timestamp across all
        // categories. The second keeps, per category, only items carrying that timestamp, and each
        // serial at most once. Example: Stop=[100#A, 300#B] and Next=[200#A] give A→200 and B→300,
        // so Stop becomes [300#B] and Next becomes [200#A]. Items that do not split into exactly
        // two parts, or that have a non-numeric time, are dropped. Any unexpected exception
        // returns the input unchanged.
        try {
            Map<String, List<String>> filteredMap = new HashMap<>();
            Map<String, Long> snToMaxTimestamp = new HashMap<>();
            for (List<String> values : resultMap.values()) {
                for (String value : values) {
                    String[] parts = value.split("#");
                    if (parts.length != 2) {
                        continue;
                    }

                    try {
                        long timestamp = Long.parseLong(parts[0]);
                        String sn = parts[1];
                        long currentMax = snToMaxTimestamp.getOrDefault(sn, Long.MIN_VALUE);
                        snToMaxTimestamp.put(sn, Math.max(currentMax, timestamp));
                    } catch (NumberFormatException e) {
                        // 忽略格式错误的记录
                    }
                }
            }
            Set<String> snsUsed = new HashSet<>();
            for (Map.Entry<String, List<String>> entry : resultMap.entrySet()) {
                String category = entry.getKey();
                List<String> items = entry.getValue();
                List<String> newItems = new ArrayList<>();
                for (String item : items) {
                    String[] parts = item.split("#");
                    if (parts.length != 2) {
                        continue;
                    }

                    try {
                        long timestamp = Long.parseLong(parts[0]);
                        String sn = parts[1];
                        // Always present, because the first pass saw every well-formed item.
                        long maxTimestamp = snToMaxTimestamp.get(sn);

                        if (timestamp == maxTimestamp) {
                            // When one serial has the same newest time in two categories, only the
                            // item met first in the map's iteration order is kept; HashMap
                            // iteration order is not defined.
                            if (!snsUsed.contains(sn)) {
                                newItems.add(item);
                                snsUsed.add(sn);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // 忽略格式错误的记录
                    }
                }
                if (!newItems.isEmpty()) {
                    filteredMap.put(category, newItems);
                }
            }
            return filteredMap;
        } catch (Exception e) {
            return resultMap;
        }
    }

    /**
     * 尝试升级如果失败则停用license
     */
    private void updateOrStop(String value) {
        // Passing true keeps the retry from scheduling a next-day record, so a failed update goes
        // straight to stopping the license.
        boolean success = retryUpdateLicense(value, true);
        if (!success) {
            stopLicense(value);
        }
    }

    /**
     * 尝试更新license
     */
    private boolean retryUpdateLicense(String value, boolean successAndRetry) {
        boolean success = false;
        try {
            RetryUtil retryUtil = new RetryUtil();
            String sn = value.split("#")[1];
            // The serial is passed through RetryUtil as the only argument to updateLicGroupUser,
            // and success is whatever retry reports.
            success = retryUtil.retry(this::updateLicGroupUser, 1, 60, sn);
            // On the update-or-ignore path, a failure swaps the record for a next-handshake record
            // due 86,400,000 ms (one day) later. For example, now=1,000 gives "86401000#sn", which
            // isDateNotInFuture admits from the next calendar day.
            if (!success && !successAndRetry) {
                CheckRecord.removeRecordBySn(value);
                // 加一天后续通知
                CheckRecord.saveRecord(Constants.HANDSHAKE_SUCCESSANDNEXT_KEY,
                    TimeServiceHelper.getTimeStamp() + 24 * 60 * 60 * 1000 + "#" + sn);
            }
        } catch (Exception e) {
            // A malformed value or a failing store call lands here, and the method then returns
            // false.
            log.error("强制更新许可失败：", e);
        }
        return success;
    }

    /**
     * Public with varargs so it can serve as the RetryUtil callback; the first argument is the
     * serial. Success requires the sync result's "latestMessage" map to hold Boolean true for that
     * serial; a missing map, a missing entry or false all yield false. The sync log gets a fresh
     * global id and is written whether or not the update succeeded, and any exception returns
     * false.
     */
    public boolean updateLicGroupUser(Object... prodKey) {
        try {
            String prodKeyStr = (String)prodKey[0];
            UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            licenseSyncLog.setPkId(DB.genGlobalLongId());
            updateLicGroupUser.downloadAndUpdateLicUser(false, licenseSyncLog);
            Map<String, Boolean> latestMessage =
                (Map)updateLicGroupUser.getResult().get("latestMessage");
            boolean success = latestMessage != null && latestMessage.get(prodKeyStr) != null
                && (Boolean)latestMessage.get(prodKeyStr);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            LicenseUtil.reportOperationData("FB-20251208-0027", "");
            return success;
        } catch (Exception e) {
            log.error("强制更新许可失败", e);
            return false;
        }
    }

    /**
     * 停用license，并回传平台
     */
    private void stopLicense(String value) {
        // Expects "timestamp#sn"; a value without '#' throws here before anything is stopped.
        String sn = value.split("#")[1];
        LicenseSnapshotEngine.stopLicense(new HashSet<>(Collections.singletonList(sn)));
        // Reports back to the platform only after the local stop has returned.
        HandshakeUtil.callHandshakeBack(true, sn);
        LicenseUtil.reportOperationData("FB-20251208-0028", "");
    }

    /**
     * Compares calendar dates in the system time zone from TimeServiceHelper rather than instants,
     * so anything due later today already counts. A time of 23:00 today returns true, while 00:30
     * tomorrow returns false.
     */
    private static boolean isDateNotInFuture(long timestamp) {
        ZoneId zoneId = TimeServiceHelper.getSysTimeZone().getTimeZone().toZoneId();
        LocalDate today = LocalDate.now(zoneId);
        LocalDate checkDate = Instant.ofEpochMilli(timestamp).atZone(zoneId).toLocalDate();
        return !checkDate.isAfter(today);
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }
}
