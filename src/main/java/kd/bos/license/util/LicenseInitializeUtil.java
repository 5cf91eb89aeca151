/*
 * Resets the license state of the current tenant and account in a fixed sequence. It records
 * progress as JSON in LicenseCache so that isIniting and getInitProgress can report it while the
 * reset runs. The steps are: reset the license scheme, empty the license tables in one transaction
 * and seed an empty system snapshot, mark every group user anomalous, then reload Redis and clear
 * the local caches. After that it copies the MC account sign from a system property into the
 * system database and finally test-signs a payload. Tenant and account ids always come from
 * RequestContext, so a request context must be set.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSONObject;

import dm.jdbc.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.LocalCache.LicEnvironLocalCache;
import kd.bos.license.LocalCache.LicGroupRuntimeLocalCache;
import kd.bos.license.LocalCache.LicModuleRuntimeLocalCache;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.bean.LicenseInitProgress;
import kd.bos.license.bean.MCAccountSign;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class LicenseInitializeUtil {
	private static Log log = LogFactory.getLog(LicenseInitializeUtil.class);

	/**
	 * Each step's boolean result is only logged, so a false result does not stop later steps. An
	 * exception from clearLicenseData propagates out, and the stored progress then stays at 10,
	 * which isIniting reports as still running.
	 */
	public static void initialize() {

		// 开始初始化
		saveInitProgress(new LicenseInitProgress(1));

		boolean resetLicenseScheme = resetLicenseScheme(RequestContext.get().getTenantId(),RequestContext.get().getAccountId());

		// 10
		saveInitProgress(new LicenseInitProgress(10));
		log.info("重置许可密钥结果：{}，清空数据库许可进行中。", resetLicenseScheme);

		boolean clearLicenseResult = clearLicenseData();

		// 20
		saveInitProgress(new LicenseInitProgress(20));
		log.info("清空数据库许可结果：{}，用户许可分组变更到异常进行中。", clearLicenseResult);

		boolean anomalyResult = anomalyAllGroupUsers();

		// 50
		saveInitProgress(new LicenseInitProgress(50));
		log.info("所有用户许可分组变更到异常结果：{}，重建许可缓存进行中。", anomalyResult);

		// Runs after the tables are emptied and users marked anomalous.
		boolean cacheRebuildResult = rebuildLicenseCache();

		// 70
		saveInitProgress(new LicenseInitProgress(70));
		log.info("，重建许可缓存结果：{}，同步MC唯一标识进行中。", cacheRebuildResult);
		// The boolean result is not used here.
		syncMCAccountSign();
		// 80
		saveInitProgress(new LicenseInitProgress(80));
		log.info("同步MC唯一标识结果：{}，确认密钥修复结果确认中。", true);
		boolean checkResetLicenseSchemeResult = checkResetLicenseSchemeResult();
		log.info("密钥修复结果：{},初始化结束。", checkResetLicenseSchemeResult);
		saveInitProgress(new LicenseInitProgress(100));
	}

	/**
	 * 是否正在初始化
	 */
	public static boolean isIniting() {
		// Any stored value other than 0 or 100 counts as running; for example, 50 gives true and
		// 100 gives false.
		LicenseInitProgress initProgress = getInitProgress();
		if (null != initProgress && initProgress.getCurrentProgress() != 0
			&& initProgress.getCurrentProgress() != 100) {
			return true;
		}
		return false;
	}

	/**
	 * 获取当前初始化进度
	 */
	public static LicenseInitProgress getInitProgress() {
		String licenseInitProgress = LicenseCache.getLicenseInitProgress();
		// A blank cache yields a fresh LicenseInitProgress rather than null, so callers of this
		// method never receive null from this path.
		if (StringUtils.isBlank(licenseInitProgress)) {
			return new LicenseInitProgress();
		}
		return SerializationUtils.fromJsonString(licenseInitProgress, LicenseInitProgress.class);
	}

	/**
	 * 保存当前进度
	 */
	private static void saveInitProgress(LicenseInitProgress progress) {
		// A null progress leaves the cached value unchanged.
		if (null == progress) {
			return;
		}
		LicenseCache.putLicenseInitProgress(SerializationUtils.toJsonString(progress));
	}

	public static boolean checkResetLicenseSchemeResult() {
		// A one-entry map serves as a throwaway payload; only whether signing succeeds matters.
		Map map = new HashMap<>(1);
		map.put("LICENSE", "LICENSE");
		try {
			JSONObject object = PermissionServiceHelper.generateSignature(map, "LICENCE-SIGNATURE");
			// fastjson's getBoolean returns null for a missing key, so Boolean.TRUE.equals also
			// covers an absent "success". Both success=true and a "data" key are required.
			if (Boolean.TRUE.equals(object.getBoolean("success")) && object.containsKey("data")) {
				return true;
			}
		} catch (Exception e) {
			log.error(String.format("加签异常。"),
				e);
			return false;
		}
		return false;
	}

	/**
	 * 认证中心与系统数据库的MC唯一标识是否一致
	 */
	public static boolean checkMCAndSysDbSign() {
		// A parse failure of the stored value gives the sign "ERROR", which then compares unequal
		// to any real MC sign.
		String sign = getSysDbMCAccountSign().getSign();
		String zkmcAccountSign = getZKMCAccountSign(RequestContext.get().getAccountId());
		// If either side is blank the signs are treated as consistent, so they are only compared
		// when both are present.
		if (StringUtils.isBlank(zkmcAccountSign) || StringUtils.isBlank(sign)) {
			return true;
		}
		return StringUtil.equals(sign, zkmcAccountSign);
	}

	/**
	 * 同步MC唯一标识到系统表
	 */
	public static boolean syncMCAccountSign() {
		// A blank sign writes nothing and returns false.
		String zkmcAccountSign = getZKMCAccountSign(RequestContext.get().getAccountId());
		if (StringUtils.isBlank(zkmcAccountSign)) {
			return false;
		}
		saveMCAccountSign(zkmcAccountSign);
		return true;
	}

	/**
	 * 保存到系统表
	 */
	private static boolean saveMCAccountSign(String sign) {
		// Stored as the JSON form of an MCAccountSign that pairs the current account id with the
		// sign.
		String signJson = SerializationUtils.toJsonString(new MCAccountSign(RequestContext.get().getAccountId(), sign));
		log.info("save McSign :{}", signJson);
		return LicenseUtil.saveMCSignToSysDB(signJson);
	}

	/**
	 * 获取系统数据库保存的MC标识
	 */
	private static MCAccountSign getSysDbMCAccountSign() {
		String sysDbMCSign = LicenseUtil.getSysDbMCSign();
		// 获取当前账套id
		String accountId = RequestContext.get().getAccountId();

		// An empty sign here makes checkMCAndSysDbSign return true.
		if (StringUtils.isBlank(sysDbMCSign)) {
			return new MCAccountSign(accountId, "");
		}
		try {
			return SerializationUtils.fromJsonString(sysDbMCSign, MCAccountSign.class);
		} catch (Exception e) {
			log.error("getSysDbMCSign error.", e);
			return new MCAccountSign(accountId, "ERROR");
		}
	}

	/**
	 * 获取认证中心中的MC标识
	 */
	public static String getZKMCAccountSign(String accountId) {
		String tenantId = RequestContext.get().getTenantId();
		// The key is built from the tenant id; for tenant "t1" it reads kms.lic.t1.tag, whose
		// value is parsed as a JSON object mapping account ids to signs.
		String property = System.getProperty(String.format("kms.lic.%s.tag", tenantId), "");
		if (StringUtils.isBlank(property)) {
			log.error("kms.lic.%s.tag参数为空，同步MC唯一标识失败", tenantId);
			return "";
		}
		Map<String, String> map = SerializationUtils.fromJsonString(property, Map.class);
		// The lookup uses the account id from RequestContext; an account missing from the map
		// yields "".
		String s = map.get(RequestContext.get().getAccountId());
		return null == s ? "" : s;
	}

	/**
	 * 重建缓存
	 */
	private static boolean rebuildLicenseCache() {
		// The && short-circuits: if the Redis reload returns false, the local caches are left
		// uncleared.
		return reloadMainRedisCache() && clearLocalCaches();
	}

	/**
	 * 清空本地缓存
	 */
	private static boolean clearLocalCaches() {
		// The first exception skips the remaining clears and returns false.
		try {
			LicenseGroupLocalCache.clear();
			LicenseModuleLocalCache.clear();
			LicEnvironLocalCache.clear();
			LicGroupRuntimeLocalCache.clear();
			LicModuleRuntimeLocalCache.clear();
			UserIndexLocalCache.clear();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 写入redis缓存
	 */
	private static boolean reloadMainRedisCache() {
		return LicenseCache.reloadAllLicenseMainRedisCache();
	}

	/**
	 * 全部标记异常
	 */
	private static boolean anomalyAllGroupUsers() {
		try {
			UserLicGroupUtil.anomalyAllGroupUser();
		} catch (Exception e) {
			log.error("anomalyAllGroupUser异常:", e);
			return false;
		}
		return true;
	}

	/**
	 * 清空相关数据库数据
	 */
	private static boolean clearLicenseData() {
		// The handle is closed by try-with-resources. On any exception, rollback is marked and the
		// exception rethrown, so true is returned only when every statement completed.
		try (TXHandle handle = TX.required("initLicenseDB")) {
			try {
				// 删除对应表数据
				// 清空LIC相关数据
				DB.execute(DBRoute.base, "DELETE FROM T_LIC_LICENSE WHERE 1 = 1;");
				DB.execute(DBRoute.base, "DELETE FROM T_LIC_LICENSE_TRIAL WHERE 1 = 1;");
				DB.execute(DBRoute.base, "DELETE FROM T_LIC_LICENSEDETAIL WHERE 1 = 1;");
				DB.execute(DBRoute.base, "DELETE FROM T_LIC_LICDETAIL_TRIAL WHERE 1 = 1;");
				DB.execute(DBRoute.base, "DELETE FROM T_LIC_LICENSEGROUPAPPS WHERE 1 = 1;");

				DB.execute(DBRoute.base, "DELETE FROM T_LIC_LICGROUPAPPS_TRIAL WHERE 1 = 1;");

				DB.execute(DBRoute.base, "DELETE FROM T_LIC_SNAPSHOT WHERE 1 = 1;");

				// 重新创建一条空快照
				createEmptySnapshot();

				clearUserBitmapIndex();
				clearGroupBitmap();
			} catch (Exception e) {
				handle.markRollback();
				log.error("清空许可相关数据库数据异常:", e);
				throw e;
			}
		}
		return true;
	}


	/**
	 * 清空用户对应的位图索引
	 */
	private static void clearUserBitmapIndex() {
		DB.execute(DBRoute.base, "DELETE FROM T_LIC_USERBITMAPINDEX WHERE 1 = 1;");
	}

	/**
	 * 清空分组对应的位图
	 */
	private static void clearGroupBitmap() {
		DB.execute(DBRoute.base, "DELETE FROM t_LIC_GROUPBITMAP WHERE 1 = 1;");
	}



	/**
	 * 创建一条空快照
	 */
	private static String createEmptySnapshot() {
		// The returned value is discarded by clearLicenseData.
		return LicenseSnapshotEngine.newEmptyLicSnapshot(SnapshotType.SYSTEM_SNAPSHOT);
	}

	/**
	 * 重置许可密钥
	 */
	public static boolean resetLicenseScheme(String tenantId,String accountId) {
		return LicenseUtil.resetLicenceScheme(tenantId,accountId);
	}
}
