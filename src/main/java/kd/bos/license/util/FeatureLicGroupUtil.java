/*
 * Tracks how many licenses of a license group are taken for the current account, and lets callers
 * take some or give them back. updateGroupCount checks the parameters and hands off to deduct or
 * revertDeduct. Both hold a distributed lock per account and group while they change the license
 * detail row and the deduct record table, then evict the thread-cached group info. Group info is
 * read through getGroupInfo, cached per thread and account; on load it recomputes the assigned
 * count from the deduct records and writes it back when the stored row differs. Each deduct record
 * carries a unique key, returned to the caller, and revertDeduct finds records only by that key.
 */
package kd.bos.license.util;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.license.pojo.FeatureGroupInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

public class FeatureLicGroupUtil {
    private static final Log LOG = LogFactory.getLog(FeatureLicGroupUtil.class);

    /**
     * The result starts as a failure with the parameter-error message. An empty group code, a null
     * or negative count, or a type other than the two handled returns it unchanged, while a count
     * of 0 passes the check. A successful map holds "success" and "uniqueKey"; a failure comes
     * from FeatureGroupInfo.toResult.
     */
    public static Map<String, Object> updateGroupCount(Map<String, Object> paramMap) {
        String groupCode = (String) paramMap.get("groupCode");
        Integer count = (Integer) paramMap.get("count");
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", false);
        result.put("msg", ResManager.loadKDString("参数错误", "FeatureLicGroupUtil_0", "bos-license-business"));
        if (StringUtils.isEmpty(groupCode) || count == null || count < 0) {
            return result;
        }
        String type = (String) paramMap.get("type");
        String uniqueKey = (String) paramMap.get("uniqueKey");
        LOG.info("updateGroupCount groupCode:{},count:{},type:{},uniqueKey:{}", groupCode, count, type, uniqueKey);
        switch (type) {
            case "deduct":
                result = deduct(groupCode, count, uniqueKey);
                break;
            case "revertDeduct":
                result = revertDeduct(groupCode, count, uniqueKey);
                break;
            default:
                // 参数错误
                break;
        }
        return result;
    }

    /**
     * Goes through the same per-thread cache as deduct, so the first call in a thread may also
     * resync the detail row. A group that fails validation, such as an unknown code, reads as 0.
     */
    public static int getGroupAssignedCount(String groupCode) {
        FeatureGroupInfo groupInfo = getGroupInfo(groupCode);
        if (!groupInfo.validate()) {
            return 0;
        }
        return groupInfo.getAssignedCount();
    }

    /**
     * 按租户维度清除分组信息缓存。
     */
    private static void evictGroupInfo(String groupCode) {
        // The key must be built exactly as in getGroupInfo, or the entry is not removed; the
        // account id keeps each tenant's entries apart.
        ThreadCache.remove(String
            .format("%s%s%s", "groupInfoCache_", groupCode, RequestContext.get().getAccountId()));
    }

    private static FeatureGroupInfo getGroupInfo(String groupCode) {
        // The loader runs only when this thread holds no entry for the group code and account, so
        // later reads see the cached counts until evictGroupInfo runs.
        return ThreadCache
            .get(String.format("%s%s%s", "groupInfoCache_", groupCode, RequestContext.get().getAccountId()),
                () -> loadGroupInfo(groupCode));
    }

