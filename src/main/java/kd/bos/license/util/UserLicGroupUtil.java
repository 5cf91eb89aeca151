/*
 * Assigns and revokes license groups for users, and works out how many seats each group has left,
 * optionally limited to a legal-person company. Adding goes from addUserGroupsById to
 * doAddUserGroups, which checks groups, users and company quotas. It then calls
 * insertUserGroupRecords, which reactivates or inserts t_lic_userlicensegroup rows, rejects groups
 * whose bitmap user count would pass the purchased total, writes the bitmap relation and refreshes
 * the count tables. deleteUserGroupByGroupId removes rows under the same distributed lock,
 * recounts and clears the bitmap relation. Remaining capacity comes from group bitmaps or from
 * allocation counts depending on LicenseCache.isCtrlAmountIgnoreTime, and is capped by the company
 * quota when legal assignment is on.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseError.LicenseErrorType;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.User;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * Holds only static helpers and no mutable state. The legal-assignment and quota-mode flags are
 * read from LicenseServiceUtil and LicenseCache on each call, so results follow the configuration
 * in force at call time.
 */
public class UserLicGroupUtil
{
	/**
	 * 日志记录.
	 */
	private static Log LOG = LogFactory.getLog(UserLicGroupUtil.class);
	/**
	 * 检验生成分组异常.
	 * @param groupIds 待检验分组id.
	 * @param specialGroupMap 特性分组.
	 * @param groupNumberMap 分组id编码.
	 * @param groupTotalMap 组id购买许可数量.
	 * @param groupNameMap 所有组id名称.
	 * @param enabledLegal 是否启用法人公司分配.
	 * @param legalPersonId 法人公司id.
	 * @return 异常结果集合.
	 */
	private static List<LicenseError> buildGroupErrors(Collection<Long> groupIds , Map<Long, String> specialGroupMap,
													   Map<Long, String> groupNumberMap, Map<Long, Integer> groupTotalMap,
													   Map<Long, String> groupNameMap, boolean enabledLegal, Long legalPersonId){
		// Returns no errors when any of the four maps is empty. An empty remaining-count map from
		// getGroupReCount therefore turns off every group check in this method, and the groups go
		// on to the later stages unchecked.
		if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(specialGroupMap)
				|| CollectionUtils.isEmpty(groupNumberMap) || CollectionUtils.isEmpty(groupTotalMap))
			return Collections.emptyList();
		List<LicenseError> errors = new ArrayList<>(groupIds.size());
		//查询法人公司下可分配总数
		Map<Long,Integer> legalAssignMap = new HashMap<>(1);
		// Company quotas are loaded once for all ids. A group missing from that map later produces
		// a LEGALPERSON error, whatever its quota value would have been.
		if(enabledLegal){
			legalAssignMap = queryLegalAssignNumbers(legalPersonId, groupIds);
		}
		for (Long id : groupIds) {
			// Characteristic groups are rejected first and skip the other checks, so they never
			// also get a "not found" or company error.
			if(specialGroupMap.containsKey(id)){
				String groupName = specialGroupMap.get(id);
				errors.add(new LicenseError(LicenseErrorType.GROUP, id, groupName, groupNumberMap.get(id),
						ResManager.loadKDString("%s为特性分组，无需分配。","UserLicGroupUtil_10", "bos-license-business", groupName)));
				continue;
			}
			// An id with no group number is an error unless legal assignment is on and the id
			// still has a name; in that case it falls through to the company check. Example: with
			// legal assignment off, an id missing from groupNumberMap is always reported as a
			// nonexistent group, even if a name exists.
			if (!groupNumberMap.containsKey(id)) {
				String groupName = groupNameMap.get(id);
				if(StringUtils.isBlank(groupName) || !enabledLegal){
					errors.add(new LicenseError(LicenseErrorType.GROUP, id, groupName, groupNumberMap.get(id),
							ResManager.loadKDString("%s许可分组不存在。","UserLicGroupUtil_11", "bos-license-business", null == groupName ? "" : groupName)));
					continue;
				}
			}
			// Only the presence of a t_lic_legalassign row decides this error. A group configured
			// with quota 0 passes here and is stopped later by the user-count check in
			// doAddUserGroups.
			if(enabledLegal && !legalAssignMap.containsKey(id)){
				errors.add(new LicenseError(LicenseErrorType.LEGALPERSON, legalPersonId, null, null,
						ResManager.loadKDString("该法人公司不存在或未配置%s。","UserLicGroupUtil_12", "bos-license-business", groupNameMap.get(id))));
			}
		}
		return errors;
	}
	/**
	 * 查询该法人公司下分配给分组的可分配总数.
	 * @param legalPersonId 法人公司id.
	 * @param ids 待添加组id.
	 * @return 组id与法人公司下可分配总数集合.
	 */
	private static Map<Long,Integer> queryLegalAssignNumbers(Long legalPersonId, Collection<Long> ids){
		// A null company or an empty id list yields an empty map. In buildGroupErrors this makes
		// every group look unconfigured for the company.
		if (null == legalPersonId || CollectionUtils.isEmpty(ids)) {
			return Collections.emptyMap();
		}
		Map<Long,Integer> data = new HashMap<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fgroupid,fassignednum,fusednum from t_lic_legalassign where forgid = ");
		sqlBuilder.append(String.valueOf(legalPersonId));
		sqlBuilder.append(" and ");
		sqlBuilder.appendIn("fgroupid", ids.toArray());
		// Maps each group id to its assigned quota from fassignednum. If several rows share a
		// group id, the last one read wins.
		DB.query(DBRoute.base, sqlBuilder, rs -> {
			while (rs.next()){
				data.put(rs.getLong("fgroupid"), rs.getInt("fassignednum"));
			}
			return null;
		});
		return data;
	}
	/**
	 * 验证用户信息.
	 * @param userIds 用户id集合.
	 * @return 错误信息列表.
	 */
	private static List<LicenseError> checkUsers(Collection<Long> userIds) {
		if (CollectionUtils.isEmpty(userIds)) {
			return Collections.emptyList();
		}
		List<LicenseError> data = new ArrayList<>(userIds.size());
		Map<String, String> uniqueProd = LicenseUtil.getUniqueCharacteristic();
		List<User> userList = UserUtil.getUserListBySet(new HashSet<>(userIds));
		Set<Long> userIdSet = new HashSet<>(userIds.size());
		if (!CollectionUtils.isEmpty(userList)) {
			// Each returned user gets at most one error, checked in this order: person disabled,
			// then user forbidden, then a blank value in the unique characteristic field named by
			// the "fieldNum" entry.
			for (User user : userList) {
				userIdSet.add(user.getUserId());
				if (!user.isEnable()) {
					data.add(new LicenseError(LicenseErrorType.USER, user.getUserId(), user.getName(), user.getNumber(),
							ResManager.loadKDString("人员状态为“禁用”","UserLicGroupUtil_1", "bos-license-business")));
				} else if (user.isForbidden()) {//用户 是否禁用
					data.add(new LicenseError(LicenseErrorType.USER, user.getUserId(), user.getName(), user.getNumber(),
							ResManager.loadKDString("用户状态为“禁用”","UserLicGroupUtil_0","bos-license-business")));
				} else {
					String uniqueFieldNum = uniqueProd.get("fieldNum");
					String message = user.getFieldNumData(uniqueFieldNum);
					if (StringUtils.isBlank(message)) {
						data.add(new LicenseError(LicenseErrorType.USER, user.getUserId(), user.getName(),
								user.getNumber(), ResManager.loadKDString("%s不能为空。","UserLicGroupUtil_2", "bos-license-business",
										getFieldLabel(uniqueFieldNum))));
					}
				}
			}
		}
		// Any requested id the lookup did not return is reported as a nonexistent user. This is
		// the only error such ids can get.
		for (Long id : userIds) {
			if (!userIdSet.contains(id)) {
				data.add(new LicenseError(LicenseErrorType.USER, id, null, null,
						ResManager.loadKDString("此用户不存在","UserLicGroupUtil_3", "bos-license-business")));
			}
		}
		return data;
	}

	/**
	 * 获取字段标签值.
	 * @param fieldNum 字段名.
	 * @return 标签.
	 */
	private static String getFieldLabel(String fieldNum) {
		// Falls back to the phone label when the field name is blank or is neither "email" nor
		// "username".
		String fieldTag = ResManager.loadKDString("手机号","UserLicGroupUtil_4","bos-license-business");
		if (StringUtils.isBlank(fieldNum)) {
			return fieldTag;
		}
		switch (fieldNum) {
			case "email":
				fieldTag = ResManager.loadKDString("邮箱号","UserLicGroupUtil_5","bos-license-business");
				break;
			case "username":
				fieldTag = ResManager.loadKDString("用户名","UserLicGroupUtil_6","bos-license-business");
				break;
			default:
				break;
		}
		return fieldTag;
	}

	/**
	 * 分组剩余量 前台调用.
	 * @param groupIds 组id集合.
	 * @param legalPersonId 法人公司id.
	 * @return 组id与库存数量关系
	 */
	public static Map<Long, Integer> getGroupReCount(Set<Long> groupIds, Long legalPersonId){
		// Empty input, or a missing company while legal assignment is on, gives an empty map
		// before any query is run.
		if(CollectionUtils.isEmpty(groupIds))
			return Collections.emptyMap();
		boolean enabledLegal = LicenseServiceUtil.isEnableLegalPersonAssign();
		if(null == legalPersonId && enabledLegal)
			return Collections.emptyMap();
		//check shopping list
		Map<Long, Integer> groupTotalMap = LicenseCache.getGroupTotal();//组id与总数
		Map<Long, Integer> groupReCountMap = new HashMap<>(groupIds.size());
		// Quota mode chooses the source of usage: bitmap cardinality per group, or the stored
		// allocation counts.
		if (LicenseCache.isCtrlAmountIgnoreTime()) {
			groupReCountMap.putAll(calcRemainCountByRel(new ArrayList<>(groupIds), groupTotalMap));
		} else {
			groupReCountMap.putAll(highAvailabilityModeGetGroupReCount(new ArrayList<>(groupIds), groupTotalMap));
		}
		//法人公司库存数
		if(enabledLegal) {
			// With legal assignment on, the company map is returned, each value lowered to the
			// overall remaining count when that is smaller. For example, overall 5 with company 3
			// gives 3, and overall 2 with company 3 gives 2. Groups not configured for the company
			// are left out even if they have overall stock.
			Map<Long, Integer> legalPersonMap = legalPersonGetGroupReCount(groupTotalMap, legalPersonId, groupIds.toArray());//总库里面去除后剩余
			for (Map.Entry<Long, Integer> entry : groupReCountMap.entrySet()) {
				Integer v = entry.getValue();
				if(v != null){
					legalPersonMap.computeIfPresent(entry.getKey(), (k, vv)-> v.compareTo(vv) < 0 ? v : vv);
				}
			}
			return legalPersonMap;
		}
		return groupReCountMap;
	}

	/**
	 * 计算法人公司分配剩余量.
	 * @param groupTotal 组id与总量.
	 * @param legalPersonId 法人公司id.
	 * @param groupIds 组id.
	 * @return 组id与剩余量
	 */
	public static Map<Long, Integer> legalPersonGetGroupReCount(Map<Long, Integer> groupTotal, Long legalPersonId, Object[] groupIds) {
		// Every requested group is seeded with 0 used. This way the subtraction below never
		// unboxes null for a group that has no assignment rows for this company.
		if (null == legalPersonId  || null == groupIds || groupIds.length == 0)
			return Collections.emptyMap();
		Map<Long, Integer> usedCounts = new HashMap<>(16);
		for (Object groupId : groupIds) {
			usedCounts.put((Long) groupId, 0);
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup where ");
		sqlBuilder.appendIn(" fgroupid", groupIds).append(" and ");
		// Sync statuses "1" and "2" both count against the company quota here, whereas
		// updateLicenseDetailCount and legalPersonCalculateUsedCount count only "1".
		sqlBuilder.appendIn(" fsyncstatus", new String[]{"1", "2"});
		sqlBuilder.append(" and forgid = ").append(String.valueOf(legalPersonId)).append(" group by fgroupid");
		DB.query(DBRoute.base, sqlBuilder, rs -> {
			while (rs.next()) {
				usedCounts.put(rs.getLong(1), rs.getInt(2));
			}
			return null;
		});
		//法人公司可分配总数
		Map<Long, Integer> legalAssignMap = new HashMap<>(16);
		SqlBuilder sqlBuilder21 = new SqlBuilder();
		sqlBuilder21.append("select fgroupid,fassignednum,fusednum from t_lic_legalassign where forgid = ");
		sqlBuilder21.append(String.valueOf(legalPersonId));
		sqlBuilder21.append(" and ");
		sqlBuilder21.appendIn("fgroupid", groupIds);
		DB.query(DBRoute.base, sqlBuilder21, rs -> {
			while (rs.next()){
				Long groupId = rs.getLong("fgroupid");
				//法人公司已使用数
				int userCount = rs.getInt("fassignednum") - usedCounts.get(groupId);
				// Remaining is the assigned quota minus the rows used, floored at 0. For example,
				// assigned 20 with 25 used gives 0, and assigned 20 with 8 used gives 12. Groups
				// with no t_lic_legalassign row for this company never enter the result.
				legalAssignMap.put(groupId, userCount >= 0 ? userCount : 0);
			}
			return null;
		});
		return legalAssignMap;
	}

	/**
	 * 根据当前账套中分组与用户的位图关系计算剩余量.
	 * @param groupIds 分组id集合.
	 * @param groupTotalMap 组id与购买数量.
	 * @return 组id与剩余量
	 */
	private static Map<Long, Integer> calcRemainCountByRel(List<Long> groupIds,
			Map<Long, Integer> groupTotalMap) {
		if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupTotalMap)) {
			return Collections.emptyMap();
		}
		Map<Long, RoaringBitmap> groupBitMap = LicenseUserRelEngine.getLicRelBitFromCurrAccount(groupIds);//获取当前账套中所有分组信息
		// If no bitmap exists for any requested group, every group is reported with 0 remaining
		// rather than its purchased total.
		if(CollectionUtils.isEmpty(groupBitMap)){
			return groupIds.stream().collect(Collectors.toMap(id -> id, id -> 0, (k1, k2) -> k1));
		}
		Map<Long, Integer> remain = new HashMap<>(groupIds.size());
		for (Map.Entry<Long, RoaringBitmap> entry : groupBitMap.entrySet()) {
			Long key = entry.getKey();
			Integer total = groupTotalMap.get(key);
			if (null == total) {
				continue;
			}
			// Remaining is the total minus the number of users set in the group's bitmap, floored
			// at 0. Total 10 with 12 bits gives 0, and total 10 with 7 bits gives 3. Groups that
			// have bitmaps but no purchased total are skipped.
			remain.put(key, Math.max(total - entry.getValue().getCardinality(), 0));
		}
		return remain;
	}

	/**
	 * 获取分组剩余量.
	 * @param groupIds 分组id集合.
	 * @param groupTotal 组id与总量.
	 * @return 组id与剩余量.
	 */
	public static Map<Long, Integer> highAvailabilityModeGetGroupReCount(List<Long> groupIds,
			Map<Long, Integer> groupTotal) {
		if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupTotal)) {
			return Collections.emptyMap();
		}
		Map<Long, Integer> map = new HashMap<>(16);
		//查询当前账套库存使用量.
		Map<Long, Integer> useAmount = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
		boolean isUseStockEmpty = CollectionUtils.isEmpty(useAmount);
		// Groups with no purchased total, or with a total of 0 or less, are left out of the result
		// entirely.
		for (Long groupId : groupIds) {
			Integer amount = groupTotal.get(groupId);
			if (null == amount) {
				continue;
			}
			Integer usedAmount = null;
			if (!isUseStockEmpty) {
				usedAmount = useAmount.get(groupId);
			}
			if (amount > 0) {
				// A missing usage entry counts as 0, so total 10 with no usage gives 10 and with
				// usage 4 gives 6. Unlike calcRemainCountByRel, no floor at zero is applied.
				map.put(groupId, amount - (null == usedAmount ? 0 : usedAmount));
			}
		}
		return map;
	}

	/**
	 * Casts each array element to Long, so any other element type throws ClassCastException. A
	 * null array or empty totals gives an empty map.
	 */
	public static Map<Long, Integer> publicGetGroupReCount(Map<Long, Integer> groupTotal, Object[] groupIds){
		if (null == groupIds || CollectionUtils.isEmpty(groupTotal)) {
			return Collections.emptyMap();
		}
		return highAvailabilityModeGetGroupReCount(Arrays.stream(groupIds).map(obj -> (Long) obj).collect(Collectors.toList()), groupTotal);
	}

	/**
	 * Same delegation as publicGetGroupReCount, but null totals or an empty array also return an
	 * empty map before any conversion.
	 */
	public static Map<Long, Integer> privateGetGroupReCount(Map<Long, Integer> groupTotal, Object[] groupIds) {
		if (null == groupTotal || groupTotal.size() == 0 || null == groupIds || groupIds.length == 0)
			return Collections.emptyMap();
		return highAvailabilityModeGetGroupReCount(Arrays.stream(groupIds).map(obj -> (Long) obj).collect(Collectors.toList()), groupTotal);
	}

	/**
	 * 为给定用户增加给定许可组
	 *
	 * @param userIds
	 *            用户id
	 * @param groupIds
	 *            许可组id
	 * @param legalPersonID
	 *            法人公司
	 * @return 失败列表.
	 */
	public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
		// Defaults the license source to 4 and turns assignment logging on.
		return addUserGroupsById(userIds, groupIds, legalPersonID, 4, true);
	}

	/**
	 * Reports only the first failing condition, checked in the order users, groups, company. The
	 * company is required only when legal assignment is enabled.
	 */
	private static List<LicenseError> checkAddParams(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId, boolean enabledLegalAssign){
		List<LicenseError> data = new ArrayList<>(1);
		if(CollectionUtils.isEmpty(userIds)){
			data.add(new LicenseError(LicenseErrorType.USER, null, null, null, ResManager.loadKDString("用户不能为空。","UserLicGroupUtil_7","bos-license-business")));
		} else  if(CollectionUtils.isEmpty(groupIds)){
			data.add(new LicenseError(LicenseErrorType.GROUP, null, null, null, ResManager.loadKDString("许可分组不能为空。","UserLicGroupUtil_8","bos-license-business")));
		} else if(enabledLegalAssign && StringUtils.isBlank(legalPersonId)){
			data.add(new LicenseError(LicenseErrorType.LEGALPERSON, null, null, null, ResManager.loadKDString("法人公司不能为空。","UserLicGroupUtil_9","bos-license-business")));
		}
		return data;
	}

	/**
	 * 已有时间， 直接给某用户加许可分组
	 * @param userIds 用户id集合.
	 * @param groupIds 分组id集合.
	 * @param legalPersonID 法人公司id.
	 * @param licenseFrom 许可来源.
	 * @param isRecordLog 是否记录分配日志.
	 * @return 失败列表.
	 */
	public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID, int licenseFrom, boolean isRecordLog) {
		// Empty users or groups return no errors and change nothing.
		if (CollectionUtils.isEmpty(userIds) || CollectionUtils.isEmpty(groupIds)) {
			return Collections.emptyList();
		}
		int userTotal = userIds.size();
		// More than one million users are refused outright, and no data is read or written.
		if(userTotal > 1000000){//100万
			List<LicenseError> data = new ArrayList<>(1);
			data.add(new LicenseError(LicenseErrorType.USER, null, null, null, ResManager.loadKDString("用户数量 > %1$s，请分批处理。","UserLicGroupUtil_22", "bos-license-business")));
			return data;
		}
		// Above 10000 users, the set is split by BigCollHandleUtil.splitIntoBatches with size
		// 10000, and each batch runs the full add path in its own new transaction. The same
		// groupIds set is shared across batches, so a group removed while one batch runs is also
		// absent for the later batches.
		if(userTotal > 10000){
			List<LicenseError> data = new ArrayList<>(userIds.size());
			List<Set<Long>> lists = (List<Set<Long>>) (List) BigCollHandleUtil.splitIntoBatches(userIds, 10000);
			for (Set<Long> list : lists) {
				data.addAll(doAddUserGroups(list, groupIds, legalPersonID, licenseFrom, isRecordLog));
			}
			return data;
		}
		return doAddUserGroups(userIds, groupIds, legalPersonID, licenseFrom, isRecordLog);
	}

	/**
	 * Mutates the caller's sets: invalid groups are removed from groupIds and invalid users from
	 * userIds as soon as they are found.
	 */
	private static List<LicenseError> doAddUserGroups(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId, int agentLicense, boolean enabledRecord){
		boolean enabledLegalAssign = LicenseServiceUtil.isEnableLegalPersonAssign();//是否启用 法人公司分配;
		//check
		List<LicenseError> invalidParams = checkAddParams(userIds, groupIds, legalPersonId, enabledLegalAssign);
		if(!CollectionUtils.isEmpty(invalidParams))
			return invalidParams;
		List<LicenseError> errors = new ArrayList<>(16);
		LicenseCache.isCtrlAmountIgnoreTime();
		//查询组id与组编码关系.
		Map<Long, String> allGroupMap = LicenseGroupUtil.getAllGroupIdAndNumber();
		//查询组id与特性组名称关系.
		Map<Long, String> specialGroupMap = LicenseGroupUtil.getAllGroupIdAndName("2");
		Map<Long, String> groupNameMap = LicenseGroupUtil.getAllGroupIdAndName(null);//查询组id与组名称关系.
		Long currUserId = RequestContext.get().getCurrUserId();//当前用户id
		AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
		List<LicenseAssignLog> allLogs = new ArrayList<>(16);
		//check shopping list
		Map<Long, Integer> groupTotalMap = getGroupReCount(groupIds, legalPersonId);//组id与总数.
		// The remaining counts matter to buildGroupErrors only as an emptiness check. Per-group
		// capacity is enforced later, against the company quota and the bitmap totals.
		List<LicenseError> groupErrors = buildGroupErrors(groupIds, specialGroupMap, allGroupMap, groupTotalMap, groupNameMap, enabledLegalAssign, legalPersonId);//验证所有组id.
		// Each group error becomes a failed log entry for every requested user, and then the group
		// is dropped from further processing.
		for (LicenseError error : groupErrors) {
			errors.add(error);
			//需要记录日志.
			for (Long id : userIds) {
				allLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), currUserId, id, error.getErrorReason(), agentLicense, 0, error.getId(), false));
			}
			groupIds.remove(error.getId());
		}
		// When no group survives, the failure logs gathered so far are still written, if logging
		// is on, before returning.
		if (CollectionUtils.isEmpty(groupIds)) {
			if(enabledRecord && !CollectionUtils.isEmpty(allLogs)){
				ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
				licenseService.addAssignLogs(allLogs);
			}
			return errors;
		}
		List<LicenseError> userErrors = checkUsers(userIds);
		if(!userErrors.isEmpty()){
			errors.addAll(userErrors);
			// Each user error becomes one failed log entry per surviving group, and then the user
			// is removed from the set.
			for (LicenseError error : userErrors) {
				//需要记录日志.
				for (Long id : groupIds) {
					allLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), currUserId, error.getId(), error.getErrorReason(), agentLicense, 0, id, false));
				}
				userIds.remove(error.getId());
			}
		}
		// When no user survives, the logs are flushed just as in the empty-group case above.
		if (userIds.isEmpty()) {
			if(enabledRecord && !CollectionUtils.isEmpty(allLogs)){
				ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
				licenseService.addAssignLogs(allLogs);
			}
			return errors;
		}
		//法人公司库存数
		if(enabledLegalAssign) {
			// A fresh per-company remaining count is read from the database here, after the
			// invalid groups and users have been removed.
			Map<Long, Integer> legalPersonMap = legalPersonGetGroupReCount(LicenseCache.getGroupTotal(), legalPersonId, groupIds.toArray());//总库里面去除后剩余
			Set<Long> overNumberGroupIds = new HashSet<>(16);
			for (Long groupId : groupIds) {
				Integer assignedNum = legalPersonMap.get(groupId);
				if(assignedNum != null){ //大于法人公司可分配总数
					// The whole group is rejected when this batch has more users than the company
					// has left. For example, 5 users with 3 remaining rejects the group for all 5
					// users, with no partial assignment. A group absent from the map is not
					// checked here.
					if(userIds.size() > assignedNum){
						String groupName = groupNameMap.get(groupId);
						LicenseError error = new LicenseError(LicenseErrorType.GROUP, groupId, groupName, allGroupMap.get(groupId),
								ResManager.loadKDString("已经超过%s的最大许可数量。","UserLicGroupUtil_17", "bos-license-business", groupName));
						errors.add(error);
						overNumberGroupIds.add(groupId);
						//需要记录日志.
						for (Long id : userIds) {
							allLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), currUserId, id, error.getErrorReason(),
									agentLicense, 0, groupId, false));
						}
					}
				}
			}
			if(!overNumberGroupIds.isEmpty())
				groupIds.removeAll(overNumberGroupIds);
		}
		//add group
		errors.addAll(insertUserGroupRecords(userIds, groupIds, legalPersonId, agentLicense, enabledRecord,
				allLogs, groupNameMap, allGroupMap));
		// insertUserGroupRecords has already added its own failure logs to allLogs, so the
		// combined list is written once here.
		if(enabledRecord && !CollectionUtils.isEmpty(allLogs)){
			ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
			licenseService.addAssignLogs(allLogs);
		}
		return errors;
	}

	/**
	 * 已有时间， 直接给某用户加许可分组.
	 *
	 * @param userIds 用户id集合.
	 * @param groupIds 分组id集合.
	 * @return 失败列表.
	 */
	private static List<LicenseError> insertUserGroupRecords(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId, int from,
															 boolean isRecord, List<LicenseAssignLog> allLogs, Map<Long, String> groupNameMap,
															 Map<Long, String> groupCodeMap) {
		// Returns no errors and writes nothing if any input is empty, if legal assignment is on
		// without a company, or if no group names are known.
		if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(userIds) || null == allLogs
				|| (LicenseServiceUtil.isEnableLegalPersonAssign() && null == legalPersonId ) || CollectionUtils.isEmpty(groupNameMap)) {
			return Collections.emptyList();
		}
		List<LicenseError> errors = new ArrayList<>(16);
		Map<Long, List<Long>> userMap = new HashMap<>(userIds.size());//库中未找到相应记录.
		final Map<Long, Set<Long>> allGroupMap = new HashMap<>();//新建集合数据.
		// allGroupMap is keyed by user id and allUserMap by group id, both holding every requested
		// pair. Pairs found in the table are removed below, so whatever is left in allUserMap is
		// exactly the set of rows to insert.
		final Map<Long, Set<Long>> allUserMap = new HashMap<>();//新建用户数据.
		for (Long groupId : groupIds) {
			for (Long userId : userIds) {
				allGroupMap.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
				allUserMap.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
			}
		}
		// The update maps track rows that exist but need reactivation. updateLog gathers the logs
		// per group so that a group rejected for capacity can have all of its logs turned into
		// failures at once.
		Map<Long, Set<Long>> updateGroupMap = new HashMap<>();//用于更新记录的数据
		Map<Long, Set<Long>> updateUserMap = new HashMap<>();//用于更新记录的数据
		Map<Long, List<LicenseAssignLog>> updateLog = new HashMap<>(groupIds.size());//更新操作生成的日志
		Long currUserId = RequestContext.get().getCurrUserId();//当前用户id
		boolean isQuota = LicenseCache.isCtrlAmountIgnoreTime();
		// A new transaction plus the "UserLicenseGroups" reentrant lock serializes this with
		// deleteUserGroupByGroupId, which takes the same lock name. The capacity check below
		// therefore works on rows no concurrent add or delete is changing.
		try (TXHandle tx = TX.requiresNew(); DLock xiala = DLock.createReentrant("UserLicenseGroups")) {
			xiala.lock();
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(
					"select fid id,fuserid userId,fgroupid groupId,forgid orgId,fsyncstatus syncStatus,fstatus status,fassigntime assignTime,flicenseSource licenseSource from t_lic_userlicensegroup where ");
			// Loads every license row of the requested users, across all groups and companies, in
			// a single query.
			sqlBuilder.appendIn("fuserid", userIds.toArray());
			//update old data.
			try (DataSet dataSet = DB.queryDataSet("selectAllUserInLicense", DBRoute.base, sqlBuilder)) {
				int changed = 0;
				Map<Long, List<Object[]>> updateDatas = new HashMap<>(16);
				Map<Long, List<DynamicObject>> insertDatas = new HashMap<>(16);
				Set<Long> allUserIds = new HashSet<>(16);
				Map<Long, Set<Long>> existData = new HashMap<>(16);
				Set<Long> existUsers = new HashSet<>(16);
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("lic_userlicensegroup");
				if (null != dataSet) {
					while (dataSet.hasNext()) {
						Row next = dataSet.next();
						if (null != next) {
							Long groupId = next.getLong("groupId");
							Long userId = next.getLong("userId");
							//移除新增时的userid
							Set<Long> nullUsers = allUserMap.get(groupId);
							// A row whose group or user is not in this request, or a pair already
							// handled, is skipped because its removal from allUserMap fails.
							if(CollectionUtils.isEmpty(nullUsers) || !nullUsers.remove(userId))
								continue;
							Set<Long> nullGroupIds = allGroupMap.get(userId);
							if(!CollectionUtils.isEmpty(nullGroupIds)){
								nullGroupIds.remove(groupId);
								if(CollectionUtils.isEmpty(nullGroupIds)){
									allGroupMap.remove(userId);
								}
							}//剩余处理类型二.
							// A row whose sync status is not "1" is revived by an update. The
							// parameter order must match the UPDATE statement below: sync status,
							// status, source, assign time, row id.
							if (!"1".equals(next.getString("syncStatus"))) {
								updateDatas.computeIfAbsent(groupId, k -> new ArrayList<>())
										.add(new Object[] { "1", "1", from,
												TimeServiceHelper.now(), next.getLong("id") });
								allUserIds.add(userId);
								updateUserMap.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
								updateGroupMap.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
								//记录需要更新脏数据的日志
								LicenseAssignLog log = new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId,
										"", from, 0, groupId, true);
								updateLog.computeIfAbsent(groupId, k -> new LinkedList<>()).add(log);
							}else {//剩余处理类型三
								// A row already at sync status "1" is left unchanged, counted as
								// existing and logged as a failure.
								existData.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
								existUsers.add(userId);
								//记录需要生成的日志.
								LicenseAssignLog log = new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId,
										ResManager.loadKDString("该用户已经存在", "UserLicGroupUtil_16", "bos-license-business"),
										from, 0, groupId, false);
								updateLog.computeIfAbsent(groupId, k -> new LinkedList<>()).add(log);
							}
						}
					}
				}
				if (!CollectionUtils.isEmpty(existUsers)) {
					//查询所有用户.
					Map<Long, String[]> userNameMap = getUserNameAndNumber(existUsers);
					//剩余处理类型三
					for (Map.Entry<Long, Set<Long>> e : existData.entrySet()) {
						Long groupId = e.getKey();
						for (Long userId : e.getValue()) {
							String[] arr = userNameMap.get(userId);
							// The "already exists" error is produced only for users whose name and
							// number both come back from the user tables. Other such users get
							// only the log entry.
							if(null != arr && arr.length == 2) {
								LicenseError error = new LicenseError(LicenseErrorType.USER, userId, arr[0], arr[1],
										ResManager.loadKDString("%s中已经存在该用户。", "UserLicGroupUtil_15", "bos-license-business",
												groupNameMap.get(groupId)));
								errors.add(error);
							}
						}
					}
				}

				//insert new data.
				long systemOrgId = OrgUnitServiceHelper.getRootOrgId();
				for (Map.Entry<Long, Set<Long>> e : allUserMap.entrySet()) {
					Long groupId = e.getKey();
					for (Long userId : e.getValue()) {
						DynamicObject exec = new DynamicObject(mainEntityType);
						exec.set("group", groupId);
						exec.set("user", userId);
						// The org column takes the company when it is non-null and non-zero, and
						// otherwise the root org.
						if (null != legalPersonId && 0L != legalPersonId) {
							exec.set("org", legalPersonId);
						} else {
							exec.set("org", systemOrgId);
						}
						exec.set("syncstatus", "1");
						exec.set("status", "1");
						exec.set("licensesource", from);
						exec.set("assigntime", TimeServiceHelper.now());

						// userMap records the new pairs per group so their users can be turned
						// into bitmap indexes below.
						userMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userId);
						insertDatas.computeIfAbsent(groupId, k -> new ArrayList<>()).add(exec);
						allUserIds.add(userId);
						//记录需要生成的日志.
						LicenseAssignLog log = new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId, "",
								from, 0, groupId, true);
						updateLog.computeIfAbsent(groupId, k -> new LinkedList<>()).add(log);
					}
				}

				//防止过量添加
				Map<Long, List<Integer>> tempMap = LicenseUserRelEngine.getLicAllocateUserByGroupIds(new ArrayList<>(groupIds));
				// Bitmap indexes are looked up for every user being inserted or revived.
				Map<Long, Integer> index = LicenseUserRelEngine.getUserBitMapIndex(allUserIds);
				Map<Long, List<Integer>> tempMap2 = new HashMap<>(userMap.size());
				//库存情况
				for (Map.Entry<Long, List<Long>> entry : userMap.entrySet()) {
					Long groupId = entry.getKey();
					for (Long userId : entry.getValue()) {
						tempMap2.computeIfAbsent(groupId, k -> new ArrayList<>()).add(index.get(userId));
					}
				}
				for (Map.Entry<Long, Set<Long>> e : updateGroupMap.entrySet()) {
					Long groupId = e.getKey();
					for (Long userId : e.getValue()) {
						tempMap2.computeIfAbsent(groupId, k -> new ArrayList<>()).add(index.get(userId));
					}
				}

				// Capacity check: for each affected group, the existing bitmap indexes are unioned
				// with the new and revived ones in a set, so a user already counted is not counted
				// twice.
				for (Iterator<Entry<Long, List<Integer>>> iterator = tempMap2.entrySet().iterator(); iterator
						.hasNext();) {
					Entry<Long, List<Integer>> next = iterator.next();
					Set<Integer> bit = new HashSet<>(16);
					Long groupId = next.getKey();
					bit.addAll(next.getValue());
					if(null != tempMap.get(groupId)) {
						bit.addAll(tempMap.get(groupId));
					}
					// If the union exceeds the purchased total, the group's inserts, updates and
					// logs are all dropped, and each log is turned into a failure. For example,
					// total 10 with 8 existing indexes and 3 distinct new ones gives 11 and
					// rejects the group, while 2 new ones gives 10 and passes. A total of 0 uses
					// the "not purchased" message instead.
					int total = LicenseServiceHelper.getTotalNumber(groupId);
					if (total < bit.size()) {
						iterator.remove();
						updateDatas.remove(groupId);
						insertDatas.remove(groupId);
						List<LicenseAssignLog> logs = updateLog.remove(groupId);
						String groupName = groupNameMap.get(groupId);
						errors.add(new LicenseError(LicenseErrorType.GROUP, groupId, groupName,
								groupCodeMap.get(groupId),
								total == 0 ? String.format(
										ResManager.loadKDString("未购买%1$s。", "UserLicGroupUtil_21", "bos-license-business"),
										groupName)
										: ResManager.loadKDString("已经超过%s的最大许可数量。","UserLicGroupUtil_17", "bos-license-business", groupName)));
						if (logs != null && !logs.isEmpty()) {
							for (LicenseAssignLog log : logs) {
								log.setStatus(false);
								log.setOpDescription(total == 0 ? String.format(
										ResManager.loadKDString("未购买%1$s。", "UserLicGroupUtil_21", "bos-license-business"),
										groupName)
										: ResManager.loadKDString("已经超过%s的最大许可数量。","UserLicGroupUtil_17", "bos-license-business", groupName));
							}
							allLogs.addAll(logs);
						}
					}
				}
				//写入分组与用户索引关系
				LicenseUserRelEngine.addLicUserGroup(tempMap2);
				// By this point only the groups that passed have had their indexes written to the
				// bitmap relation. Revived rows are now updated in one batch, and changed records
				// that data was written.
				if (!CollectionUtils.isEmpty(updateDatas)) {
					changed = 1;
					List<Object[]> list = new ArrayList<>(16);
					for (Collection<Object[]> value : updateDatas.values()) {
						list.addAll(value);
					}
					DB.executeBatch(DBRoute.base,
							"update t_lic_userlicensegroup set fsyncstatus = ?,fstatus = ?,flicensesource = ?,fassigntime = ? where fid = ?",
							list);
				}
				if (!CollectionUtils.isEmpty(insertDatas)) {
					changed = 1;
					List<DynamicObject> list = new ArrayList<>(16);
					for (Collection<DynamicObject> oList : insertDatas.values()) {
						list.addAll(oList);
					}
					// Inserts are saved in slices of getOrmMaxObjectsCount objects. For example,
					// 2500 objects with a limit of 1000 are saved as 0–1000, 1000–2000 and
					// 2000–2500.
					int ormMaxObjectsCount = LicenseUtil.getOrmMaxObjectsCount();
					for (int i = 0; i < list.size(); i += ormMaxObjectsCount) {
						//保存
						SaveServiceHelper.save(mainEntityType, list.subList(i, Math.min(list.size(), i + ormMaxObjectsCount)).toArray(new Object[0]));
					}
				}
				// Success and "already exists" logs are added only when recording is on. Failure
				// logs from rejected groups were already added above, whether recording is on or
				// not.
				if (!CollectionUtils.isEmpty(updateLog) && isRecord) {
					for (Entry<Long, List<LicenseAssignLog>> entry : updateLog.entrySet()) {
						allLogs.addAll(entry.getValue());
					}
				}
				//计算已经使用量
				if (LicenseServiceUtil.isEnableLegalPersonAssign())
					legalPersonCalculateUsedCount(groupIds.toArray(), legalPersonId);
				//更新购买剩余量
				if (isQuota && changed != 0) {
					// Company usage is recounted for every requested group whenever legal
					// assignment is on, even if nothing changed. The license detail counts are
					// refreshed only in quota mode, and only after an update or insert batch ran.
					updateLicenseDetailCount(groupIds.toArray());
				}
			} catch (Exception e) {
				// Any failure rolls back the transaction and surfaces as a KDBizException. The
				// original exception is only logged.
				LOG.error("kd.bos.license.util.UserLicGroupUtil.addUserGroup occur exception.", e);
				tx.markRollback();
				throw new KDBizException(ResManager.loadKDString("添加许可出错","UserLicGroupUtil_20","bos-license-business"));
			}
		}
		return errors;
	}
	/**
	 * 根据用户id获取用户名称与number关系.
	 * @param userIds 待查询用户id.
	 * @return 用户id与用户名称，用户编码关系.
	 */
	private static Map<Long, String[]> getUserNameAndNumber(@NotNull Set<Long> userIds){
		// Joins t_sec_user with t_sec_user_u, so ids missing from either table are absent from the
		// result. Each value is {user name, number}.
		return DB.query(DBRoute.base, new SqlBuilder().append("select su.fid id,suu.fusername userName,su.fnumber number from t_sec_user su join t_sec_user_u suu on su.fid = suu.fid where ").appendIn("su.fid", userIds.toArray()), rs -> {
			Map<Long, String[]> m = new HashMap<>(16);
			while (rs.next()){
				long id = rs.getLong("id");
				String[] arr = new String[2];
				arr[0] = rs.getString("userName");
				arr[1] = rs.getString("number");
				m.put(id, arr);
			}
			return m;
		});
	}

	/**
	 * 记录用户许可分组增量的任务.
	 * @param userIds 用户id集合.
	 * @return 任务.
	 */
	private static Runnable asyncLogGroupDiff(Set<Long> userIds){
		// The returned task catches and logs any exception, so a failure while recording the diff
		// never reaches whoever runs it.
		return () -> {
			try {
				LicenseServiceHelper.addUsers2LicGroupDif(userIds);
			}catch (Exception e){
				LOG.error("异步记录用户许可分组增量表异常", e);
			}
		};

	}

	/**
	 * Chooses how updateUserGroupCache merges the given user ids into each group's cached set.
	 */
	public enum UserGroupCacheType {
		// 添加
		ADD,
		// 删除
		DELETE
	}

	/**
	 * Removes the given user ids from each listed group's cached set.
	 */
	private static void removeUserGroupCache(Map<Long, Set<Long>> allMap) {
		updateUserGroupCache(allMap, UserGroupCacheType.DELETE);
	}

	/**
	 * Adds the given user ids to each listed group's cached set.
	 */
	private static void addUserGroupCache(Map<Long, Set<Long>> allMap) {
		updateUserGroupCache(allMap, UserGroupCacheType.ADD);
	}

	private static void updateUserGroupCache(Map<Long, Set<Long>> allMap, UserGroupCacheType type) {
		if (CollectionUtils.isEmpty(allMap) || null == type) {
			return;
		}
		Map<String, String> putData = new HashMap<>(allMap.size());
		String[] keys = allMap.keySet().stream().map(String::valueOf).toArray(String[]::new);
		String typeName = LicenseCacheMrg.getType4UserLicenseGroups();
		// The results of getCache are matched to keys by position, so oldValues must come back in
		// the same order as keys.
		List<String> oldValues = LicenseCacheMrg.getCache(typeName, keys);
		for (int i = 0; i < keys.length; i++) {
			final String groupId = keys[i];
			Long groupIdLong = Long.valueOf(groupId);
			String oldValue = oldValues.get(i);
			Set<String> newData = null;
			Set<Long> data = allMap.get(groupIdLong);
			if (CollectionUtils.isEmpty(data)) {
				newData = new HashSet<>(16);
			} else {
				newData = data.stream().map(String::valueOf).collect(Collectors.toSet());
			}
			// With no old value, the new set is stored as it is. ADD stores old plus new, and
			// DELETE stores old minus new. For example, old {1,2,3} with DELETE {2} stores {1,3},
			// and with ADD {4} stores {1,2,3,4}. An empty set leaves ADD unchanged and removes
			// nothing on DELETE.
			if (StringUtils.isNotBlank(oldValue)) {
				final Set<String> oldData = SerializationUtils.fromJsonString(oldValue, Set.class);
				if (type == UserGroupCacheType.ADD) {
					newData.addAll(oldData);
				} else if (type == UserGroupCacheType.DELETE) {
					oldData.removeAll(newData);
					newData = oldData;
				}
			}
			String newValue = SerializationUtils.toJsonString(newData);
			putData.put(groupId, newValue);
		}
		if (!CollectionUtils.isEmpty(putData)) {
			LicenseCacheMrg.putCache(typeName, putData);
		}
	}

	private static void updateLicenseDetailCount(Object[] ids) {
		if (null == ids || ids.length == 0)
			return;
		Map<Long, Integer> vals = new HashMap<>(16);
		// Every group starts at 0, so a group with no active rows is reset to 0 assigned rather
		// than skipped.
		for (Object groupId : ids) {
			vals.put((Long) groupId, 0);
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup where ");
		sqlBuilder.appendIn(" fgroupid", ids);
		sqlBuilder.append(" and fsyncstatus = '1' group by fgroupid");
		DB.query(DBRoute.base, sqlBuilder, rs -> {
			while (rs.next()) {
				vals.put(rs.getLong(1), rs.getInt(2));
			}
			return null;
		});
		// The assigned count becomes the active row count, and remaining becomes the total minus
		// it. For example, total 50 with 12 active rows gives 12 assigned and 38 remaining. The
		// count is bound twice because both columns use it.
		String sql = "UPDATE T_LIC_LICENSEDETAIL set FASSIGNEDCOUNT = ? ,FREMAINCOUNT = FTOTALCOUNT - ? where fgroupid = ?";
		List<Object[]> params = new ArrayList<>(vals.size());
		for (Map.Entry<Long, Integer> entry : vals.entrySet()) {
			Integer integer = entry.getValue();
			params.add(new Object[] { integer, integer, entry.getKey() });
		}
		DB.executeBatch(DBRoute.base, sql, params);
	}

	/**
	 * 计算法人公司分配下已用数量.
	 * @param groupIds 组id.
	 * @param legalPersonId 法人公司id.
	 */
	public static void legalPersonCalculateUsedCount(Object[] groupIds, Long legalPersonId) {
		// Counts active rows of this company only and writes FUSEDNUM for each group and company
		// pair. Groups are seeded to 0 as in updateLicenseDetailCount. A pair with no
		// t_lic_legalassign row updates nothing.
		if (null == groupIds || groupIds.length == 0 || null == legalPersonId) {
			return;
		}
		Map<Long, Integer> vals = new HashMap<>(16);
		for (Object groupId : groupIds) {
			vals.put((Long) groupId, 0);
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup where ");
		sqlBuilder.appendIn(" fgroupid", groupIds);
		sqlBuilder.append(" and fsyncstatus = '1' and forgid = ").append(String.valueOf(legalPersonId)).append(" group by fgroupid");
		DB.query(DBRoute.base, sqlBuilder, rs -> {
			while (rs.next()) {
				vals.put(rs.getLong(1), rs.getInt(2));
			}
			return null;
		});
		String sql = "UPDATE T_LIC_LEGALASSIGN set FUSEDNUM = ?  where fgroupid = ? and FORGID = ?";
		List<Object[]> params = new ArrayList<>(vals.size());
		for (Map.Entry<Long, Integer> entry : vals.entrySet()) {
			Integer integer = entry.getValue();
			params.add(new Object[] { integer, entry.getKey(), legalPersonId });
		}
		DB.executeBatch(DBRoute.base, sql, params);
	}

	/**
	 * 删除许可分组记录.
	 * @param userIds 用户id集合.
	 * @param groupIds 分组id集合.
	 * @param legalPersonId 法人公司.
	 * @return 异常结果.
	 */
	public static List<LicenseError> deleteUserGroupByGroupId(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId) {
		// Checks return at the first problem, in the order users, groups, then a company when
		// legal assignment is on.
		List<LicenseError> errors = new ArrayList<>(16);
		if(CollectionUtils.isEmpty(userIds)){
			errors.add(new LicenseError(LicenseErrorType.USER, null, null, null, ResManager.loadKDString("用户不能为空。", "UserLicGroupUtil_7", "bos-license-business")));
			return errors;
		}
		if(CollectionUtils.isEmpty(groupIds)){
			errors.add(new LicenseError(LicenseErrorType.GROUP, null, null, null, ResManager.loadKDString("许可分组不能为空。", "UserLicGroupUtil_8", "bos-license-business")));
			return errors;
		}

		Map<Long, String> groupNameMap = LicenseGroupUtil.getAllGroupIdAndName(null);//查询组id与组名称关系.
		boolean isEnabledLegalAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
		if(isEnabledLegalAssign && null == legalPersonId){
			errors.add(new LicenseError(LicenseErrorType.LEGALPERSON, null, null, null, ResManager.loadKDString("法人公司不能为空。", "UserLicGroupUtil_9", "bos-license-business")));
			return errors;
		}
		//当前用户id.
		Long currUserId = RequestContext.get().getCurrUserId();
		List<LicenseAssignLog> allLogs = new ArrayList<>(userIds.size() + 1);
		try (TXHandle tx = TX.requiresNew()) {
			try (DLock xiala = DLock.createReentrant("UserLicenseGroups")) {
				// Runs in a new transaction under the same "UserLicenseGroups" lock as the add
				// path, so adds and deletes do not interleave.
				xiala.lock();
				//获取关系记录.
				Map<Long, Set<Long>> userMap = new HashMap<>();//用户分组关系
				Map<Long, Set<Long>> groupMap = new HashMap<>();//分组用户关系.
				// groupMap and userMap hold every requested pair. Matched rows are removed from
				// userMap below, so what remains are the pairs with nothing to delete.
				for (Long groupId : groupIds) {
					for (Long userId : userIds) {
						groupMap.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
						userMap.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
					}
				}
				boolean isCtrlAmount = LicenseCache.isCtrlAmount();
				Set<Long> ids = new HashSet<>(16);
				Map<Long, Set<Long>> groupData = new HashMap<>(16);
				Map<Long, String[]> userInfo = new HashMap<>(16);
				Set<Long> allGroup = new HashSet<>();
				QFilter groupFilter = new QFilter("group", "in", groupIds);
				QFilter userFilter = new QFilter("user", "in", userIds);
				// The company filter is applied only when legal assignment is on. Otherwise,
				// matching rows of every company are deleted.
				QFilter legalFilter = null;
				if(isEnabledLegalAssign)
					legalFilter = new QFilter("org", "=", legalPersonId);
				DynamicObjectCollection res = QueryServiceHelper.query("lic_userlicensegroup", "id,group.id,user.id",
						new QFilter[]{groupFilter, userFilter, legalFilter});

				if (!CollectionUtils.isEmpty(res)) {
					for (DynamicObject object : res) {
						ids.add(object.getLong("id"));
						Long groupId = object.getLong("group.id");
						Long userId = object.getLong("user.id");
						allGroup.add(groupId);
						groupData.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
						Set<Long> nullGroup = userMap.get(userId);
						if(!CollectionUtils.isEmpty(nullGroup)){
							nullGroup.remove(groupId);
							if(CollectionUtils.isEmpty(nullGroup))
								userMap.remove(userId);
						}

						//记录删除生成的日志
						final LicenseAssignLog log = new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId, "",
								2, 1, groupId, true);
						allLogs.add(log);
					}
				}

				// Leftover pairs are reported: an unknown user once, an unknown group once per
				// pair, and otherwise a "not assigned" error worded for the current company mode.
				if (!CollectionUtils.isEmpty(userMap)) {
					DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,number,name",
							new QFilter("id", "in", userIds).toArray());
					if (!CollectionUtils.isEmpty(query)) {
						for (DynamicObject dynamicObject : query) {
							Long id = dynamicObject.getLong("id");
							String number = dynamicObject.getString("number");
							String name = dynamicObject.getString("name");
							userInfo.put(id, new String[] { name, number });
						}
					}
					for (Map.Entry<Long, Set<Long>> e : userMap.entrySet()) {
						Long userId = e.getKey();
						Set<Long> tempIds = e.getValue();
						String[] user = userInfo.get(userId);
						if(user == null){
							errors.add(new LicenseError(LicenseErrorType.USER, userId, null, null, ResManager.loadKDString("此用户不存在", "UserLicGroupUtil_3", "bos-license-business")));
							continue;
						}
						for (Long groupId : tempIds) {
							String groupName = groupNameMap.get(groupId);
							if(StringUtils.isBlank(groupName)){
								errors.add(new LicenseError(LicenseErrorType.GROUP, groupId, groupName, null, ResManager.loadKDString("%s许可分组不存在。", "UserLicGroupUtil_11", "bos-license-business", "")));
								continue;
							}
							if(isEnabledLegalAssign){
								errors.add(new LicenseError(LicenseErrorType.USER, userId, user[0], user[1],
										String.format(ResManager.loadKDString("%1$s未分配%s或该法人公司下不存在%2$s。", "UserLicGroupUtil_18","bos-license-business"), user[0], groupName, groupName)));
							}else {
								errors.add(new LicenseError(LicenseErrorType.USER, userId, user[0], user[1],
										String.format(ResManager.loadKDString("%1$s未分配%2$s或不存在该许可分组。", "UserLicGroupUtil_19","bos-license-business"), user[0], groupName)));
							}
						}
					}
				}

				// When no row matched, only the errors are returned. No deletion, recount, bitmap
				// change or log is written.
				if(CollectionUtils.isEmpty(ids) || CollectionUtils.isEmpty(groupData))
					return errors;
				//delete data
				DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[] { new QFilter("id", "in", ids) });
				//已经分配法人公司计算
				if (LicenseServiceUtil.isEnableLegalPersonAssign() && isCtrlAmount) {
					// The company recount needs both legal assignment and amount control, while
					// the detail recount below needs only amount control.
					legalPersonCalculateUsedCount(allGroup.toArray(), legalPersonId);
				}
				if (isCtrlAmount)
					updateLicenseDetailCount(allGroup.toArray());
				//remove calc data
				removeLicUserRel(groupMap, userIds);
				//刷新增量表
				LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(groupData.keySet()));
				// The bitmap relation has just been cleared for every requested pair, not only the
				// matched rows. The users whose rows were deleted are recorded in the group diff,
				// and the delete logs are written last, inside the transaction.
				ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
				licenseService.addAssignLogs(allLogs);
			} catch (Exception e) {
				LOG.error("deleteUserGroupsById 失败", e);
				tx.markRollback();
				// After rollback, the original exception is rethrown unchanged.
				throw e;
			}
		}
		return errors;
	}

	private static void removeLicUserRel(Map<Long, Set<Long>> groupMap, Set<Long> userIds) {
		// When no user ids are given, the set is rebuilt from every user listed in groupMap.
		if (CollectionUtils.isEmpty(userIds) && !CollectionUtils.isEmpty(groupMap)) {
			userIds = new HashSet<>(16);
			for (Set<Long> v : groupMap.values()) {
				for (Long userId : v) {
					userIds.add(userId);
				}
			}
		}
		if (CollectionUtils.isEmpty(groupMap) || CollectionUtils.isEmpty(userIds)) {
			return;
		}
		// User ids are mapped to their bitmap indexes, and the indexes are removed group by group.
		Map<Long, UserIndex> allIndexMap = UserIndexUtil.getUserIndexListBySet(userIds);
		Map<Long,List<Integer>> removeData = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> entry : groupMap.entrySet()) {
			Long groupId = entry.getKey();
			Set<Long> tempIds = entry.getValue();
			List<Integer> indexs = new ArrayList<>(tempIds.size());
			for (Long tempId : tempIds) {
				UserIndex userIndex = allIndexMap.get(tempId);
				if(null == userIndex) {
					indexs.add(0);
				}else {
					indexs.add(userIndex.getIndex());
				}
			}
			removeData.put(groupId, indexs);
		}
		LicenseUserRelEngine.removeLicUserGroup(removeData);
	}

	/**
	 * 将所有的分组设置为异常.
	 */
	public static void anomalyAllGroupUser(){
		//补充一个log
		LicenseSyncLog log = LicenseUpdateUtil.initLicenseSyncLog(null);
		// The sync log id is taken before the update, so every marked row can point to this log
		// through fsynclogid.
		log.setOperator(RequestContext.get().getCurrUserId());
		Long pkId = log.getPkId();
		List<LicenseSyncDetailLog> logs = new ArrayList<>(1);
		LicenseSyncDetailLog syncDetailLog = new LicenseSyncDetailLog();
		syncDetailLog.setReason(ResManager.loadKDString("分配数据来源异常，请手动重新分配。","UserLicGroupUtil_23","bos-license-business"));
		syncDetailLog.setSuccess(false);
		logs.add(syncDetailLog);
		log.setLogs(logs);
		// Every active row, that is with status "1", gets sync status "3" and status "0". Rows
		// that are already inactive are left untouched.
		DB.execute(DBRoute.base, String.format("update t_lic_userlicensegroup set fsyncstatus = '3',fstatus = '0',fsynclogid = %1$s where fstatus = '1';", pkId));
		// The log, holding its single failure detail, is saved after the rows have been marked.
		LicenseLogUtil.addLicSyncLog(log);
	}
}
