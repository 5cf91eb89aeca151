/*
 * Syncs license content maps, parsed from a license file, into local license records.
 * saveOrUpdateLicInfo works out per-group begin and end dates for each map from its module details
 * and rent ranges. It then either refreshes the stored license with the same product instance code
 * or creates a new one. Detail rows get total, assigned and remaining counts from synced
 * user-group rows, plus module app entries from group2Module2Info. Over-limit groups collect in
 * the caller's resultMap and become exceptionGroupMsg. Afterwards it refreshes temporary-license
 * cache flags, may recompute legal-person assignments and may run the 4.0 upgrade.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.pojo.HuaWeiAuthSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseTaskUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Each instance holds per-run state: the caller's resultMap, group2Module2Info set before saving,
 * and table names that a test-mode call rewrites. A fresh instance per sync run keeps test and
 * normal modes apart.
 */
public class LicenseUpdateService {

    /**
     * Field list loaded for every license. It pulls the detail entry columns and the nested
     * group-apps subentry, so detail rows and their module entries can be edited in place and
     * saved with the license.
     */
    private static final String LICENSE_QUERY_FIELDS = "tid,name,softwarename,softwarecode,prodinstcode,productno,type,activedate,expdate,industry,productversion,prodid,scenetype,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount,lic_licensedetail.begindate,lic_licensedetail.enddate,licensegroupapps,licensegroupapps.bizapp,licensegroupapps.module,licensegroupapps.modulebegindate,licensegroupapps.moduleenddate";
    private static final String USER_LICENSE_GROUP_FIELDS = "user,group.number,syncstatus,status";
    /**
     * Value of the regUsers key that marks a content map as a temporary license. Such licenses get
     * scene type TEMP and a fixed software name in fillLicenseBaseInfo.
     */
    private static final String TEMPORARY_LICENSE_REG_USERS = "MCTEMPORARYLICENSE";
    private static final String REMAIN_COUNT = "remaincount";
    private static final String ASSIGNED_COUNT = "assignedcount";
    private static final String TOTAL_COUNT = "totalcount";
    private static final String BEGIN_DATE = "begindate";
    private static final String END_DATE = "enddate";
    private static final String GROUP = "group";
    private static final String EXP_DATE = "expdate";
    private static final String PROD_ID = "prodid";
    private static final String BIZ_APP = "bizapp";
    private static final String MODULE = "module";
    /**
     * The entity and table names below are instance fields because saveOrUpdateLicInfo swaps
     * several of them to trial variants when isTest is true. licenseDetailEntry and
     * licenseGroupAppsEntry are never swapped.
     */
    private String userLicenseGroupEntity = "lic_userlicensegroup";
    private String userLicenseGroupTable = "t_lic_userlicensegroup";
    private String licenseEntity = "lic_license";
    private String licenseDetailEntry = "lic_licensedetail";
    private String licenseDetailTable = "t_lic_licensedetail";
    private String licenseGroupAppsEntry = "licensegroupapps";
    private String licenseGroupAppsTable = "T_LIC_LICENSEGROUPAPPS";
    private static final String NUMBER = "number";
    private static final String SYNC_STATUS = "syncstatus";
    private static final String GROUP_ENTITY = "lic_group";
    private static final String MODULE_ENTITY = "lic_module";
    private static final Log LOG = LogFactory.getLog(LicenseUpdateService.class);

    /**
     * Map owned by the caller. The constructor seeds it, methods add flagged group ids to its
     * exceptionGroupIds set, and collectExceptionGroupMsg turns those ids into text and resets the
     * set.
     */
    private Map<String, Object> resultMap;

    public Map<String, Map<String, Map<String, Object>>> getGroup2Module2Info() {
        return group2Module2Info;
    }

    /**
     * Replaces the whole group-to-module info map. Unless this runs before saving, the map stays
     * empty and no module app entries are written for any detail row.
     */
    public void setGroup2Module2Info(Map<String, Map<String, Map<String, Object>>> group2Module2Info) {
        this.group2Module2Info = group2Module2Info;
    }

    /**
     * Keyed by group number, then module number. Each innermost map may hold begindate and enddate
     * values, which override the group's dates on that module's app entries.
     */
    private Map<String,Map<String,Map<String,Object>>> group2Module2Info = new HashMap<>();

    /**
     * Module numbers that buildGroupModuleMapping resolves to ids, so several module ids can be
     * merged under one key.
     */
    private static final String[] PRODUCT_NUMBERS = {"DPA", "OCBMALL", "BBC", "OCBSOC", "MDR", "DMA", "OCDMA", "TRA", "KDEM", "EXP", "SAA", "OCSAA"};

	/**
	 * Mutates the passed map before keeping it, so callers can read both keys even when no group
	 * fails. A null map throws here.
	 */
	public LicenseUpdateService(Map<String, Object> result) {
		result.put("exceptionGroupMsg", "");
		result.put("exceptionGroupIds", new HashSet<String>(16));
		this.resultMap = result;
	}