    private static FeatureGroupInfo loadGroupInfo(String groupCode) {
        // The code is upper-cased before the lookup, so group codes match regardless of case here;
        // the id comes back as a string and is parsed below.
        String groupIdStr =
            LicenseGroupUtil.getAllLicGroupNumberAndId().get(groupCode.toUpperCase());
        if (!StringUtils.isEmpty(groupIdStr)) {
            long groupId = Long.parseLong(groupIdStr);
            // Joins license, detail and group rows for the group id; only the first row read is
            // used if several details match.
            FeatureGroupInfo groupInfo = DB.query(DBRoute.basedata, "select "
                + "l.fid AS id,l.fproductno AS productno,ld.fEntryId AS entryid,ld.fbegindate AS begindate,ld.fenddate AS enddate,ld"
                + ".ftotalcount AS totalcount,ld.fassignedcount AS assignedcount,g.ftype AS type from t_lic_license l "
                + "inner join t_lic_licensedetail ld on l.fid = ld.fid and ld.fgroupid = ? "
                + "inner join t_lic_group g on ld.fgroupid = g.fid", new Object[] {groupId}, set -> {
                if (set.next()) {
                    return new FeatureGroupInfo(set.getString("productno"),
                        groupCode,
                        groupId,
                        set.getInt("totalcount"),
                        set.getInt("assignedcount"),
                        set.getTimestamp("begindate"),
                        set.getTimestamp("enddate"),
                        set.getString("type"),
                        set.getLong("entryid"));
                }
                return null;
            });
            if (groupInfo != null) {
                // Only a group that validates is reconciled against the deduct records; otherwise
                // it is returned as loaded.
                if (groupInfo.validate()) {
                    // Totals every deduct quantity for this product and group whose deduct time
                    // lies between the detail's begin and end dates.
                    Integer assignCount = DB.query(DBRoute.basedata,
                        "select sum(FDEDUCTQUANTITY) as assignCount from T_LIC_DEDUCTRECORD where fproductno = ? and "
                            + "fgroupid = ? and fdeducttime between ? and ?", new Object[] {
                            groupInfo.getProductNo(), groupId, groupInfo.getBeginDate(), groupInfo.getEndDate()}, set -> {
                            if (set.next()) {
                                return set.getInt("assignCount");
                            }
                            return 0;
                        });
                    // When no record is counted but the detail row already shows an assigned
                    // count, one record is seeded with that count at a fixed deduct time. For
                    // example, a stored assigned count of 10 with no records inserts a record of
                    // 10 and keeps assignCount at 10; the seeded record counts in later sums only
                    // if its time falls within the range.
                    if (assignCount == 0 && groupInfo.getAssignedCount() != 0) {
                        assignCount = groupInfo.getAssignedCount();
                        DB.execute(DBRoute.basedata,
                            "INSERT INTO T_LIC_DEDUCTRECORD(FID,FPRODUCTNO,FGROUPID,FDEDUCTTIME,FDEDUCTQUANTITY,FUNIQUEKEY) "
                                + "VALUES(?,?,?,?,?,?)", new Object[] {DB.genLongId("T_LIC_DEDUCTRECORD"), groupInfo.getProductNo(),
                                groupId, new Timestamp(1767196800000L), assignCount, DB.genStringId("T_LIC_DEDUCTRECORD")});
                    }
                    // The detail row is rewritten from the record total when they differ: total
                    // 100, records summing to 30, stored 25 gives assigned 30 and remain 70. A
                    // total of 0 never overwrites, since it reaches here only when the stored
                    // count is also 0.
                    if (assignCount != 0 && !assignCount.equals(groupInfo.getAssignedCount())) {
                        DB.execute(DBRoute.basedata,
                            "UPDATE t_lic_licensedetail SET fassignedcount=?,fremaincount=? where fEntryId = ?",
                            new Object[] {assignCount, groupInfo.getTotalCount() - assignCount, groupInfo.getEntryId()});
                    }
                    // The returned info always carries the record-based count, or the seeded one,
                    // not the stored value read above.
                    groupInfo.setAssignedCount(assignCount);
                }
                return groupInfo;
            }
        }
        // Reached for an unknown code or when no detail row matches; this info carries only the
        // message and does not validate.
        return new FeatureGroupInfo(
            ResManager.loadKDString("分组信息不存在", "FeatureLicGroupUtil_1", "bos-license-business"));
    }

    /**
     * A missing unique key is generated, so every record has one the caller can use to revert.
     * Example: total 100, assigned 30, count 5 gives remain 70, then assigned 35 and remain 65
     * written to the detail row, plus a record of 5 stamped with the server time.
     */
    private static Map<String, Object> deduct(String groupCode, Integer count, String uniqueKey) {
        if (StringUtils.isEmpty(uniqueKey)) {
            uniqueKey = ID.genStringId();
        }
        // The same key is used by revertDeduct, so deducts and reverts on one group and account
        // run one at a time; try-with-resources releases the lock on every return path.
        try (DLock lock = DLock.createReentrant(lockKey(groupCode))) {
            lock.lock();
            // Read while holding the lock so the remaining-count check uses the counts as of now;
            // evicting after each write keeps this thread's cache in step.
            FeatureGroupInfo groupInfo = getGroupInfo(groupCode);
            if (!groupInfo.validate()) {
                return groupInfo.toResult();
            }
            int oldAssignedCount = groupInfo.getAssignedCount();
            int remainCount = groupInfo.getTotalCount() - oldAssignedCount;
            // A count equal to the remainder is allowed and leaves 0; a count of 0 passes and
            // still inserts a zero-quantity record.
            if (count > remainCount) {
                return new FeatureGroupInfo(
                    ResManager.loadKDString("分组剩余数量不足", "FeatureLicGroupUtil_2", "bos-license-business")).toResult();
            }
            int newAssignedCount = oldAssignedCount + count;
            remainCount = remainCount - count;
            DB.execute(DBRoute.basedata,
                "UPDATE t_lic_licensedetail SET fassignedcount=?,fremaincount=? where fEntryId = ?",
                new Object[] {newAssignedCount, remainCount, groupInfo.getEntryId()});
            DB.execute(DBRoute.basedata,
                "INSERT INTO T_LIC_DEDUCTRECORD(FID,FPRODUCTNO,FGROUPID,FDEDUCTTIME,FDEDUCTQUANTITY,FUNIQUEKEY) "
                    + "VALUES(?,?,?,?,?,?)", new Object[] {DB.genLongId("T_LIC_DEDUCTRECORD"), groupInfo.getProductNo(),
                    groupInfo.getGroupId(), new java.sql.Timestamp(TimeServiceHelper.getTimeStamp()), count, uniqueKey});
            Map<String, Object> resultMap = new HashMap(8);
            resultMap.put("success", true);
            resultMap.put("uniqueKey", uniqueKey);
            // 分组数据已更新，清除旧缓存
            evictGroupInfo(groupCode);
            return resultMap;
        } catch (Exception ex) {
            LOG.error("扣减许可出错", ex);
            return new FeatureGroupInfo(
                ResManager.loadKDString("系统异常，扣减失败", "FeatureLicGroupUtil_3", "bos-license-business")).toResult();
        }
    }

