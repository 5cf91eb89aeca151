/*
 * Serves license control lists (which license groups cover an app, and which group and module
 * cover an app plus business object) from a two-tier cache: per-node maps in
 * LicenseConfigLocalCache and a shared cache reached through LicenseCacheMrg, which the code's
 * comments call Redis. Each read compares the shared version string with the local one; on a
 * mismatch it copies the shared data into the local maps under a per-account distributed lock.
 * When both tiers are empty it loads the local maps straight from the database and rebuilds the
 * shared cache in the background. If that database load finds nothing, it rebuilds the shared
 * cache synchronously and reads from it. The "curr" and "latest" variants follow the same paths
 * but use separate shared keys, local maps and version slots.
 */
package kd.bos.license.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseConfigLocalCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicenseConfigUtil {

	private static final Log log = LogFactory.getLog(LicenseConfigUtil.class);

	private static final String CURR_TYPE = "curr";
	private static final String LATEST_TYPE = "latest";

	/**
	 * Background pool for the shared-cache rebuilds started by asynchronousReloadRedisCache, so
	 * readers that already have local data do not wait for the rebuild.
	 */
	private static final ThreadPool reloadPool = ThreadPools.newCachedThreadPool("LIC_CONFIG_POOL", 0, 1);
	/**
	 * Incremented once per call to reloadCtrlRedisCache, so it counts synchronous rebuild attempts
	 * even when the lock holder finds the data already loaded and skips the rebuild.
	 */
	public static final KDCounter counter = KDCounter.build("license_ctrl_config_reload_cache_counter",
			"License Ctrl Config Reload Cache Counter");

	/**
	 * 获取当前APP级的控制清单信息
	 * @return 控制清单信息
	 */
	public static Map<String,String> getCurrAppConfig(){
		return loadAppConfig(CURR_TYPE);
	}

	/**
	 * 获取最新APP级的控制清单信息
	 * @return 控制清单信息
	 */
	public static Map<String,String> getLatestAppConfig(){
		return loadAppConfig(LATEST_TYPE);
	}

	/**
	 * 获取当前的控制清单信息
	 * @return 控制清单信息
	 */
	public static Map<String,String> getCurrLicenseConfig(){
		return loadCtrlConfig(CURR_TYPE);
	}

	/**
	 * 获取当前的控制清单某个信息
	 *
	 * @param controlObject 控制对象
	 * @return 控制清单信息
	 */
	public static String getCurrLicenseConfig(String controlObject){
		return loadLicenseConfig(controlObject,CURR_TYPE);
	}

	/**
	 * 获取最新的控制清单信息
	 * @return 控制清单信息
	 */
	public static Map<String,String> getLatestLicenseConfig(){
		return loadCtrlConfig(LATEST_TYPE);
	}

	/**
	 * 获取最新的控制清单某个信息
	 *
	 * @param controlObject 控制对象
	 * @return 控制清单信息
	 */
	public static String getLatestLicenseConfig(String controlObject){
		return loadLicenseConfig(controlObject,LATEST_TYPE);
	}

	/**
	 * Returns the app-to-groups map for "curr" or "latest". It trusts the local map while its
	 * version matches the shared one. Otherwise it copies the shared map over it, falling back to
	 * the database or a synchronous shared rebuild when both tiers are empty.
	 */
	private static Map<String, String> loadAppConfig(String type) {
		boolean is4Latest = LATEST_TYPE.equals(type);
		// The chosen shared key drives the version lookup, the data lookup and any rebuild below,
		// so "curr" and "latest" never read each other's data.
		String type4app = is4Latest ? LicenseCacheMrg.getLatestTypeLicenseGroupConfig() : LicenseCacheMrg.getType4LicenseGroupConfig();
		String redisVersion = getRedisVersion(type4app);
		/**
		 * 比较redis版本号 和 本地缓存版本号
		 */
		boolean equalsVersion = StringUtils.equals(redisVersion,
				is4Latest ? LicenseConfigLocalCache.getLatestAppCtrlVersion() : LicenseConfigLocalCache.getCurrAppCtrlVersion());
		/**
		 * redis版本号  本地缓存版本号不匹配
		 */
		if (!equalsVersion) {
			/**
			 * 从Redis获取缓存数据
			 */
			Map<String, String> dbData = LicenseCacheMrg.getCache(type4app);
			// The shared cache has no data, so a local copy, even one stamped with an older
			// version, is preferred to an empty answer.
			if(CollectionUtils.isEmpty(dbData)){
				/*
				 * Redis缓存为空，先取本地缓存，本地缓存为空则快速加载本地缓存*/
				Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestAPPConfig(): LicenseConfigLocalCache.getCurrAPPConfig();
				if(CollectionUtils.isEmpty(localCacheData)){
					// A database load fills the local maps at once; the shared cache is rebuilt
					// off-thread so this caller returns without waiting for it.
					if(quickReloadLocalCache()){
						asynchronousReloadRedisCache(type4app);
						return is4Latest?LicenseConfigLocalCache.getLatestAPPConfig(): LicenseConfigLocalCache.getCurrAPPConfig();
					}
					/***
					 * 快速加载本地缓存失败，快速加载Redis缓存，最后返回Redis缓存
					 */
					reloadCtrlRedisCache(type4app);
					// The database had no control rows, so the result is whatever the synchronous
					// rebuild left in the shared cache, possibly nothing.
					return LicenseCacheMrg.getCache(type4app);
				}else {
					return localCacheData;
				}
			}else {
				/*
				 * Redis已有数据，将其加载到本地LicenseConfigLocalCache，并保持版本号一致
				 */
				try (DLock lock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
					// Same lock name as quickReloadLocalCache and the other local-refresh paths,
					// so only one thread per account rewrites the local maps and versions at a
					// time.
					lock.lock();
					/**获取redisVersion，再次判断**/
					redisVersion = getRedisVersion(type4app);
					// Re-checked under the lock: if a thread that held the lock earlier already
					// copied this version, the copy is skipped.
					boolean equalsVersion2 = StringUtils.equals(redisVersion,
							is4Latest ? LicenseConfigLocalCache.getLatestAppCtrlVersion() : LicenseConfigLocalCache.getCurrAppCtrlVersion());
					// A missing shared version forces a copy even if the versions compare equal,
					// so the first load always stamps a version.
					if (!equalsVersion2||null==redisVersion) {
						if (is4Latest) {
							LicenseConfigLocalCache.putLatestAPPConfig(dbData);
							// A null shared version means the shared data exists but was never
							// versioned. A new id is generated and stored in the shared cache, and
							// the local slot gets the same value, so the next read matches and
							// stays on the fast path.
							if(null==redisVersion){
								//第一次初始化，需要生成redis版本号
								redisVersion = DB.genStringId("");
								LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type4app),redisVersion);
							}
							LicenseConfigLocalCache.putLatestAppCtrlVersion(redisVersion);
						} else {
							LicenseConfigLocalCache.putCurrAPPConfig(dbData);
							if(null==redisVersion){
								//第一次初始化，需要生成redis版本号
								redisVersion = DB.genStringId("");
								LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type4app),redisVersion);
							}
							LicenseConfigLocalCache.putCurrAppCtrlVersion(redisVersion);
						}
					}
				}
			}
		} else {
			/**
			 * 版本号一致，本地缓存为空时从Redis加载到本地
			 */
			Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestAPPConfig(): LicenseConfigLocalCache.getCurrAPPConfig();
			if (CollectionUtils.isEmpty(localCacheData)) {
				/**
				 * 从Redis获取缓存
				 */
				Map<String, String> redisCache = LicenseCacheMrg.getCache(type4app);
				if(CollectionUtils.isEmpty(redisCache)){
					/*
					 * Redis缓存为空，从数据库快速加载本地缓存
					 */
					if(quickReloadLocalCache()){
						asynchronousReloadRedisCache(type4app);
						return is4Latest ? LicenseConfigLocalCache.getLatestAPPConfig()
								: LicenseConfigLocalCache.getCurrAPPConfig();
					}
					/***
					 * 快速加载本地缓存失败，快速加载Redis缓存，最后返回Redis缓存
					 */
					reloadCtrlRedisCache(type4app);
					return LicenseCacheMrg.getCache(type4app);
				}else {
					//写入本地缓存，返回Redis缓存
					localCacheData = redisCache;
					// The version already matched, so only the local map is filled and no version
					// is rewritten.
					if (is4Latest) {
						LicenseConfigLocalCache.putLatestAPPConfig(redisCache);
					} else {
						LicenseConfigLocalCache.putCurrAPPConfig(redisCache);
					}
				}
			}
			// Either the cached local map or the shared map that was just copied into it.
			return localCacheData;
		}
		// Reached after the locked refresh, so this returns what the local map now holds: the
		// shared data just copied, or a newer copy written by another thread.
		return is4Latest ? LicenseConfigLocalCache.getLatestAPPConfig()
				: LicenseConfigLocalCache.getCurrAPPConfig();
	}

	/**
	 * 从数据库快速加载许可控制清单本地缓存
	 * @return 是否加载成功
	 */
	private static boolean quickReloadLocalCache() {
		// Fills all four local maps from the database and stamps them with one shared version. It
		// returns true when the local data is usable and false when the database holds no control
		// rows.
		log.info("LicenseConfigUtil.quickReloadLocalCache start.");
		try (DLock lock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
			// The lock lets concurrent callers that all found empty caches wait here instead of
			// each querying the database.
			lock.lock();
			log.info("LicenseConfigUtil.quickReloadLocalCache get lock.");
			////////////////////////////////// 查询数据库加载 //////////////////////////////////
			Map<String, String> grpAppData = new HashMap<>(16);
			// The DATA_LOADED marker is stored as an ordinary entry, so it is one of the keys
			// returned to callers of the app-level map.
			grpAppData.put("DATA_LOADED", "DATA_LOADED");
			Map<String, String> grpCtrlData = new HashMap<>(16);
			grpAppData.put("DATA_LOADED", "DATA_LOADED");
			String localCacheVersion = LicenseConfigLocalCache.getCurrCtrlVersion();
			Map<String, String> localAPPCache = LicenseConfigLocalCache.getCurrAPPConfig();
			Map<String, String> localCtrlCache = LicenseConfigLocalCache.getCurrCtrlConfig();
			// Another thread already filled the local cache while this one waited for the lock.
			// The check is for non-null maps and a non-blank curr version, not for non-empty maps.
			if (!StringUtils.isBlank(localCacheVersion)
					&& (localCtrlCache != null && localAPPCache != null) ) {
				log.info("LicenseConfigUtil.quickReloadLocalCache get lock. localCacheVersion " + localCacheVersion);
				return true;
			}
			log.info("LicenseConfigUtil.quickReloadLocalCache get lock. localCacheVersion " + localCacheVersion);
			// The left join keeps control rows that have no module; for them moduleNum is null,
			// which the string concatenation below turns into the text "null".
			boolean dataExistFlag = DB.query(DBRoute.base,
					"select a.fgroupId groupId,a.fbizappid appId,a.fbizobjectid objectId,b.fnumber moduleNum " +
							"from t_lic_licensegroupctrl a left join t_lic_module b on a.fmoduleid = b.fid ",
					rs -> {
						boolean dataExist = false;
						while (rs.next()) {
							String grpId = rs.getString("groupId");
							String appId = rs.getString("appId");
							String bizObjectId = rs.getString("objectId");
							String moduleNumber = rs.getString("moduleNum");
							// Groups for one app are joined with ";" in row order, e.g. rows (A,
							// g1) and (A, g2) give A -> "g1;g2".
							grpAppData.merge(appId, grpId, (s1, s2) -> String.join(";", s1, s2));
							// The key is appId followed directly by bizObjectId with no separator,
							// and each value entry is group_module. For example, app A, object O,
							// group g1 and module M1 give "AO" -> "g1_M1", the format
							// analysisGroupAndModuleFromConfigCacheStr parses.
							grpCtrlData.merge(appId + bizObjectId, grpId + "_" + moduleNumber, (s1, s2) -> String.join(";", s1, s2));
							dataExist = true;
						}
						return dataExist;
					});
			////////////////////////////////// 加载内存 //////////////////////////////////
			if (dataExistFlag) {
				// 加载本地app控制清单缓存
				LicenseConfigLocalCache.putCurrAPPConfig(grpAppData);
				// 加载本地app控制清单缓存
				LicenseConfigLocalCache.putLatestAPPConfig(grpAppData);
				LicenseConfigLocalCache.putCurrCtrlConfig(grpCtrlData);
				LicenseConfigLocalCache.putLatestCtrlConfig(grpCtrlData);
				// One new id stamps all four version slots. It is not written to the shared cache,
				// so later reads see a version mismatch and keep serving these maps until the
				// shared cache has data to copy over them.
				String versionTemp = DB.genStringId("111");
				//保持版本一致
				LicenseConfigLocalCache.putCurrAppCtrlVersion(versionTemp);
				LicenseConfigLocalCache.putLatestAppCtrlVersion(versionTemp);
				LicenseConfigLocalCache.putCurrCtrlVersion(versionTemp);
				LicenseConfigLocalCache.putLatestCtrlVersion(versionTemp);
				log.info("LicenseConfigUtil.quickReloadLocalCache end. versionTemp " + versionTemp);
				return true;
			}
			// No rows at all; the local cache is left untouched and the lock is released by
			// try-with-resources.
			return false;
		}
	}

	private static void asynchronousReloadRedisCache(String type){
		// While the "ctrl" circuit breaker is open, no background rebuild is queued and the caller
		// relies on the local maps alone.
		if (LicenseCache.isCircuitBreaker("ctrl")) {
			log.warn("License Ctrl isCircuitBreaker. return; ");
			return;
		}
		log.info("LicenseConfigUtil.AsynchronousReloadRedisCache start.");
		// The caller's request context is handed to the pool along with the task; the task reads
		// the account id from RequestContext to build its lock name.
		reloadPool.submit(asynchronousReloadTask(type), RequestContext.get());
	}


	/**
	 * 重新加载Redis缓存
	 */
	private static void reloadCtrlRedisCache(String type4app){
		counter.inc();
		// Shares its lock name with the background task, so a synchronous and an asynchronous
		// rebuild for one account never run together.
		try (DLock lock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
			lock.lock();
			String redisVersion = getRedisVersion(type4app);
			String dataLoaded = LicenseCacheMrg.getCache(type4app,"DATA_LOADED");
			// Rebuilds only when the shared version or the DATA_LOADED marker is missing, so
			// threads that queued on the lock behind a finished rebuild skip it. Nothing is
			// rebuilt while the circuit breaker is open.
			if((StringUtils.isBlank(redisVersion) || StringUtils.isBlank(dataLoaded)) && !LicenseCache.isCircuitBreaker("ctrl")){
				LicenseCache.reloadCtrlGroup();
			}
		}catch (Exception e){
			log.error("reloadLicCtrlRedisCache error.",e);
			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setBizAppID("83bfebc8000037ac");
			appLogInfo.setBizObjID("lic_license");
			appLogInfo.setOpDescription(
					ResManager.loadKDString("加载许可控制清单出错，详情请查看monitor日志，关键字：reloadLicCtrlRedisCache。",
							"LicenseConfigUtil_0","bos-license-business"));
			appLogInfo.setOpName(ResManager.loadKDString("加载许可控制清单",
					"LicenseConfigUtil_1","bos-license-business"));
			LogServiceHelper.addLog(appLogInfo);
		}
	}


	/**
	 * Same flow as loadAppConfig, but for the app-plus-object map and the ctrl version slots.
	 */
	private static Map<String, String> loadCtrlConfig(String type) {
		boolean is4Latest = LATEST_TYPE.equals(type);
		String type4ctrl = is4Latest ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
		String redisVersion = getRedisVersion(type4ctrl);
		boolean equalsVersion = StringUtils.equals(redisVersion,
				is4Latest ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion());
		if (!equalsVersion) {
			/**
			 * 版本号不一致，从Redis获取缓存数据
			 */
			Map<String, String> dbData = LicenseCacheMrg.getCache(type4ctrl);
			if(CollectionUtils.isEmpty(dbData)){
				/**
				 * Redis缓存为空，获取本地缓存，本地缓存为空则快速加载本地缓存
				 */
				Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
				if(CollectionUtils.isEmpty(localCacheData)){
					// Any successful database load fills the ctrl maps as well as the app maps, so
					// the ctrl map read next is not empty.
					if(quickReloadLocalCache()){
						asynchronousReloadRedisCache(type4ctrl);
						return is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
					}
					reloadCtrlRedisCache(type4ctrl);
					return LicenseCacheMrg.getCache(type4ctrl);
				}else {
					return localCacheData;
				}
			}else {
				/**
				 * Redis缓存不为空，再次比较版本号，不一致则加载到本地缓存
				 */
				try (DLock lock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
					lock.lock();
					// Re-read under the lock so a version already copied by another thread is not
					// copied again.
					redisVersion = getRedisVersion(type4ctrl);
					boolean equalsVersion2 = StringUtils.equals(redisVersion,
							is4Latest ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion());
					if (!equalsVersion2||null==redisVersion) {
						if (is4Latest) {
							LicenseConfigLocalCache.putLatestCtrlConfig(dbData);
							// First use of unversioned shared data: generate a version, publish it
							// to the shared cache, and store the same value locally so both tiers
							// agree.
							if(null==redisVersion){
								//第一次初始化
								redisVersion = DB.genStringId("");
								LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type4ctrl),redisVersion);
							}
							LicenseConfigLocalCache.putLatestCtrlVersion(redisVersion);
						} else {
							LicenseConfigLocalCache.putCurrCtrlConfig(dbData);
							if(null==redisVersion){
								//第一次初始化
								redisVersion = DB.genStringId("");
								LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type4ctrl),redisVersion);
							}
							LicenseConfigLocalCache.putCurrCtrlVersion(redisVersion);
						}
					}
				}
			}
		} else {
			/**
			 * 版本号一致可直接获取本地缓存
			 */
			Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
			if (CollectionUtils.isEmpty(localCacheData)) {
				/**
				 * 本地缓存获取不到，看Redis缓存，获取不到快速加载
				 */
				Map<String, String> redisCache = LicenseCacheMrg.getCache(type4ctrl);
				if(CollectionUtils.isEmpty(redisCache)){
					/*
					快速加载本地缓存*/
					if(quickReloadLocalCache()){
						asynchronousReloadRedisCache(type4ctrl);
						return is4Latest ? LicenseConfigLocalCache.getLatestCtrlConfig()
								: LicenseConfigLocalCache.getCurrCtrlConfig();
					}
					reloadCtrlRedisCache(type4ctrl);
					return LicenseCacheMrg.getCache(type4ctrl);
				}else {
					//写入本地缓存，返回Redis缓存
					localCacheData = redisCache;
					LicenseConfigLocalCache.putLatestCtrlConfig(redisCache);
				}
			}
			// Either the cached local map or the shared map that was just copied into it.
			return localCacheData;
		}
		return is4Latest ? LicenseConfigLocalCache.getLatestCtrlConfig() 
			: LicenseConfigLocalCache.getCurrCtrlConfig();
	}

	/**
	 * 获取控制清单信息，先比较Redis与本地缓存的版本号
	 *
	 * @param controlObject 控制对象
	 * @param type 类型 curr/latest
	 * @return 控制清单对象
	 */
	private static String loadLicenseConfig(String controlObject,String type) {
		// Looks up one entry of the app-plus-object map. It uses the shared DATA_LOADED marker, a
		// single field read, rather than fetching the whole shared map to decide whether the
		// shared cache holds data.
		boolean is4Latest = LATEST_TYPE.equals(type);
		String type4ctrl = is4Latest ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
		String redisVersion = getRedisVersion(type4ctrl);
		String localCacheVersion = is4Latest?LicenseConfigLocalCache.getLatestCtrlVersion():LicenseConfigLocalCache.getCurrCtrlVersion();
		boolean versionFlag = StringUtils.equals(redisVersion,localCacheVersion);
		// Logging only; the decision below depends on versionFlag alone.
		if(null==redisVersion||null==localCacheVersion||!versionFlag){
			log.info("LicenseConfigUtil.getLicenseConfig. redisVersion : " + redisVersion + " localCacheVersion : " + localCacheVersion);
		}
		if(versionFlag) {
			/**
			 * Redis版本号和本地缓存版本号一致，则直接获取本地缓存
			 */
			Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
			if(CollectionUtils.isEmpty(localCacheData)){
				log.info("LicenseConfigUtil.getLicenseConfig. localCache is blank.");
				/**
				 * 本地缓存获取不到，判断Redis中是否已加载数据
				 */
				String dataLoaded = LicenseCacheMrg.getCache(type4ctrl,"DATA_LOADED");
				// A blank marker is taken to mean the shared cache was never filled, even though
				// the versions match.
				if(StringUtils.isBlank(dataLoaded)){
					/**
					 * 快速加载本地缓存
					 */
					log.info("LicenseConfigUtil.getLicenseConfig. redis is blank,quickReloadLocalCache.");
					if(quickReloadLocalCache()){
						/**
						 * 异步加载Redis缓存
						 */
						log.info("LicenseConfigUtil.getLicenseConfig. AsynchronousReloadRedisCache.");
						asynchronousReloadRedisCache(type4ctrl);
						Map<String, String> localCacheData1 = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
						log.info("LicenseConfigUtil.getLicenseConfig. return localCache.");
						// For maps built by quickReloadLocalCache, controlObject must be appId
						// followed by bizObjectId, e.g. "AO"; a missing key gives null.
						return CollectionUtils.isEmpty(localCacheData1)?null: localCacheData1.get(controlObject);
					}else {
						/**
						 * 快速加载本地缓存失败，重新加载Redis缓存
						 */
						log.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache is fail,reloadRedisCache.");
						reloadCtrlRedisCache(type4ctrl);
						Map<String, String> redisCache = LicenseCacheMrg.getCache(type4ctrl);
						log.info("LicenseConfigUtil.getLicenseConfig. return redisCache.");
						return CollectionUtils.isEmpty(redisCache) ?null: redisCache.get(controlObject);
					}
				}else { // redis 缓存 有数据 put 到本地 return
					// The shared data is copied into the local map first and then a single field
					// is read from the shared cache, so this call makes two shared-cache reads.
					if(is4Latest){
						log.debug("LicenseConfigUtil.getLicenseConfig. replace localCache.");
						LicenseConfigLocalCache.putLatestCtrlConfig(LicenseCacheMrg.getCache(type4ctrl));
					}else{
						log.debug("LicenseConfigUtil.getLicenseConfig. replace localCache.");
						LicenseConfigLocalCache.putCurrCtrlConfig(LicenseCacheMrg.getCache(type4ctrl));
					}
					log.debug("LicenseConfigUtil.getLicenseConfig. return redisCache.");
					return LicenseCacheMrg.getCache(type4ctrl,controlObject);
				}
			}else {
				/**
				 * 本地缓存存在且版本号一致，直接返回本地缓存控制清单数据信息
				 */
				log.debug("LicenseConfigUtil.getLicenseConfig. return localCache.");
				return CollectionUtils.isEmpty(localCacheData) ?null: localCacheData.get(controlObject);
			}
		}else {
			/**
			 * 本地缓存版本号与Redis缓存版本号不一致
			 */
			String dataLoaded = LicenseCacheMrg.getCache(type4ctrl,"DATA_LOADED");
			// Versions differ but the shared cache was never filled, so the local map is returned
			// as is, whatever version it carries.
			if(StringUtils.isBlank(dataLoaded)){
				log.info("LicenseConfigUtil.getLicenseConfig. redisCache is blank.");
				//本地缓存和Redis缓存版本号不一致，且Redis缓存中数据未加载，从本地缓存中获取数据
				/**
				 * 本地缓存为空则快速加载本地缓存
				 */
				Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
				if(CollectionUtils.isEmpty(localCacheData)){
					/*
					快速加载本地缓存*/
					log.info("LicenseConfigUtil.getLicenseConfig. localCache is blank.quickReloadLocalCache");
					if(quickReloadLocalCache()){
						/*
						 * 异步加载Redis缓存
						 */
						log.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache. AsynchronousReloadRedisCache");
						asynchronousReloadRedisCache(type4ctrl);
						Map<String, String> localCacheData1 = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
						log.info("LicenseConfigUtil.getLicenseConfig. return localCache");
						return CollectionUtils.isEmpty(localCacheData1) ?null: localCacheData1.get(controlObject);
					}else {
						/***
						 * 快速加载本地缓存失败，快速加载Redis缓存
						 */
						log.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache fail.reloadRedisCache. ");
						// The value is read straight from the shared cache after the rebuild; the
						// local maps are not filled on this path.
						reloadCtrlRedisCache(type4ctrl);
						String dataFromRedis = LicenseCacheMrg.getCache(type4ctrl,controlObject);
						log.info("LicenseConfigUtil.getLicenseConfig.return redisCache");
						return dataFromRedis;
					}
				}
				//返回本地缓存数据
				log.info("LicenseConfigUtil.getLicenseConfig.return localCache");
				return CollectionUtils.isEmpty(localCacheData) ?null: localCacheData.get(controlObject);
			}
			// The shared cache holds data under a different version; refresh the local copy under
			// the same lock used by the other local-refresh paths.
			try (DLock lock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
				lock.lock();
				log.info("LicenseConfigUtil.getLicenseConfig,reloadLicConfigLocalCache");
				/**
				 * 重新获取redis版本号
				 */
				redisVersion = getRedisVersion(type4ctrl);
				/**
				 * 重新获取本地缓存版本号
				 */
				localCacheVersion = is4Latest?LicenseConfigLocalCache.getLatestCtrlVersion():LicenseConfigLocalCache.getCurrCtrlVersion();
				/**
				 * 版本号不同或Redis版本号不存在时，用Redis数据刷新本地缓存
				 */
				if (!StringUtils.equals(redisVersion,localCacheVersion)||null==redisVersion){
					Map<String, String> localData = LicenseCacheMrg.getCache(type4ctrl);
					if(is4Latest) {
						LicenseConfigLocalCache.putLatestCtrlConfig(localData);
						if (null==redisVersion){
							//第一次初始化，生成redis版本号
							redisVersion = DB.genStringId("");
							LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type4ctrl),redisVersion);
						}
						LicenseConfigLocalCache.putLatestCtrlVersion(redisVersion);
					}else {
						LicenseConfigLocalCache.putCurrCtrlConfig(localData);
						if (null==redisVersion){
							//第一次初始化，生成redis版本号
							redisVersion = DB.genStringId("");
							LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type4ctrl),redisVersion);
						}
						LicenseConfigLocalCache.putCurrCtrlVersion(redisVersion);
					}
				}
			}
			// localCacheVersion still holds the value read before any copy, so after a refresh
			// this logs the old local version next to the new shared one.
			log.info("LicenseConfigUtil.getLicenseConfig. return localCache. redisVersion : " + redisVersion + " localCacheVersion : " + localCacheVersion);
			Map<String, String> localCacheData = is4Latest?LicenseConfigLocalCache.getLatestCtrlConfig():LicenseConfigLocalCache.getCurrCtrlConfig();
			// The answer always comes from the local map, whether or not this thread did the copy.
			return CollectionUtils.isEmpty(localCacheData) ?null: localCacheData.get(controlObject);
		}
	}

	/**
	 * 异步重新加载Redis缓存
	 */
	private static Callable<Map<String, Object>> asynchronousReloadTask(String type4app){
		// Mirrors reloadCtrlRedisCache under the same lock and conditions, but without the counter
		// or the application-log entry; its result is always null.
		return ()->{
			log.info("LicenseConfigUtil.AsynchronousReloadRedisCache starting.");
			try (DLock lock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
				lock.lock();
				log.info("LicenseConfigUtil.AsynchronousReloadRedisCache get lock.");
				String redisVersion = LicenseConfigUtil.getRedisVersion(type4app);
				String dataLoaded = LicenseCacheMrg.getCache(type4app,"DATA_LOADED");
				if((StringUtils.isBlank(redisVersion) || StringUtils.isBlank(dataLoaded))
						&& !LicenseCache.isCircuitBreaker("ctrl")){
					log.info("LicenseConfigUtil.AsynchronousReloadRedisCache get lock. redisVersion ： " +  redisVersion  + " dataLoaded : " +  dataLoaded);
					LicenseCache.reloadCtrlGroup();
				}
			}catch (Exception e){
				log.error("LicenseCache.getLicenseGroupCtrl error.",e);
			}
			return null;
		};
	}

	/**
	 * The shared version lives under the data key with "_VERSION" appended, e.g. key "X" is
	 * versioned at "X_VERSION".
	 */
	public static String getRedisVersion(String type4app) {
		return LicenseCacheMrg.getVersion(type4app+"_VERSION");
	}

	/**
	 * Turns an app-plus-object value such as "g1_M1;g2_M2" into {g1=M1, g2=M2}. A blank input
	 * gives an immutable empty map, so callers must not add to the result.
	 */
	public static Map<String,String> analysisGroupAndModuleFromConfigCacheStr(String dataFromLocalCache){
		if(StringUtils.isBlank(dataFromLocalCache)){
			return Collections.EMPTY_MAP;
		}
		Map<String, String> group2module = new HashMap<>(16);
		// String.split drops trailing empty strings, so "g1_M1;" yields a single entry.
		String[] split = dataFromLocalCache.split(";");
		for (String groupId2ModuleNum : split) {
			// Entries without "_" map to an empty module number, e.g. "g2" gives g2 -> "". A blank
			// piece between two separators is stored under its own blank key.
			if(StringUtils.isBlank(groupId2ModuleNum) || !groupId2ModuleNum.contains("_")){
				group2module.put(groupId2ModuleNum,"");
			}else {
				// The split is at the first "_", so "g1_M_1" gives g1 -> "M_1". When a group
				// appears twice, the later entry's module overwrites the earlier one.
				String groupId = groupId2ModuleNum.substring(0,groupId2ModuleNum.indexOf("_"));
				String moduleNum = groupId2ModuleNum.substring(groupId2ModuleNum.indexOf("_")+1);
				group2module.put(groupId,moduleNum);
			}
		}
		return group2module;
	}

}