    /**
     * Uses LicenseUtil.isHighAvailabilityMode() as the test flag, so in that mode writes go to the
     * trial entities and tables.
     */
    public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Set<String>> groupModules)
            throws ParseException {
		return saveOrUpdateLicInfo(contentMaps, licGroupInfo, groupAll,
                groupCount, groupModules, LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * Without a sync log, updateLegalPersonAssign records no detail logs and stamps invalidated
     * rows with log id 0.
     */
    public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Set<String>> groupModules,
            boolean isTest) throws ParseException {
        return saveOrUpdateLicInfo(contentMaps, licGroupInfo, groupAll, groupCount, groupModules, isTest, null);
    }

    /**
     * Returns the product instance ids handled: one per content map, or more when several stored
     * licenses share that id. Each map must hold productInstanceID and moduleDetails. Its dates
     * must be yyyy-MM-dd HH:mm:ss strings, or parseObject2Date throws ParseException.
     */
    public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps, Map<String, Long> licGroupInfo,
            Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Set<String>> groupModules,
            boolean isTest, LicenseSyncLog licenseSyncLog) throws ParseException {
		// The switch is never undone, so this instance keeps the trial names for any later call,
		// even one with isTest false.
		if (isTest) {
			this.licenseEntity = "lic_license_trial";
			this.licenseDetailTable = "t_lic_licdetail_trial";
			this.licenseGroupAppsTable = "t_lic_licgroupapps_trial";
			this.userLicenseGroupEntity = "lic_userlicgroup_trial";
			this.userLicenseGroupTable = "t_lic_userlicgroup_trial";
		}

		List<String> prodInstCodes = new ArrayList<>(contentMaps.size());
		// Becomes true when any map is a temporary or trial license. It ends up as the isTemLic
		// cache flag.
		boolean isExistNextCloudLic = false;
		// Becomes true when any map shows a watermark. A missing showWatermark key counts as
		// showing one.
		boolean isShowWaterMark = false;
		// 优先级 DEV > SIT > UAT > TEMP > PRD(TEMP为临时许可)
		PriorityQueue<String> sceneTypePriorityQueue = buildSceneTypePriorityQueue();

		// 缓存华为授权信息（一客户一份）
		Map<String, List<HuaWeiAuthSnapshot>> huaWei = new HashMap<>(contentMaps.size());

		// All stored licenses are loaded once, with no filter. They give the previous version and
		// are matched against each map by prodinstcode.
		DynamicObject[] licDyns = BusinessDataServiceHelper.load(this.licenseEntity, LICENSE_QUERY_FIELDS, null);
		String oldVersion = "";
		String nowVersion = "";
		// Only the last loaded license's productversion survives the loop, so with several
		// licenses oldVersion comes from whichever loaded last.
		if (licDyns != null && licDyns.length > 0) {
			for (DynamicObject licDyn : licDyns) {
				// 升级前的许可版本
				oldVersion = licDyn.getString("productversion");
			}
		}
		// 租期中最早的下一个开始时间及对应的产品实例，用于创建许可更新计划
		Date latestBeginTime = null;
		// With latestBeginTime, tracks the earliest future rent-range start across all maps and
		// its product instance. The pair is used to schedule a later license refresh.
		String latestProdInstanceId = null;

		for (Map<String, Object> contentMap : contentMaps) {
			Object sourceObj = contentMap.get("source");
			// Maps whose source contains KBC use a different table of type codes in isTrial and a
			// different product lookup in fillLicenseBaseInfo.
			boolean isFromKBC = sourceObj != null && sourceObj.toString().contains("KBC");
			boolean isTL = TEMPORARY_LICENSE_REG_USERS.equals(contentMap.get("regUsers"))
					|| isTrial(contentMap, isFromKBC);
			isExistNextCloudLic = isExistNextCloudLic || isTL;
			Object isWaterMaskObj = contentMap.get("showWatermark");
			// Only maps that show a watermark add a scene type. Example: a PRD map with a
			// watermark plus a DEV map without one leaves only PRD in the queue.
			if (isWaterMaskObj == null ? true : Boolean.parseBoolean(isWaterMaskObj.toString())) {
				isShowWaterMark = true;
				String sceneTyep;
				if (isTL) {
					// 试用、临时许可 SceneType TEMP,否则读取本来的
					sceneTyep = "TEMP";
				} else {
					// 获取许可用途(DEV开发、SIT集成、UAT验收、PRD生产、TEMP临时 )
					sceneTyep = contentMap.get("sceneType") == null ? "" : contentMap.get("sceneType").toString();
				}
				// An empty scene type weighs 0, so it comes out after every known type.
				sceneTypePriorityQueue.add(sceneTyep);
			}
			boolean isExistRsriLic = false;
			// nowVersion ends as the productVersion of the last map that has one. It is parsed as
			// a float after the loop.
			if (contentMap.get("productVersion") != null) {
				nowVersion = contentMap.get("productVersion").toString();
			}
			// 处理华为
			huaWei.put(String.valueOf(contentMap.get("userName")),
					parseHuaWeiAuthInfo((JSONArray) contentMap.get("huaWeiAuthInfo")));
			// productInstanceID and moduleDetails are read without null checks. moduleDetails is
			// JSON text parsed into a list of maps.
			String productInstanceID = contentMap.get("productInstanceID").toString();
			List<Map<String, Object>> moduleDetails = JSONObject.parseObject(contentMap.get("moduleDetails").toString(),
					List.class);
			int size = moduleDetails.size();
			Set<String> groupNumbers = new HashSet<>(size);
			Object createDateObj = contentMap.get("createDate");
			Object expireDateObj = contentMap.get("expireDate");
			Map<String, Date> begindateMap = new HashMap<>(size);
			Map<String, Date> enddateMap = new HashMap<>(size);
			// Each module detail names a group. Its begin and end default to the map's createDate
			// and expireDate, with end dates moved to 23:59:59. When moduleName repeats, the last
			// entry's dates win.
			for (Map<String, Object> moduleDetail : moduleDetails) {
				if (moduleDetail == null || moduleDetail.get("moduleName") == null) {
					continue;
				}
				String moduleNameStr = moduleDetail.get("moduleName").toString();
				// A blank module name is kept as the empty group number rather than skipped.
				String groupNumber = StringUtils.isBlank(moduleNameStr) ? "" : moduleNameStr.trim();
				isExistRsriLic = isExistRsriLic || "G_RSRI".equals(groupNumber);
				groupNumbers.add(groupNumber);
				Object beginDateObj = moduleDetail.get("beginDate");
				if (beginDateObj == null) {
					beginDateObj = createDateObj;
				}
				Object endDateObj = moduleDetail.get("endDate");
				if (endDateObj == null) {
					endDateObj = expireDateObj;
				}
				begindateMap.put(groupNumber, parseObject2Date(beginDateObj));
				enddateMap.put(groupNumber, parseObject2EndDate(endDateObj));
				Object rentRangeObj = moduleDetail.get("rentRange");
				if (rentRangeObj == null) {
					continue;
				}
				// When present, rent ranges replace the module dates with the range that covers
				// the current server time.
				Date now = TimeServiceHelper.now();
				List<Map<String, Object>> rentRanges = JSONObject.parseObject(rentRangeObj.toString(), List.class);
				if (rentRanges == null || rentRanges.isEmpty()) {
					continue;
				}
				// 当前所处租期
				boolean isInRange = false;
				Date currentBeginDate = null;
				// If several ranges cover now, the last match wins. The comparison is strict, so a
				// range that begins exactly now is not treated as current.
				for (Map<String, Object> rentRange : rentRanges) {
					Object rangeBeginObj = rentRange.get("beginDate");
					Object rangeEndObj = rentRange.get("endDate");
					if (rangeBeginObj != null && rangeEndObj != null) {
						Date rangeBegin = parseObject2Date(rangeBeginObj);
						Date rangeEnd = parseObject2EndDate(rangeEndObj);
						if (rangeBegin.before(now) && rangeEnd.after(now)) {
							isInRange = true;
							currentBeginDate = rangeBegin;
							begindateMap.put(groupNumber, rangeBegin);
							enddateMap.put(groupNumber, rangeEnd);
						}
					}
				}
				// 不在任何租期内则取第一个租期
				if (!isInRange) {
					// With no current range, the first listed range is used even if it lies wholly
					// in the past or future. If that range lacks either date, the group keeps its
					// module dates and takes no part in refresh scheduling.
					Object rangeBeginObj = rentRanges.get(0).get("beginDate");
					Object rangeEndObj = rentRanges.get(0).get("endDate");
					if (rangeBeginObj == null || rangeEndObj == null) {
						continue;
					}
					Date rangeBegin = parseObject2Date(rangeBeginObj);
					currentBeginDate = rangeBegin;
					begindateMap.put(groupNumber, rangeBegin);
					enddateMap.put(groupNumber, parseObject2EndDate(rangeEndObj));
				}
				// Only groups with several ranges can schedule a refresh. Any range that starts
				// after the chosen current begin is a candidate, and the smallest such start
				// across all groups and maps is kept.
				if (rentRanges.size() > 1) {
					for (Map<String, Object> rentRange : rentRanges) {
						Object beginDate2Obj = rentRange.get("beginDate");
						if (null == beginDate2Obj) {
							continue;
						}
						Date beginDate2 = parseObject2Date(beginDate2Obj);
						if (null != currentBeginDate && currentBeginDate.before(beginDate2)) {
							if (null == latestBeginTime) {
								latestBeginTime = beginDate2;
								latestProdInstanceId = productInstanceID;
								continue;
							}
							// An equal start also replaces the stored pair, so on ties the product
							// instance of the later map or range wins.
							if (!latestBeginTime.before(beginDate2)) {
								latestBeginTime = beginDate2;
								latestProdInstanceId = productInstanceID;
							}
						}
					}
				}
			}
			// A G_RSRI group triggers the temporary-license expiry cache, and only outside test
			// mode.
			if (!isTest && isExistRsriLic) {
				updateTemporaryLicenseTime(contentMap);
			}
			// Three outcomes. A stored license with the same prodinstcode is refreshed in place.
			// If licenses exist but none matches, a new one is created and recounted by
			// updateLicenseEntity. With no licenses at all, it is created directly.
			if (licDyns != null && licDyns.length != 0) {
				boolean isExist = false;
				for (DynamicObject licDyn : licDyns) {
					String prodInstCode = licDyn.getString("prodinstcode");
					if (null != productInstanceID && productInstanceID.equals(prodInstCode)) {
						updateExistingLicenseDetails(contentMap, licGroupInfo, groupAll, licDyn, groupNumbers,
								groupModules, begindateMap, enddateMap, groupCount);
						prodInstCodes.add(productInstanceID);
						isExist = true;
					}
				}
				if (isExist) {
					continue;
				}
				updateLicenseEntity(contentMap, licGroupInfo, groupAll, groupCount, groupNumbers, groupModules,
						begindateMap, enddateMap);
				prodInstCodes.add(productInstanceID);
				continue;
			}
			createLicenseEntity(contentMap, licGroupInfo, groupAll, groupCount, groupNumbers, groupModules,
					begindateMap, enddateMap);
			prodInstCodes.add(productInstanceID);
		}
		// Snapshots from all maps are cached together after the loop. Maps with the same userName
		// keep only the last map's list.
		LicenseCache.putHuaWei(huaWei, isTest);
		// A refresh plan is created only when some group with several ranges had a later start.
		if (null != latestBeginTime) {
			LicenseTaskUtil.createPlanInfoUpdateLicAndRestore(latestBeginTime, latestProdInstanceId);
		}
		LOG.info("LicenseUpdateService.saveOrUpdateLicInfo:sceneTypePriorityQueue={}", sceneTypePriorityQueue.toString());
		// poll returns the highest-priority scene type gathered. When no map showed a watermark it
		// returns null, which updateTempLicenseCache stores as an empty string.
		updateTempLicenseCache(isExistNextCloudLic, isShowWaterMark, isTest, sceneTypePriorityQueue.poll());
		// Runs after all licenses are saved, because it rewrites their assigned and remaining
		// counts from the synced rows.
		if (LicenseServiceUtil.isEnableLegalPersonAssign() && !isTest) {
			updateLegalPersonAssign(licenseSyncLog);
		}
		// The upgrade runs when the new version is at least 4.0 and differs from the stored one.
		// oldVersion is empty when no license was stored before, so it runs then too. nowVersion
		// must be numeric text here.
		if (Float.parseFloat(nowVersion) >= 4.0F && !oldVersion.equals(nowVersion) && !isTest) {
			upgradeUserLicenseDataV4();
		}
		return prodInstCodes;
    }

	/**
	 * 按法人分配重新计算已用数，超出分配数的用户许可分组关系置为失效
	 */
	private static void updateLegalPersonAssign(LicenseSyncLog log) {
		// Log lookups load only when a sync log is given, and every later use sits under the same
		// null check.
		List<LicenseSyncDetailLog> detailLogs = null;
		Map<Long, String> groupNames = null;
		Map<Long, String> groupNumbers = null;
		if (null != log) {
			detailLogs = log.getLogs();
			groupNames = LicenseGroupUtil.getAllGroupIdAndName(null);
			groupNumbers = LicenseGroupUtil.getAllGroupIdAndNumber();
		}
		// Any exception is logged and swallowed. Saves and updates made before the failure stay in
		// place.
		try {
			// 组织_分组 -> 超出分配数的人数
			Map<String, Integer> overflowCounts = new HashMap<>(16);
			// 组织_分组 -> 已同步的人数
			Map<String, Integer> usedCounts = new HashMap<>();
			// Counts synced (status 1) user-group rows per org and group, keyed as orgId_groupId.
			// Example: org 7, group 3 with five users gives 7_3 -> 5.
			DB.query(DBRoute.base,
					"SELECT FORGID ORGID, FGROUPID GROUPID, count(1) ucount FROM T_LIC_USERLICENSEGROUP ulg WHERE FSYNCSTATUS = '1' GROUP BY FORGID, FGROUPID",
					rs -> {
						while (rs.next()) {
							Long orgId = rs.getLong("ORGID");
							Long groupId = rs.getLong("GROUPID");
							Integer count = rs.getInt("ucount");
							usedCounts.put(orgId + "_" + groupId, count);
						}
						return true;
					});
			DynamicObject[] legalAssigns = BusinessDataServiceHelper.load("lic_legalassign",
					"group, org, assignednum, usednum", null);
			if (legalAssigns != null && legalAssigns.length > 0) {
				// Each assignment's used number is capped at its assigned number, and the excess
				// is recorded for invalidation. Example: assigned 3, used 5 gives usednum 3 and an
				// overflow of 2.
				for (DynamicObject legalAssign : legalAssigns) {
					Long groupId = legalAssign.getLong("group_id");
					Long orgId = legalAssign.getLong("org_id");
					int assignedNum = legalAssign.getInt("assignednum");
					String key = orgId + "_" + groupId;
					Integer usedCount = usedCounts.get(key);
					// No synced users for this org and group means usednum 0.
					if (null == usedCount) {
						legalAssign.set("usednum", 0);
					} else if (assignedNum < usedCount.intValue()) {
						legalAssign.set("usednum", assignedNum);
						overflowCounts.put(key, usedCount.intValue() - assignedNum);
						if (null != log) {
							String description = String.format(ResManager.loadKDString("%1$s站点数不足。",
									"UpdateLicGroupUser_36", "bos-license-business"),
									groupNames.get(groupId) + "(" + groupNumbers.get(groupId) + ")");
							LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可文件",
									"UpdateLicGroupUser_0", "bos-license-business"), description);
							LicenseSyncDetailLog detailLog = new LicenseSyncDetailLog();
							detailLog.setLogType("3");
							detailLog.setOperation("reduceTotal");
							detailLog.setDescription(description);
							detailLog.setSuccess(false);
							detailLogs.add(detailLog);
						}
					} else {
						legalAssign.set("usednum", usedCount);
					}
					// Removing matched keys leaves only org/group pairs that have synced users but
					// no assignment row.
					usedCounts.remove(key);
				}
				SaveServiceHelper.save(legalAssigns);
			}
			// 没有法人分配的组织分组
			if (!usedCounts.isEmpty()) {
				List<Object[]> params = new ArrayList<>(16);
				for (String key : usedCounts.keySet()) {
					// Splitting on the underscore gives back the two numeric ids the key was built
					// from.
					String[] ids = key.split("_");
					Long groupId = Long.valueOf(ids[1]);
					params.add(new Object[] {Long.valueOf(ids[0]), Long.valueOf(ids[1])});
					if (null != log) {
						String description = String.format(ResManager.loadKDString("%1$s站点数不足。",
								"UpdateLicGroupUser_36", "bos-license-business"),
								groupNames.get(groupId) + "(" + groupNumbers.get(groupId) + ")");
						LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可文件",
								"UpdateLicGroupUser_0", "bos-license-business"), description);
						LicenseSyncDetailLog detailLog = new LicenseSyncDetailLog();
						detailLog.setLogType("3");
						detailLog.setOperation("reduceTotal");
						detailLog.setDescription(description);
						detailLog.setSuccess(false);
						detailLogs.add(detailLog);
					}
				}
				if (!params.isEmpty()) {
					String sql = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = "
							+ (null == log ? 0L : log.getPkId().longValue()) + " WHERE FORGID = ? AND FGROUPID = ?";
					DB.executeBatch(DBRoute.base, sql, params);
				}
			}
			// 超出分配数的部分，按分配时间倒序取最近分配的用户
			if (!overflowCounts.isEmpty()) {
				Set<Long> overflowIds = new HashSet<>(16);
				for (Map.Entry<String, Integer> entry : overflowCounts.entrySet()) {
					Integer overflow = entry.getValue();
					String key = entry.getKey();
					if (null != overflow && overflow.intValue() > 0 && null != key) {
						String[] ids = key.split("_");
						SqlBuilder builder = new SqlBuilder();
						// The top count equals the overflow. The org and group ids are the numeric
						// parts of the key.
						builder.append("select top ");
						builder.append(String.valueOf(overflow));
						builder.append(" fid from ");
						builder.append("T_LIC_USERLICENSEGROUP");
						builder.append(" where FORGID = ").append(ids[0]).append(" and ");
						builder.append("FGROUPID = ").append(ids[1]);
						builder.append(" order by fassigntime desc ");
						DB.query(DBRoute.base, builder, rs -> {
							Set<Long> fids = new HashSet<>(16);
							while (rs.next()) {
								fids.add(rs.getLong("fid"));
							}
							// overflowIds is shared across groups, so each updateSyncStatusByIds
							// call updates every id gathered so far.
							overflowIds.addAll(fids);
							return fids;
						});
						updateSyncStatusByIds(overflowIds, log);
					}
				}
			}
			// After invalidation, synced rows are recounted per group across all orgs to refresh
			// the license details.
			Map<Long, Integer> groupUsedCounts = DB.query(DBRoute.base,
					"SELECT FGROUPID GROUPID, count(1) ucount FROM T_LIC_USERLICENSEGROUP ulg WHERE FSYNCSTATUS = '1' GROUP BY FGROUPID",
					rs -> {
						Map<Long, Integer> counts = new HashMap<>(16);
						while (rs.next()) {
							counts.put(rs.getLong("GROUPID"), rs.getInt("ucount"));
						}
						return counts;
					});
			if (!groupUsedCounts.isEmpty()) {
				// Loads the lic_license entity by name, because this static method cannot see the
				// instance's trial switch.
				DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license", LICENSE_QUERY_FIELDS, null);
				if (licenses != null && licenses.length > 0) {
					for (DynamicObject license : licenses) {
						DynamicObjectCollection details = license.getDynamicObjectCollection("lic_licensedetail");
						if (details != null && !details.isEmpty()) {
							for (DynamicObject detail : details) {
								DynamicObject group = detail.getDynamicObject("group");
								// Only details whose group type is 1 are recounted here.
								if (!group.getString("type").equals("1")) {
									continue;
								}
								Integer usedCount = groupUsedCounts.get(Long.valueOf(group.getPkValue().toString()));
								if (usedCount == null) {
									usedCount = 0;
								}
								int totalCount = detail.getInt("totalcount");
								detail.set("assignedcount", usedCount);
								// Example: total 10 with 4 synced users gives assigned 4 and
								// remaining 6.
								detail.set("remaincount", totalCount - usedCount.intValue());
							}
						}
					}
					SaveServiceHelper.save(licenses);
				}
			}
		} catch (Exception e) {
			LOG.error("LicenseUpdateService.saveOrUpdateLicInfo() update t_lic_legalassign error.", e);
		}
	}

	/**
	 * 华为授权信息解析
	 */
	private static List<HuaWeiAuthSnapshot> parseHuaWeiAuthInfo(JSONArray huaWeiAuth) {
		// A null or empty array returns an empty list that cannot be modified.
		if (CollectionUtils.isEmpty(huaWeiAuth)) {
			return Collections.emptyList();
		}
		List<HuaWeiAuthSnapshot> result = new ArrayList<>(huaWeiAuth.size());
		// Entries with an unparsable date or a blank authCode are skipped. An element that fails
		// the cast is logged, and the rest are still processed.
		for (Object element : huaWeiAuth) {
			try {
				JSONObject item = (JSONObject) element;
				Date beginDate = parseDateTime(item.get("beginDate"));
				Date endDate = parseDateTime(item.get("endDate"));
				String authCode = item.getString("authCode");
				if (null == beginDate || null == endDate || StringUtils.isBlank(authCode)) {
					continue;
				}
				result.add(new HuaWeiAuthSnapshot(beginDate, endDate, authCode));
			} catch (Exception e) {
				LOG.error("Data Format Error.{}",element);
			}
		}
		return result;
	}

	/**
	 * Returns null instead of throwing, so the caller can skip the entry. A new SimpleDateFormat
	 * is made per call, so no formatter instance is shared between threads.
	 */
	private static Date parseDateTime(Object obj) {
		if (null == obj) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.toString());
		} catch (Exception e) {
			LOG.warn("Date Format Error.{}",obj);
			return null;
		}
	}

	/**
	 * The logs parameter holds user-group row ids, and an empty set does nothing. Matched rows
	 * become sync status 3 and status 0, stamped with the log's pk id or 0.
	 */
	private static void updateSyncStatusByIds(Set<Long> logs, LicenseSyncLog log) {
		if (kd.bos.util.CollectionUtils.isEmpty(logs)) {
			return;
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = ")
			.append((null == log) ? "0" : String.valueOf(log.getPkId()))
			.append(" WHERE ");
		builder.appendIn("FID", new ArrayList<Object>(logs));
		DB.execute(DBRoute.base, builder);
	}

	/**
	 * 重新计算法人分配的已用数
	 */
	public static void computeLegalPersonAssign() {
		// Runs without a sync log, so no per-group log entries are written and invalidated rows
		// get log id 0.
		updateLegalPersonAssign((LicenseSyncLog) null);
	}

	/**
	 * 4.0 升级处理
	 */
	private void upgradeUserLicenseDataV4() {
		// An audit entry is written before any data changes.
		LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2", "bos-license-business"),
				ResManager.loadKDString("执行4.0许可数据升级", "LicenseUpdateService_3", "bos-license-business"));
		// 备份用户分组数据
		try {
			// The backup is a full replace: the old backup is deleted, then every current row is
			// copied. If this fails it is logged, and the upgrade still goes on.
			DB.execute(DBRoute.base, "DELETE FROM T_LIC_USERLICENSEGROUPBAK");
			DB.execute(DBRoute.base, "INSERT INTO T_LIC_USERLICENSEGROUPBAK(FID, FUSERID, FGROUPID, FSYNCSTATUS, FSTATUS, FORGID) "
					+ "SELECT FID, FUSERID, FGROUPID, FSYNCSTATUS, FSTATUS, FORGID FROM T_LIC_USERLICENSEGROUP ");
		} catch (Exception e) {
			LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
			LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2", "bos-license-business"),
					ResManager.loadKDString("执行4.0许可数据升级前的数据备份异常，请检查用户许可分组数据。",
							"LicenseUpdateService_4", "bos-license-business"));
		}

		// 升级用户数据（异常不阻断）
		try {
			// 分组 40 → 13
			String sql4Group13 = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 13, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID = 40 ";
			// Each update moves rows to another group id and sets sync status 2 and status 0. The
			// statements run in this order, and a failure skips the ones after it.
			DB.execute(DBRoute.base, sql4Group13);
			// 分组 4、5、23、104、89、25、111、116 → 401
			String sql4Group401 = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 401, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ";
			DB.execute(DBRoute.base, sql4Group401);
			// 分组 34、87、88 → 406
			String sql4Group406 = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 406, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID IN(34, 87, 88) ";
			DB.execute(DBRoute.base, sql4Group406);
			// 分组 9 中用户类型含 3 的用户 → 412
			String sql4Group412 = "UPDATE " + userLicenseGroupTable + " SET FGROUPID = 412, FSYNCSTATUS = '2', FSTATUS = '0' "
					+ "WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ";
			// The LIKE patterns match type 3 anywhere in a comma-separated user type list: alone,
			// first, last or in the middle.
			DB.execute(DBRoute.base, sql4Group412);
			// 去掉用户分组关系重复的数据
			String sql4Group = "DELETE FROM " + userLicenseGroupTable + " WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM " + userLicenseGroupTable + " GROUP BY FUSERID, FGROUPID)T) ";
			// Merging groups can leave several rows for one user and group. Only the lowest FID
			// per pair is kept.
			DB.execute(DBRoute.base, sql4Group);
		} catch (Exception e) {
			LOG.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
			LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseUpdateService_2", "bos-license-business"),
					ResManager.loadKDString("执行4.0许可数据升级异常，请检查用户许可分组数据。",
							"LicenseUpdateService_5", "bos-license-business"));
		}
	}

	private void updateTempLicenseCache(boolean isExistNextCloudLic, boolean isShowWaterMark, boolean isTest,
			String sceneType) {
		// Flags are stored as 1/0 strings under the temporary-license cache type, or its trial
		// type in test mode. Failures are only logged.
		try {
			String typeStr = LicenseCacheMrg.getType4isTemporaryLicense();
			if (isTest) {
				// 测试许可使用单独的缓存类型
				typeStr = LicenseCacheMrg.getType4isTemporaryLicenseTrial();
			}
			Map<String, String> map = new HashMap<>(2);
			// 存在临时许可, 更新缓存
			map.put("isTemLic", isExistNextCloudLic ? "1" : "0");
			// 是否显示水印,用于前端显示
			map.put("isShowWaterMark", isShowWaterMark ? "1" : "0");
			// 场景类型 DEV开发、SIT集成、UAT验收、TEMP临时
			map.put("sceneType", sceneType == null ? "" : sceneType);

			LicenseCacheMrg.putCache(typeStr, map);
		} catch (Exception e) {
			LOG.error("更新临时许可缓存标记异常", e);
		}
	}

	/**
	 * Runs when other licenses exist but none matches this map. createLicenseEntity creates and
	 * saves the new license, then its details are recounted from synced users and saved again.
	 */
	private void updateLicenseEntity(Map<String, Object> contentMap, Map<String, Long> groupIdMap,
			Map<String, Object> group4Count, Map<String, Integer> unUsedCountMap, Set<String> notExistUserGroups,
			Map<String, Set<String>> groupWithModules, Map<String, Date> begindateMap, Map<String, Date> enddateMap)
			throws ParseException {
		// 新增明细行（分组）
		DynamicObject licDyn = createLicenseEntity(contentMap, groupIdMap, group4Count, unUsedCountMap,
				notExistUserGroups, groupWithModules, begindateMap, enddateMap);
		// Counts are keyed by group number, and groups returned by getLicenseGroup("2") are left
		// out.
		Map<String, Integer> uncountedUsers = this.getUnsyncedGroupCounts();
		// 按分组的已同步用户数更新授权人数，超出控制人数的分组记为异常
		for (DynamicObject licenseDetail : licDyn.getDynamicObjectCollection(this.licenseDetailEntry)) {
			// 取到当前分组
			Object group = licenseDetail.get("group");
			// A detail's group may be the raw Long id set by appendNewGroupDetails or a loaded
			// object. Both are resolved through groupIdMap.
			String groupNumber = this.findGroupNumberById(groupIdMap, group);
			if (null == groupNumber) {
				continue;
			}
			licenseDetail.set(BEGIN_DATE, begindateMap.get(groupNumber));
			licenseDetail.set(END_DATE, enddateMap.get(groupNumber));
			// remove() means each group's count is applied to only one detail row.
			Integer uncountedUser = uncountedUsers.remove(groupNumber);
			if (null == uncountedUser) {
				continue;
			}
			int unUserCount = uncountedUser.intValue();
			int totalCount = licenseDetail.getInt(TOTAL_COUNT);
			// When synced users exceed the total, the group id is flagged and the detail keeps its
			// creation counts. Example: total 5 with 7 synced is flagged; with 3 synced it gets
			// assigned 3 and remaining 2.
			if (unUserCount > totalCount) {
				// 超出异常
				Set<String> exceptionGroupIds = (Set<String>) resultMap.get("exceptionGroupIds");
				Object gid = groupIdMap.get(groupNumber);
				if (null != gid) {
					exceptionGroupIds.add(gid.toString());
				}
				continue;
			}
			licenseDetail.set(ASSIGNED_COUNT, unUserCount);
			licenseDetail.set(REMAIN_COUNT, totalCount - unUserCount);
		}
		// Uses update because appendNewGroupDetails has already saved this license.
		SaveServiceHelper.update(new DynamicObject[] { licDyn });
		this.collectExceptionGroupMsg();

	}

	/**
	 * Reverse lookup by value, linear in the map's size. Returns the first matching number, or
	 * null when the id is not found. The match needs the DynamicObject's id to be a Long.
	 */
	private String findGroupNumberById(Map<String, Long> groupIdMap, Object groupId) {
		Object tempGid = null;
		if (groupId instanceof Long) {
			tempGid = groupId;
		} else if (groupId instanceof DynamicObject) {
			tempGid = ((DynamicObject) groupId).get("id");
		}
		for (Map.Entry<String, Long> entry : groupIdMap.entrySet()) {
			if (entry.getValue().equals(tempGid)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private Object saveOrUpdateLicense(Map<String, Object> contentMap, Map<String, Long> groupIdMap,
			Map<String, Object> group4Count, Map<String, Integer> unUsedCountMap, Set<String> notExistUserGroups,
			Map<String, Set<String>> groupWithModules, Map<String, Date> begindateMap, Map<String, Date> enddateMap)
			throws ParseException {
		// Loads the license with this prodinstcode. If none exists it is created; otherwise its
		// base info and existing details are refreshed and missing groups are appended. Either way
		// the product instance id is returned.
		Object prodInstCode = contentMap.get("productInstanceID");
		QFilter filter = new QFilter("prodinstcode", "=", prodInstCode);
		DynamicObject[] licDyns = BusinessDataServiceHelper.load(this.licenseEntity, LICENSE_QUERY_FIELDS,
				filter.toArray());
		if (licDyns == null || licDyns.length == 0) {
			// 新增本地多许可信息
			createLicenseEntity(contentMap, groupIdMap, group4Count, unUsedCountMap, notExistUserGroups,
					groupWithModules, begindateMap, enddateMap);
			return prodInstCode;
		}
		DynamicObject licDyn = licDyns[0];
		fillLicenseBaseInfo(licDyn, contentMap);
		// Only the regUsers marker counts as temporary here. Trial maps are not recounted as
		// temporary.
		boolean isTL = TEMPORARY_LICENSE_REG_USERS.equals(contentMap.get("regUsers"));
		updateTemporaryLicenseTime2(groupIdMap, group4Count, unUsedCountMap, licDyn, isTL, notExistUserGroups,
				groupWithModules, begindateMap, enddateMap);
		appendNewGroupDetails(group4Count, groupIdMap, unUsedCountMap, licDyn, isTL, notExistUserGroups,
				groupWithModules, begindateMap, enddateMap);
		return prodInstCode;
	}

	private void updateExistingLicenseDetails(Map<String, Object> contentMap, Map<String, Long> groupIdMap,
			Map<String, Object> groupAll, DynamicObject licDyn, Set<String> notExistUserGroups,
			Map<String, Set<String>> groupWithModules, Map<String, Date> begindateMap, Map<String, Date> enddateMap,
			Map<String, Integer> groupCount) throws ParseException {
		// 更新当前许可信息
		this.fillLicenseBaseInfo(licDyn, contentMap);
		// Module numbers from all groups are loaded in one query. The number-to-ids map is first
		// seeded by buildGroupModuleMapping, so a few keys collect extra ids.
		Set<String> moduleNumbers = new HashSet<>(16);
		groupWithModules.forEach((k, v) -> moduleNumbers.addAll(v));
		DynamicObject[] modules = BusinessDataServiceHelper.load(MODULE_ENTITY, "id, number",
				new QFilter(NUMBER, "in", moduleNumbers).toArray());
		Map<String, Set<String>> moduleGroupIdMap = new HashMap<>(modules.length);
		this.buildGroupModuleMapping(moduleGroupIdMap);
		for (DynamicObject module : modules) {
			String number = module.getString(NUMBER);
			String id = module.getPkValue().toString();
			Set<String> moduleId = moduleGroupIdMap.computeIfAbsent(number, item -> new HashSet<>());
			moduleId.add(id);
		}
		// 是否允许清理空白分组
		boolean isDeleteBlankDetail = LicenseServiceUtil.isEnableDeleteBlankDetail();
		// 如果已存在许可分组信息则更新已存在及当前未绑定的分组信息
		Map<String, Integer> unUsedCountMap = this.getUnsyncedGroupCounts();
        List<DynamicObject> toUpdate = new ArrayList<>(10);
		Iterator<DynamicObject> it = licDyn.getDynamicObjectCollection(this.licenseDetailEntry).iterator();
		// Stored assigned counts of type-2 groups, used in fillLicenseGroupEntry when a group has
		// no synced count.
		Map<String, Integer> assignedMap = null;
		if (MapUtils.isNotEmpty(groupAll)) {
			assignedMap = this.queryAssignedCountsByNumber(groupAll.keySet());
		}
		while (it.hasNext()) {
			DynamicObject detail = it.next();
			DynamicObject group = detail.getDynamicObject("group");
			if (null == group) {
				// Rows without a group are dropped only when the blank-detail switch is on;
				// otherwise they are left as they are.
				if (isDeleteBlankDetail) {
					it.remove();
				}
				continue;
			}
			String number = group.getString(NUMBER);
			// Removing the number marks the group as present, so appendNewGroupDetails does not
			// add a second row for it.
			notExistUserGroups.remove(number);
			Integer unUserCount = unUsedCountMap.remove(number);
			// A group no longer in groupAll is removed from the license and reported as an
			// exception.
			if (Objects.isNull(groupAll.get(number))) {
				it.remove();
				// 集合分组
				Set<String> exceptionGroupIds = (Set<String>) resultMap.get("exceptionGroupIds");
				exceptionGroupIds.add(group.getPkValue().toString());
				continue;
			}
			Long groupIdLong = groupIdMap.get(number);
			// Groups without a known id keep their existing counts and dates.
			if (Objects.isNull(groupIdLong)) {
				continue;
			}
			// Edits the detail in place. These changes reach the database through the license save
			// in appendNewGroupDetails.
			this.fillLicenseGroupEntry(groupAll, toUpdate, detail, number, unUserCount, groupIdLong.toString(),
					groupWithModules, moduleGroupIdMap, begindateMap, enddateMap, assignedMap);
		}
		if (CollectionUtils.isNotEmpty(toUpdate)) {
			SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));
		}
		appendNewGroupDetails(groupAll, groupIdMap, groupCount, licDyn,
				TEMPORARY_LICENSE_REG_USERS.equals(contentMap.get("regUsers")), notExistUserGroups, groupWithModules,
				begindateMap, enddateMap);
		this.collectExceptionGroupMsg();
	}

    /**
     * Sets one detail's dates, counts and module app entries. The used count comes from synced
     * users, else the type-2 assigned count, else 0. Assigned is capped at the total and remaining
     * floored at 0. Example: total 10 with 12 used gives assigned 10, remaining 0, and flags the
     * group.
     */
    private void fillLicenseGroupEntry(Map<String, Object> groupAll, List<DynamicObject> toUpdate,
        DynamicObject detail, String number, Integer unUserCount, String groupIdLong,
                                       Map<String, Set<String>> groupWithModules, Map<String, Set<String>> moduleGroupIdMap,
                                       Map<String, Date> begindateMap, Map<String, Date> enddateMap,
                                       Map<String, Integer> assignedMap) {
		// 更新分组的控制人数及授权人数
		detail.set(BEGIN_DATE, begindateMap.get(number));
		detail.set(END_DATE, enddateMap.get(number));
		Object groupVal = groupAll.get(number);
		// Zeroes the counts and flags the group when groupAll has no total for this number.
		if (Objects.isNull(groupVal)) {
			detail.set(TOTAL_COUNT, 0);
			detail.set(ASSIGNED_COUNT, 0);
			detail.set(REMAIN_COUNT, 0);
			Set<String> exceptionGroupIds = (Set<String>) resultMap.get("exceptionGroupIds");
			exceptionGroupIds.add(groupIdLong);
			return;
		}
		int assignedCount = 0;
		if (assignedMap != null) {
			Integer assignedObj = assignedMap.get(number);
			assignedCount = null == assignedObj ? 0 : assignedObj.intValue();
		}
		Integer unUsed = null == unUserCount ? assignedCount : unUserCount.intValue();
		int totalCount = Integer.parseInt(groupVal.toString());
		if (unUsed > totalCount) { // 若已用人数 > 总人数则说明超出 需要处理提示信息
			Set<String> exceptionGroupIds = (Set<String>) resultMap.get("exceptionGroupIds");

			exceptionGroupIds.add(groupIdLong); // 绑定异常分组 提示给前端
		}
		detail.set(TOTAL_COUNT, totalCount); // 分组的控制人数
		detail.set(ASSIGNED_COUNT, unUsed > totalCount ? totalCount : unUsed); // 分组的授权人数
		int remainCount = totalCount - unUsed;
		detail.set(REMAIN_COUNT, remainCount > 0 ? remainCount : 0);
        DynamicObjectCollection appsCollection = detail.getDynamicObjectCollection(this.licenseGroupAppsEntry);
        DynamicObjectType entryType = appsCollection.getDynamicObjectType();
        // App entries are rebuilt from scratch on every sync, so modules no longer listed
        // disappear.
        appsCollection.clear();

        // 构造分组-模块对应信息
        Map<String, Map<String, Object>> module2InfoMap = getGroup2Module2Info().get(number);
        Set<String> groupModuleNumbers = groupWithModules.get(number);
        // A module gets app entries only when the group lists it, the lookup has ids for it and
        // group2Module2Info has data for it.
        if (groupModuleNumbers != null && !groupModuleNumbers.isEmpty() && module2InfoMap != null) {
            for (String moduleNumber : groupModuleNumbers) {
                Set<String> moduleIds = moduleGroupIdMap.get(moduleNumber);
                Map<String, Object> data = module2InfoMap.get(moduleNumber);
                if (moduleIds != null && !moduleIds.isEmpty() && data != null && !module2InfoMap.isEmpty()) {
                    // Module-level dates win over the group's dates.
                    Object beginDate = data.get("begindate") != null ? data.get("begindate") : begindateMap.get(number);
                    Object endDate = data.get("enddate") != null ? data.get("enddate") : enddateMap.get(number);
                    for (String moduleId : moduleIds) {
                        // Skips blank ids, including the null that buildGroupModuleMapping adds
                        // for an unknown number.
                        if (StringUtils.isBlank(moduleId)) {
                            continue;
                        }
                        DynamicObject appEntry = new DynamicObject(entryType);
                        appEntry.set(MODULE, Long.valueOf(moduleId));
                        appEntry.set("modulebegindate", beginDate);
                        appEntry.set("moduleenddate", endDate);
                        appsCollection.add(appEntry);
                    }
                }
            }
        }
    }

    /**
     * Changes only rows whose sync status differs and mirrors it into status: "1" for sync status
     * 1, else "0". Changed rows are queued in toUpdate, and the result says whether any changed; a
     * null or empty list returns false.
     */
    private boolean updateSyncStatus(List<DynamicObject> mappingList, List<DynamicObject> toUpdate, int syncStatus) {
        if (CollectionUtils.isEmpty(mappingList)) {
            return false;
        }
        boolean hasChange = false;
        for (DynamicObject mapping : mappingList) {
            if (syncStatus == mapping.getInt(SYNC_STATUS)) {
                continue;
            }
            hasChange = true;
            mapping.set(SYNC_STATUS, syncStatus);
            mapping.set("status", syncStatus == 1 ? "1" : "0");
            toUpdate.add(mapping);
        }
        return hasChange;
    }

	/**
	 * Counts user-group rows with sync status 1 per group, across all orgs, keyed by group number.
	 * Groups with no number, or whose id is in the type-2 group map, are skipped. Returns an empty
	 * map when no group numbers are known.
	 */
	private Map<String, Integer> getUnsyncedGroupCounts() {
		// This map's keys are group ids as strings, hence the String.valueOf in the check below.
		Map<String, String> licenseGrp = LicenseGroupUtil.getLicenseGroup("2");
		Map<Long, String> idNumbers = LicenseGroupUtil.getAllGroupIdAndNumber();
		if (null == idNumbers || idNumbers.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, Integer> attachMap = new HashMap<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT fgroupid, count(1) fcount FROM T_LIC_USERLICENSEGROUP WHERE fsyncstatus = '1' ");
		sqlBuilder.append(" GROUP BY fgroupid");
		DB.query(DBRoute.base, sqlBuilder, rs -> {
			while (rs.next()) {
				Long gid = rs.getLong("fgroupid");
				String number = idNumbers.get(gid);
				if (StringUtils.isBlank(number) || licenseGrp.containsKey(String.valueOf(gid))) {
					continue;
				}
				attachMap.put(number, rs.getInt("fcount"));
			}
			return null;
		});
		return attachMap;
	}

	/**
	 * 更新临时许可到期时间
	 *
	 * @param contentMap 用户本地许可证信息
	 */
	private void updateTemporaryLicenseTime(Map<String, Object> contentMap) throws ParseException {
		// Prefers licCreateDate and falls back to createDate when it is missing or blank. With
		// neither, the cache is left unchanged.
		Object licCreateDateStrObj = contentMap.get("licCreateDate");
		if (null == licCreateDateStrObj || StringUtils.isBlank(licCreateDateStrObj.toString())) {
			licCreateDateStrObj = contentMap.get("createDate");
		}
		if (null == licCreateDateStrObj) {
			return;
		}
		Date licCreateDate = parseObject2Date(licCreateDateStrObj);
		// 创建日期后三个月
		Calendar rightNow = new GregorianCalendar();
		rightNow.setTime(licCreateDate);
		// Expiry is the creation date plus three calendar months, cached as epoch milliseconds
		// under temtime. Example: the 31st of a month moved into a 30-day month lands on the 30th.
		rightNow.add(Calendar.MONTH, 3);
		LicenseCacheMrg.putCache(LicenseCacheMrg.getType4IsCtrlAmount(), "temtime",
				String.valueOf(rightNow.getTime().getTime()));
	}

	private DynamicObject createLicenseEntity(Map<String, Object> contentMap, Map<String, Long> groupIdMap,
			Map<String, Object> group4Count, Map<String, Integer> unUsedCountMap, Set<String> notExistUserGroups,
			Map<String, Set<String>> groupWithModules, Map<String, Date> begindateMap, Map<String, Date> enddateMap)
			throws ParseException {
		// Entity type comes from licenseEntity, so test mode builds a trial license.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(licenseEntity);
		DynamicObject licDyn = new DynamicObject(entityType);
		// activedate and prodinstcode are set only on creation. fillLicenseBaseInfo sets the rest
		// and also runs on updates.
		licDyn.set("activedate", parseObject2Date(contentMap.get("createDate")));
		licDyn.set("prodinstcode", contentMap.get("productInstanceID"));
		licDyn.set("product", contentMap.get("productID"));
		licDyn.set("softwarecode", contentMap.get("softwareCode"));
		fillLicenseBaseInfo(licDyn, contentMap);
		// appendNewGroupDetails saves the license, so the object returned is already stored.
		appendNewGroupDetails(group4Count, groupIdMap, unUsedCountMap, licDyn,
				TEMPORARY_LICENSE_REG_USERS.equals(contentMap.get("regUsers")), notExistUserGroups, groupWithModules, begindateMap,
				enddateMap);
		return licDyn;
	}

	/**
	 * 填充许可基础信息，包括产品版本、行业、过期时间、名称等信息
	 */
	private void fillLicenseBaseInfo(DynamicObject licDyn, Map<String, Object> contentMap) throws ParseException {
		// A null or unparsable expireDate gives the current time, because parseObject2EndDate logs
		// the error and returns its untouched calendar.
		licDyn.set("expdate", parseObject2EndDate(contentMap.get("expireDate")));
		licDyn.set("industry", contentMap.get("industry"));
		licDyn.set("productversion", contentMap.get("productVersion"));
		// 已注册用户为用户名称
		licDyn.set("productno", contentMap.get("userName"));
		licDyn.set("softwarecode", contentMap.get("softwareCode"));
		// 软件产品
		Object softwareNameObj = contentMap.get("softwareName");
		licDyn.set("name", softwareNameObj);
		Object tidObj = contentMap.get("tid");
		if (null != tidObj) {
			licDyn.set("tid", tidObj);
		}
		Object productTagObj = contentMap.get("productTag");
		// productTag defaults to "default" and is used only for the KBC product lookup.
		String productTag = productTagObj == null ? "default" : productTagObj.toString();
		Object sourceObj = contentMap.get("source");
		boolean isFromKBC = sourceObj != null && sourceObj.toString().contains("KBC");
		boolean isTL = TEMPORARY_LICENSE_REG_USERS.equals(contentMap.get("regUsers"));
		if (isTL) {
			// Temporary licenses use a fixed software name for softwarename and the product
			// lookup, while name keeps the map's own value.
			softwareNameObj = "kingdee eas nextcloud V1.0";
		}
		if (softwareNameObj != null) {
			licDyn.set("softwarename", softwareNameObj);
			// 软件产品ID
			QFilter filter = new QFilter("prodnumber", "=", softwareNameObj.toString());
			if (isFromKBC) {
				filter = new QFilter("producttag", "=", productTag);
			}
			DynamicObjectCollection query = QueryServiceHelper.query("lic_isvprod", "id", filter.toArray());
			if (query != null && query.size() == 1) {
				licDyn.set("prodid", query.get(0).getString("id"));
			}
		}
		// 判断是否是试用
		boolean isTrial = isTrial(contentMap, isFromKBC);
		// 试用、临时许可 SceneType TEMP,否则读取本来的
		licDyn.set("scenetype", isTrial || isTL ? "TEMP" : contentMap.get("sceneType"));
		// 1-正常，2-试用
		licDyn.set("type", isTrial ? 2 : 1);
	}

    /**
     * 判断是否是试用许可
     */
    public static boolean isTrial(Map<String, Object> contentMap, boolean isFromKBC) {
        // true-试用，否则正常
        boolean isTrial = false;
        // An explicit trial=true wins. Otherwise the type code decides: KBC sources treat 0, 2 and
        // 3 as trial, others treat 1 and 2. Example: type 1 is trial for a non-KBC map but normal
        // for a KBC one.
        Object trialObj = contentMap.get("trial");
        if (null != trialObj) {
            isTrial = Boolean.parseBoolean(trialObj.toString());
        }

        Object activeTypeObj = contentMap.get("type");
        if (null != activeTypeObj && !isTrial) {
            if (isFromKBC) {
                isTrial = "0".equals(String.valueOf(activeTypeObj)) || "2".equals(String.valueOf(activeTypeObj)) || "3".equals(String.valueOf(activeTypeObj));
            } else {
                isTrial = "1".equals(String.valueOf(activeTypeObj)) || "2".equals(String.valueOf(activeTypeObj));
            }
        }
        return isTrial;
    }

    /**
     * 将对象转换为日期对象，遵循"yyyy-MM-dd"固定格式，以结束日期形式体现
     */
    public static Date parseObject2EndDate(Object dateObj) {
        // Truncates the timestamp to its date, then sets 23:59:59 in the default time zone.
        // Milliseconds stay 0 from the truncation.
        DateFormat to = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date from2To = null;
        Calendar instance = Calendar.getInstance();
        try {
            from2To = from.parse(dateObj.toString());
            from2To = to.parse(to.format(from2To));
            instance.setTime(from2To);
            instance.set(Calendar.HOUR_OF_DAY, 23);
            instance.set(Calendar.MINUTE, 59);
            instance.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            LOG.error("日期转换异常", e);
        }
        // On any failure, null input included, the calendar still holds the current time, so the
        // method returns now instead of throwing.
        return instance.getTime();
    }

    /**
     * Reads stored assigned counts of type-2 groups by group number. It always reads
     * t_lic_licensedetail, whatever the test mode. If a number has several detail rows the last
     * one read wins, and empty input returns an empty map that can be modified.
     */
    private Map<String, Integer> queryAssignedCountsByNumber(Collection<String> numbers) {
        Map<String, Integer> attachMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(numbers)) {
            return attachMap;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber, fassignedcount from t_lic_group a inner join t_lic_licensedetail b on a.fid "
                + " = b.fgroupid  where a.ftype ='2' and ");
        sql.appendIn("fnumber", new ArrayList<Object>(numbers));
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                attachMap.put(rs.getString("fnumber"), rs.getInt("fassignedcount"));
            }
            return true;
        });
        return attachMap;
    }

	/**
	 * 更新已有许可明细的控制人数、授权人数及分组模块
	 *
	 * @param groupIdMap            分组Id映射
	 * @param group4Count           分组对应的控制人数
	 * @param unUsedCountMap        分组对应的使用数
	 * @param licDyn                许可
	 * @param isTemLic              是否临时许可
	 * @param notExistUserGroup     尚未存在于许可明细的分组
	 */
	private void updateTemporaryLicenseTime2(Map<String, Long> groupIdMap, Map<String, Object> group4Count,
			Map<String, Integer> unUsedCountMap, DynamicObject licDyn, boolean isTemLic, Set<String> notExistUserGroup,
			Map<String, Set<String>> groupWithModules, Map<String, Date> begindateMap, Map<String, Date> enddateMap) {

		DynamicObjectCollection licenseDetails = licDyn.getDynamicObjectCollection(this.licenseDetailEntry);

		// licenseDetails 对应分组的使用数
		Map<String, Integer> userCountMap = new HashMap<>(16);
        // Type-2 assigned counts come first below, for temporary licenses as an overlay and for
        // others ahead of unUsedCountMap.
        Map<String, Integer> assignedCountMap = this.queryAssignedCountsByNumber(group4Count.keySet());
		// For temporary licenses, used counts are recounted from synced users of the groups
		// already on the license, then overlaid with the type-2 assigned counts.
		if (isTemLic && CollectionUtils.isNotEmpty(licenseDetails)) {
			Set<String> numbers = new HashSet<>(licenseDetails.size());
			for (DynamicObject detail : licenseDetails) {
				String number = detail.getDynamicObject("group").getString(NUMBER);
				numbers.add(number);
			}
			userCountMap = this.countSyncedByGroupNumbers(numbers);
			userCountMap.putAll(assignedCountMap);
		}
        Set<String> moduleNumbers = new HashSet<>(16);
        groupWithModules.forEach((k,v)->moduleNumbers.addAll(v));
        DynamicObject[] modules = BusinessDataServiceHelper.load(
                MODULE_ENTITY, "id, number", new QFilter(NUMBER, "in", moduleNumbers).toArray());
        // The same module lookup as in updateExistingLicenseDetails, seeded with the fixed
        // mappings.
        Map<String, Set<String>> moduleGroupIdMap = new HashMap<>(modules.length);
        this.buildGroupModuleMapping(moduleGroupIdMap);
        for (DynamicObject module : modules) {
            String number = module.getString(NUMBER);
            String id = module.getPkValue().toString();
            Set<String> moduleId = moduleGroupIdMap.computeIfAbsent(number, item -> new HashSet<>());
            moduleId.add(id);
        }
		Iterator<DynamicObject> it = licenseDetails.iterator();
		while (it.hasNext()) {
			DynamicObject detail = it.next();
			DynamicObject group = detail.getDynamicObject("group");
			// Rows without a group are always removed here, whatever the blank-detail switch says.
			if (group == null) {
				it.remove();
				continue;
			}
			String number = group.getString(NUMBER);
			// A group is kept only when it has both a total in group4Count and an entry in
			// unUsedCountMap. Otherwise its counts are zeroed and the row is removed.
			if (group4Count.get(number) != null && unUsedCountMap.get(number) != null) {
				Integer totalCount = Integer.valueOf(group4Count.get(number).toString());
				detail.set("totalcount", totalCount);
				Integer unUseObj = assignedCountMap.get(number);
				// Example: total 20, no type-2 count and 5 in unUsedCountMap gives assigned 5 and
				// remaining 15. Remaining is not clamped at zero here.
				int unUserCount = null == unUseObj ? Integer.parseInt(unUsedCountMap.get(number).toString()) : unUseObj.intValue();
				if (isTemLic) {
					// For temporary licenses the recounted value replaces the one chosen above.
					unUserCount = userCountMap.get(number);
				}
				detail.set(ASSIGNED_COUNT, unUserCount);
				detail.set(REMAIN_COUNT, totalCount.intValue() - unUserCount);
                detail.set(BEGIN_DATE, begindateMap.get(number));
                detail.set(END_DATE, enddateMap.get(number));

                // 构造分组-模块对应信息
                DynamicObjectCollection appsCollection = detail.getDynamicObjectCollection(this.licenseGroupAppsEntry);
                DynamicObjectType entryType = appsCollection.getDynamicObjectType();
                // App entries are cleared and rebuilt only for groups that are kept.
                appsCollection.clear();

                Set<String> groupModuleNumbers = groupWithModules.get(number);
                Map<String, Map<String, Object>> module2InfoMap = this.getGroup2Module2Info().get(number);
                if (groupModuleNumbers != null && !groupModuleNumbers.isEmpty() && module2InfoMap != null && !module2InfoMap.isEmpty()) {
                    for (String moduleNumber : groupModuleNumbers) {
                        Set<String> moduleIds = moduleGroupIdMap.get(moduleNumber);
                        Map<String, Object> data = module2InfoMap.get(moduleNumber);
                        if (moduleIds == null || moduleIds.isEmpty() || data == null)
							continue;
                        // Module-level dates win over the group's dates.
                        Object beginDate = data.get("begindate") != null ? data.get("begindate") : begindateMap.get(number);
                        Object endDate = data.get("enddate") != null ? data.get("enddate") : enddateMap.get(number);
                        for (String moduleId : moduleIds) {
                            DynamicObject appEntry = new DynamicObject(entryType);
                            appEntry.set(MODULE, Long.valueOf(moduleId));
                            appEntry.set("modulebegindate", beginDate);
                            appEntry.set("moduleenddate", endDate);
                            appsCollection.add(appEntry);
                        }
                    }
                }
			} else {
				detail.set("totalcount", 0);
				detail.set(ASSIGNED_COUNT, 0);
				detail.set(REMAIN_COUNT, 0);
				it.remove();
			}
            // Every visited group, kept or removed, leaves notExistUserGroup, so
            // appendNewGroupDetails will not add back a group dropped here.
            notExistUserGroup.remove(number);
		}

	}

    /**
     * Adds one detail row per number left in notExistUserGroups, taking counts from groupAll and
     * unUsedCountMap (0 when absent). Then saves the whole license, which also stores callers'
     * edits to existing rows.
     */
    private void appendNewGroupDetails(Map<String, Object> groupAll, Map<String, Long> groupIdMap,
        Map<String, Integer> unUsedCountMap, DynamicObject licDyn, boolean isTemLic, Set<String> notExistUserGroups,
        Map<String, Set<String>> groupWithModules, Map<String, Date> begindateMap, Map<String, Date> enddateMap) {
        DynamicObjectCollection licenseDetails = licDyn.getDynamicObjectCollection(this.licenseDetailEntry);
        DynamicObjectType subEntryType = licenseDetails.getDynamicObjectType();
        Set<String> moduleNumbers = new HashSet<>(16);
        groupWithModules.forEach((k, v) -> moduleNumbers.addAll(v));
        DynamicObject[] modules = BusinessDataServiceHelper.load(
            MODULE_ENTITY, "id, number", new QFilter(NUMBER, "in", moduleNumbers).toArray());
        Map<String, Set<String>> moduleGroupIdMap = new HashMap<>(modules.length);
        this.buildGroupModuleMapping(moduleGroupIdMap);
        for (DynamicObject module : modules) {
            String number = module.getString(NUMBER);
            String id = module.getPkValue().toString();
            Set<String> moduleId = moduleGroupIdMap.computeIfAbsent(number, item -> new HashSet<>());
            moduleId.add(id);
        }
		for (String number : notExistUserGroups) {
			DynamicObject detail = new DynamicObject(subEntryType);
			int totalCount = 0;
			if (groupAll.containsKey(number)) {
				totalCount = Integer.parseInt(groupAll.get(number).toString());
			}
			int unUseCount = 0;
			if (unUsedCountMap.containsKey(number)) {
				unUseCount = Integer.parseInt(unUsedCountMap.get(number).toString());
			}
			Long longValue = groupIdMap.get(number);
			// Groups with no known id, or id 0, are skipped and an admin log entry is written,
			// rather than storing a row with no group.
			if (null == longValue || longValue.equals(0L)) {
                LicenseServiceHelper.addLog(
                    ResManager.loadKDString("更新许可", "LicenseUpdateService_6", "bos-license-business"),
                        String.format(
                            ResManager.loadKDString("当前程序无法识别分组编码为 %1$s 的分组，请管理员确认程序版本是否可用。",
                                                    "LicenseUpdateService_7", "bos-license-business"),
                            number));
				continue;
			}
			// group is set as the raw Long id, which is why findGroupNumberById accepts a Long.
			detail.set("group", longValue);
			detail.set("totalcount", totalCount);
			detail.set("assignedcount", unUseCount);
			// Example: total 50 with 8 used gives remaining 42. With no total and 8 used,
			// remaining would be -8.
			detail.set("remaincount", totalCount - unUseCount);
                detail.set(BEGIN_DATE, begindateMap.get(number));
                detail.set(END_DATE, enddateMap.get(number));

                // 构造分组-模块对应信息
                DynamicObjectCollection appsCollection = detail.getDynamicObjectCollection(this.licenseGroupAppsEntry);
                DynamicObjectType entryType = appsCollection.getDynamicObjectType();

                Set<String> groupModuleNumbers = groupWithModules.get(number);
                Map<String, Map<String, Object>> module2InfoMap = this.getGroup2Module2Info().get(number);
                if (groupModuleNumbers != null && !groupModuleNumbers.isEmpty() && module2InfoMap != null && !module2InfoMap.isEmpty()) {
                    for (String moduleNumber : groupModuleNumbers) {
                        Set<String> moduleIds = moduleGroupIdMap.get(moduleNumber);
                        Map<String, Object> data = module2InfoMap.get(moduleNumber);
                        // Here an empty info map also skips the module, and blank ids are skipped
                        // below.
                        if (moduleIds == null || moduleIds.isEmpty() || data == null || data.isEmpty())
							continue;
                        Object beginDate = data.get("begindate") != null ? data.get("begindate") : begindateMap.get(number);
                        Object endDate = data.get("enddate") != null ? data.get("enddate") : enddateMap.get(number);
                        for (String moduleId : moduleIds) {
                            if (StringUtils.isBlank(moduleId)) {
                                continue;
                            }
                            DynamicObject appEntry = new DynamicObject(entryType);
                            appEntry.set(MODULE, Long.valueOf(moduleId));
                            appEntry.set("modulebegindate", beginDate);
                            appEntry.set("moduleenddate", endDate);
                            appsCollection.add(appEntry);
                        }
                    }
                }

			licenseDetails.add(detail);
		}
        // Saves with the license's own entity type, so trial and normal licenses each go to their
        // own tables.
        SaveServiceHelper.save(licDyn.getDataEntityType(), new DynamicObject[] { licDyn });
    }

    /**
     * 将对象转换为日期对象，遵循"yyyy-MM-dd"固定格式
     *
     * @param dateObj
     *            输入的时间戳，例如：2016-06-30 00:00:00
     * @return "yyyy-MM-dd"时间，例如：2016-06-30
     * @throws ParseException
     *             (可能格式转换异常)
     */
    public static Date parseObject2Date(Object dateObj) throws ParseException {
        // Parses the full timestamp, then formats and reparses it as a date, which sets the time
        // to midnight in the default zone. Unlike parseObject2EndDate, null or bad input throws.
        DateFormat to = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date from2To = from.parse(dateObj.toString());
        from2To = to.parse(to.format(from2To));
        return from2To;
    }

    /**
     * Every requested number starts at 0, so groups with no synced users still get an entry. An
     * empty input, or no known group ids, returns an empty map that cannot be modified.
     */
    private Map<String, Integer> countSyncedByGroupNumbers(Collection<String> numbers) {
        if (CollectionUtils.isEmpty(numbers)) {
            return Collections.emptyMap();
        }
        Map<Long, String> idNumbers = LicenseGroupUtil.getAllGroupIdAndNumber();
        if (null == idNumbers || idNumbers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Integer> attachMap = new HashMap<>(numbers.size());
        for (String number : numbers) {
            attachMap.put(number, 0);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT fgroupid, count(1) fcount FROM T_LIC_USERLICENSEGROUP WHERE fsyncstatus = '1' AND ");
        sqlBuilder.appendIn("fgroupid", idNumbers.entrySet().stream().filter(e -> numbers.contains(e.getValue())).map(Map.Entry::getKey).toArray());
        sqlBuilder.append(" GROUP BY fgroupid");
        DB.query(DBRoute.base, sqlBuilder, rs -> {
            while (rs.next()) {
                String number = idNumbers.get(rs.getLong("fgroupid"));
                if (StringUtils.isBlank(number)) {
                    continue;
                }
                attachMap.put(number, rs.getInt("fcount"));
            }
            return null;
        });
        return attachMap;
    }

	/**
	 * Builds the message from the flagged ids, using each group's name or "id = <id>" when none is
	 * found, joined by full-width commas. The trailing comma is removed.
	 */
	private void collectExceptionGroupMsg() {
		Set<String> exceptionGroupIds = (Set<String>) resultMap.get("exceptionGroupIds");
		if (CollectionUtils.isEmpty(exceptionGroupIds)) {
			return;
		}
		StringBuilder exceptionGroupMsg = new StringBuilder(ResManager.loadKDString("同步许可部分分组异常，异常分组为：",
				"LicenseUpdateService_1", "bos-license-business"));
		for (String groupId : exceptionGroupIds) {
			// 添加至提示弹出框
			String name = (String) LicenseGroupUtil.getLicenseGroup(null).get(groupId);
			if (StringUtils.isNotBlank(name)) {
				exceptionGroupMsg.append(name).append('，');
			} else {
				// 没找到分组,则为脏数据
				exceptionGroupMsg.append("id = ").append(groupId).append('，');
			}
		}
		exceptionGroupMsg.deleteCharAt(exceptionGroupMsg.length() - 1);
		// Stores the StringBuilder itself, not a String. The id set is then replaced with an empty
		// one, so each call reports only groups flagged since the last call.
		resultMap.put("exceptionGroupMsg", exceptionGroupMsg);
		resultMap.put("exceptionGroupIds", new HashSet<String>(16));
	}

    /**
     * Seeds the module-number-to-ids map with fixed merges. DPA also holds the OCBMALL id, BBC
     * also OCBSOC, MDR also DMA and OCDMA, SAA also OCSAA; TRA and EXP hold only the KDEM id. A
     * number missing from the module table adds a null element.
     */
    private void buildGroupModuleMapping(Map<String, Set<String>> moduleGroupMapping) {
        Map<String, String> number2Id = new HashMap<>(PRODUCT_NUMBERS.length);
        DynamicObjectCollection modules = QueryServiceHelper.query(MODULE_ENTITY, "id,number",
            new QFilter[] {new QFilter("number", "in", PRODUCT_NUMBERS)});
        for (DynamicObject module : modules) {
            number2Id.put(module.getString(NUMBER), module.getString("id"));
        }
        moduleGroupMapping.computeIfAbsent("DPA", k -> new HashSet<>(2)).add(number2Id.get("DPA"));
        moduleGroupMapping.computeIfAbsent("DPA", k -> new HashSet<>(2)).add(number2Id.get("OCBMALL"));
        moduleGroupMapping.computeIfAbsent("BBC", k -> new HashSet<>(2)).add(number2Id.get("BBC"));
        moduleGroupMapping.computeIfAbsent("BBC", k -> new HashSet<>(2)).add(number2Id.get("OCBSOC"));
        moduleGroupMapping.computeIfAbsent("MDR", k -> new HashSet<>(2)).add(number2Id.get("MDR"));
        moduleGroupMapping.computeIfAbsent("MDR", k -> new HashSet<>(2)).add(number2Id.get("DMA"));
        moduleGroupMapping.computeIfAbsent("MDR", k -> new HashSet<>(2)).add(number2Id.get("OCDMA"));
        moduleGroupMapping.computeIfAbsent("TRA", k -> new HashSet<>(2)).add(number2Id.get("KDEM"));
        moduleGroupMapping.computeIfAbsent("EXP", k -> new HashSet<>(2)).add(number2Id.get("KDEM"));
        moduleGroupMapping.computeIfAbsent("SAA", k -> new HashSet<>(2)).add(number2Id.get("SAA"));
        moduleGroupMapping.computeIfAbsent("SAA", k -> new HashSet<>(2)).add(number2Id.get("OCSAA"));
    }

    /**
     * 许可数据升级，补齐分组下模块
     */
    public static void updateLicenseGroupModule() {
        // 1、根据业务组件关联映射的模块更新新增字段模块
        List<Object[]> params = new ArrayList<>();
        // 初始化模块编码和ID的映射关系
        Map<String, Long> module2Id = loadModuleIdsByNumber();
        // Selects group-app rows whose module id is null or zero, with their business app id, so
        // the module can be worked out from the app.
        String sql = "select ld.fgroupid fgroupid, lga.fdetailid fdetailid, fbizappid from t_lic_licensedetail ld inner join t_lic_licensegroupapps lga on ld.fentryid = lga.fentryid where fmoduleid is null or fmoduleid = 0";
        // Reads on the basedata route, while module lookups and inserts use base. A failure ends
        // the scan and is only logged; parameters gathered so far are still applied.
        try (DataSet dataSet = DB.queryDataSet(LicenseUpdateService.class.getName(), DBRoute.basedata, sql, new Object[0])) {
            for (Row row : dataSet) {
                Long detailId = row.getLong("fdetailid");
                String bizappId = row.getString("fbizappid");
                // Apps the metadata cache does not know are skipped.
                String number = AppMetadataCache.getAppNumberById(bizappId);
                if (StringUtils.isEmpty(number)) {
                    continue;
                }
                // 根据模块编码=业务组件编码映射表获取模块Id
                Long moduleId = getOrCreateModuleId(bizappId, number, module2Id);
                if (moduleId != null) {
                    Object[] param = new Object[] {moduleId, detailId};
                    params.add(param);
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        }

        if (params != null && params.size() > 0) {
        // Batch update keyed by detail id, one parameter pair per row found.
        String sql2 = "update t_lic_licensegroupapps set fmoduleid = ? where fdetailid = ?";
        DB.executeBatch(DBRoute.basedata, sql2, params);
        }

        // 2、同步未存在的应用到模块中
        List<DynamicObject> save = new ArrayList<>(64);
        // Second pass: each app row that matches the isv and master filters and has a zh_CN name
        // gets a module, if its upper-cased number has none yet.
        String sqls = "select app.fnumber fnumber, appl.fname fname from t_meta_bizapp app "
               + "INNER JOIN t_meta_bizapp_l appl ON app.fid = appl.fid "
               + "where fisv = 'kingdee' and fmasterid = ' ' and appl.flocaleid = 'zh_CN';";
        try (DataSet dataSet = DB.queryDataSet(LicenseUpdateService.class.getName(), DBRoute.meta, sqls, new Object[0])) {
                for (Row row : dataSet) {
                    // 软件业务组件信息同步
                    String number = row.getString("fnumber").toUpperCase(Locale.ENGLISH);
                    String name = row.getString("fname");
                    // module2Id already holds the modules created in the first pass, so those apps
                    // are not inserted twice.
                    if (module2Id.get(number) != null) {
                        continue;
                    }
                    Long longID = generateModuleId();
                    insertModuleRecord(longID, number.toUpperCase(Locale.ENGLISH), name);
                    module2Id.put(number, longID);
                }
            if (!save.isEmpty()) {
            SaveServiceHelper.save(save.toArray(new DynamicObject[] {}));
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    private static long generateModuleId() {
        String tableName = "t_lic_module";
        int size = 1;
        // Draws one id from the t_lic_module id sequence.
        return DB.genLongIds(tableName, size)[0];
    }

    private static Map<String, Long> loadModuleIdsByNumber() {
        String sql = "select fid, fnumber from t_lic_module;";
        // Keys are upper-cased module numbers, matching the upper-casing every lookup applies.
        return (Map<String, Long>)DB.query(DBRoute.base, sql, rs -> {
            Map<String, Long> moduleIdsByNumberMap = new HashMap<>(128);
            while (rs.next()) {
                String number = rs.getString("fnumber").toUpperCase(Locale.ENGLISH);
                Long moudleId = rs.getLong("fid");
                moduleIdsByNumberMap.put(number, moudleId);
            }
            return moduleIdsByNumberMap;
    });
    }

    private static Long getOrCreateModuleId(String bizappId,String number, Map<String, Long> module2Id) {
        // Falls back to the app number from bizappId when number is blank, and returns null if it
        // is still blank.
        if (StringUtils.isBlank(number)) {
            number = AppMetadataCache.getAppNumberById(bizappId);
            if (!StringUtils.isBlank(number)) {
                number = number.toUpperCase(Locale.ENGLISH);
            }
        }
        if (StringUtils.isBlank(number)) {
            return null;
        }
        Long moduleId = module2Id.get(number.toUpperCase(Locale.ENGLISH));
        // A missing module is created using the app's name, or the number itself when the app
        // cannot be found. The new id then goes into module2Id.
        if (moduleId == null) {
            // 映射表中没有对应模块，则在模块表创建一行数据，名称取应用名称
            AppInfo app = null;
            try {
                // The app lookup uses the lower-cased number, while module numbers are stored
                // upper-cased.
                app = AppMetadataCache.getAppInfoByNumber(number.toLowerCase(Locale.ENGLISH));
            } catch (Exception e) {
                LOG.error("编码为" + number + "的应用找不到", e);
            }
            LocaleString name;
            if (app == null) {
                name = new LocaleString(number);
            } else {
                name = app.getName();
            }
            // 生成模块Id
            moduleId = generateModuleId();
            insertModuleRecord(moduleId, number.toUpperCase(Locale.ENGLISH), name.toString());
            // 更新映射
            module2Id.put(number.toUpperCase(Locale.ENGLISH), moduleId);
        }
        return moduleId;
    }

    /**
     * Inserts the module with group id 0, then a zh_CN name row with a generated string pk. The
     * two statements run separately on the base route.
     */
    private static void insertModuleRecord(Long moduleId, String number, String name) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("INSERT INTO t_lic_module(fid, fnumber, fgroupid) VALUES (?, ?, 0);", moduleId, number);
        DB.execute(DBRoute.base, sql);
        SqlBuilder sqlLang = new SqlBuilder();
        sqlLang.append("INSERT INTO t_lic_module_l(fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?);",
            DB.genStringId("t_lic_module_l"), moduleId, name);
        DB.execute(DBRoute.base, sqlLang);
    }

    /**
     * Weights for buildSceneTypePriorityQueue, filled once in the static block.
     */
    private static final Map<String, Integer> SCENE_TYPE_PRIORITY = new HashMap<>();
    static {
        SCENE_TYPE_PRIORITY.put("DEV", 100000);
        SCENE_TYPE_PRIORITY.put("SIT", 10000);
        SCENE_TYPE_PRIORITY.put("UAT", 1000);
        SCENE_TYPE_PRIORITY.put("TEMP", 100);
        SCENE_TYPE_PRIORITY.put("PRD", 10);
    }

    /**
     * 构建按照许可用途优先级排序队列
     */
    public static PriorityQueue<String> buildSceneTypePriorityQueue() {
        return new PriorityQueue<>((o1, o2) -> {
            // Unknown or empty scene types weigh 0, so they come out after PRD. Example: after
            // adding PRD, UAT and TEMP, poll returns UAT, since 1000 beats 100 and 10.
            Integer order1 = SCENE_TYPE_PRIORITY.get(o1) == null ? 0 : SCENE_TYPE_PRIORITY.get(o1);
            Integer order2 = SCENE_TYPE_PRIORITY.get(o2) == null ? 0 : SCENE_TYPE_PRIORITY.get(o2);
            // 比较逻辑取反，使优先级高的优先出队列
            return order2.compareTo(order1);
        });
    }
}