    /**
     * Finds the deduct record by unique key together with the detail row whose date range covers
     * the record's time. It either deletes the record or lowers its quantity, then hands the count
     * back to that detail row.
     */
    private static Map<String, Object> revertDeduct(String groupCode, Integer count, String uniqueKey) {
        if (StringUtils.isEmpty(uniqueKey)) {
            return new FeatureGroupInfo(
                ResManager.loadKDString("唯一标识不能为空", "FeatureLicGroupUtil_4", "bos-license-business")).toResult();
        }
        try (DLock lock = DLock.createReentrant(lockKey(groupCode))) {
            lock.lock();
            // Left joins return the record even when no license or covering detail row matches it;
            // the detail values then come back empty.
            Map<String, Object> deductResult = DB.query(DBRoute.basedata,
                "select ldr.fid AS fid,ldr.fdeductquantity AS deductquantity,ld.FEntryId AS entryId, "
                    + "ld.ftotalcount AS totalcount ,ld.fassignedcount AS assignedcount,ld.fremaincount AS remaincount from "
                    + "t_lic_deductrecord ldr left join t_lic_license l on ldr.fproductno = l.fproductno left join t_lic_licensedetail ld on l.fid = ld.fid and ldr.fgroupid = ld.fgroupid and ldr.fdeducttime between ld.fbegindate and "
                    + "ld.fenddate where ldr.funiquekey = ?", new Object[] {uniqueKey}, set -> {
                    if (set.next()) {
                        Map<String, Object> rMap = new HashMap(8);
                        // 扣减记录ID
                        rMap.put("ldrId", set.getLong("fid"));
                        // 许可明细分录ID
                        rMap.put("ldId", set.getLong("entryId"));
                        // 已扣减数量
                        rMap.put("deductCount", set.getInt("deductquantity"));
                        rMap.put("totalCount", set.getInt("totalcount"));
                        rMap.put("assignedCount", set.getInt("assignedcount"));
                        rMap.put("remainCount", set.getInt("remaincount"));
                        return rMap;
                    }
                    return null;
                });
            // No record for the key, so the revert is refused with the unique-key-not-found
            // message.
            if (deductResult == null || deductResult.isEmpty() || deductResult.get("ldrId") == null) {
                return new FeatureGroupInfo(
                    ResManager.loadKDString("唯一标识不存在", "FeatureLicGroupUtil_5", "bos-license-business")).toResult();
            }
            Integer oldDeductCount = (Integer) deductResult.get("deductCount");
            Integer totalCount = (Integer) deductResult.get("totalCount");
            Integer remainCount = (Integer) deductResult.get("remainCount");
            Integer assignedCount = (Integer) deductResult.get("assignedCount");
            Long ldId = (Long) deductResult.get("ldId");
            // Refuses a count above the record's quantity. When detail values are present, it also
            // refuses when assigned is below the count or remain plus count would exceed total.
            // For example, a record of 5 reverted by 3 passes; a second revert of 3 sees 2 left
            // and is refused.
            if (oldDeductCount == null || count > oldDeductCount || (ldId != null
                    && totalCount != null && assignedCount != null && remainCount != null
                    && (assignedCount < count || remainCount + count > totalCount))) {
                return new FeatureGroupInfo(
                    ResManager.loadKDString("反扣减数大于已扣减数", "FeatureLicGroupUtil_6", "bos-license-business")).toResult();
            }
            Long deductId = (Long) deductResult.get("ldrId");
            // Reverting the full quantity deletes the record, so the key is no longer found
            // afterwards; a partial revert subtracts in SQL, for example 5 minus 3 leaves 2.
            if (count.equals(oldDeductCount)) {
                DB.execute(DBRoute.basedata, "DELETE FROM t_lic_deductrecord WHERE fid = ?", new Object[] {deductId});
            } else {
                DB.execute(DBRoute.basedata,
                    "UPDATE t_lic_deductrecord SET fdeductquantity = fdeductquantity - ? WHERE fid = ?",
                    new Object[] {count, deductId});
            }
            // Without a complete detail row only the deduct record changes and the group counts
            // stay as they are.
            if (ldId != null && totalCount != null
                    && assignedCount != null && remainCount != null) {
                DB.execute(DBRoute.basedata,
                    "UPDATE t_lic_licensedetail SET fassignedcount=?,fremaincount=? where fEntryId = ?",
                    new Object[] {assignedCount - count, remainCount + count, deductResult.get("ldId")});
            }
            Map<String, Object> result = new HashMap<>(8);
            result.put("success", true);
            result.put("uniqueKey", uniqueKey);
            // 分组数据已更新，清除旧缓存
            evictGroupInfo(groupCode);
            return result;
        } catch (Exception ex) {
            LOG.error("反扣减许可出错", ex);
            return new FeatureGroupInfo(
                ResManager.loadKDString("系统异常，反扣减失败", "FeatureLicGroupUtil_7", "bos-license-business")).toResult();
        }
    }

    /**
     * Includes the account id so locks for the same group code in different tenants don't block
     * each other.
     */
    private static String lockKey(String groupCode) {
        return "updateGroupCount_" + RequestContext.get().getAccountId() + "_" + groupCode;
    }

    /**
     * Runs one sequence against group PRO_NOTE and prints each result and the assigned count after
     * it: deduct 5, an oversized deduct, revert 3 by the returned key, the same revert again, and
     * a revert with a key that has no record.
     */
    public static void test1() {
        Map<String, Object> paramMap = new HashMap(8);
        // 初始占用数量
        int initAssignedCount = getGroupAssignedCount("PRO_NOTE");
        System.out.println(">>>>>>>>初始占用数量：" + initAssignedCount);
        // 扣减正常数量
        paramMap.put("groupCode", "PRO_NOTE");
        paramMap.put("count", 5);
        paramMap.put("type", "deduct");
        Map<String, Object> deductResult = updateGroupCount(paramMap);
        System.out.println(">>>>>>>>扣减结果：" + deductResult);
        // The first deduct's key is kept in the map so both reverts target that record; the
        // oversized deduct also carries this key.
        paramMap.put("uniqueKey", deductResult.get("uniqueKey"));
        int deductAssignedCount = getGroupAssignedCount("PRO_NOTE");
        System.out.println(">>>>>>>>扣减后占用数量：" + deductAssignedCount);
        // 扣减超量
        paramMap.put("count", 7000000);
        Map<String, Object> overDeductResult = updateGroupCount(paramMap);
        System.out.println(">>>>>>>>超量扣减结果：" + overDeductResult);
        int overDeductAssignedCount = getGroupAssignedCount("PRO_NOTE");
        System.out.println(">>>>>>>>超量扣减后占用数量：" + overDeductAssignedCount);
        // 反扣减正常数量
        paramMap.put("count", 3);
        paramMap.put("type", "revertDeduct");
        Map<String, Object> revertDeductResult = updateGroupCount(paramMap);
        System.out.println(">>>>>>>>反扣减结果：" + revertDeductResult);
        int revertDeductAssignedCount = getGroupAssignedCount("PRO_NOTE");
        System.out.println(">>>>>>>>反扣减后占用数量：" + revertDeductAssignedCount);
        // 再次反扣减
        Map<String, Object> againRevertDeductResult = updateGroupCount(paramMap);
        System.out.println(">>>>>>>>超量反扣减结果：" + againRevertDeductResult);
        int againRevertDeductAssignedCount = getGroupAssignedCount("PRO_NOTE");
        System.out.println(">>>>>>>>再次反扣减后占用数量：" + againRevertDeductAssignedCount);
        // 不存在的反扣减
        paramMap.put("uniqueKey", "xxxxx");
        Map<String, Object> notExistRevertDeductResult = updateGroupCount(paramMap);
        System.out.println(">>>>>>>>不存在的反扣减：" + notExistRevertDeductResult);
    }
}
