/*
 * Builds the type names under which license data is kept in one shared distributed cache, and
 * wraps that cache's reads, writes, removals and counters. Most type names are a constant prefix
 * followed by a cluster name and the current account or tenant ID, so data for different clusters
 * or accounts never shares a type. Callers first get a type from one of the getters, then pass it
 * to the put, get or clear methods. Getters that read RequestContext need a request context on the
 * calling thread. A marker value lets callers record that a key was loaded even when it holds no
 * data.
 */
package kd.bos.license.service.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseCacheMrg {

    private static Log log = LogFactory.getLog(LicenseCacheMrg.class);
    private static final String cacheName = "LICENSE"; // cacheName
    /**
     * A single cache instance, created when the class loads, backs every read and write in this
     * class.
     */
    private static DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(cacheName, new DistributeCacheHAPolicy(true, true));
    /**
     * 高可用缓存，redis存活的情况下，默认都一直保存到缓存中
     */
    private final static int cacheDays = 365;
    /**
     * Used whenever the lic_cluster_cache_sign system property is missing or blank.
     */
    private static final String defaultClusterName = "CLUSTERNAME";
    private static final String keyPrefix = "LICENSE_";

    public static final String GROUP = "LICENSE_GROUP";
    public static final String GROUP_ID = "LICENSE_GROUP_ID";
    public static final String USER_GROUPS = "LICENSE_USER_GROUPS";
    /**用户-组管控方式配置*/
    public static final String LICENSE_CTRLCONFIG = "LICENSE_LICENSE_CTRLCONFIG";
    public static final String CTRL_GROUP = "LICENSE_CTRL_GROUP";
    public static final String UPLOAD_REG_USER_PROGRESS = "LICENSE_UPLOAD_REG_USER_PROGRESS";
    public static final String LICENSE_DETAIL = "LICENSE_LICENSE_DETAIL";
    
    public static final String LICENSE_CHECKCODE = "LICENSE_LICENSE_CHECKCODE";

    public static final String PRODUCT_INSTANCE = "LICENSE_PRODUCT_INSTANCE";

    public static final String LICENSE_ISTEMPORARYLICENSE = "LICENSE_LICENSE_ISTEMPORARYLICENSE";
    public static final String LICENSE_ISTEMPORARYLICENSE_TRIAL = "LICENSE_LICENSE_ISTEMPORARYLICENSE_TRIAL";
    public static final String LICENSE_ISCTRLAMOUNT = "LICENSE_LICENSE_ISCTRLAMOUNT";
    public static final String LICENSE_MODE_TYPE = "LICENSE_MODE_TYPE";
    public static final String LICENSE_AVAILABLEAPP = "LICENSE_LICENSE_AVAILABLEAPP";
    public static final String LICENSE_BEGINDATE = "LICENSE_LICENSE_BEGINDATE";
    public static final String LICENSE_EXPIREDATE = "LICENSE_LICENSE_EXPIREDATE";
    public static final String LICENSE_MODULES = "LICENSE_LICENSE_MODULES";
    /**
     * These two prefixes are joined with the tenant suffix rather than the account suffix.
     */
    private static final String userIndexType = "LICENSE_USERINDEX";
    private static final String indexUserType = "LICENSE_INDEXUSER";

    public static final String LICENSE_USERMAXBITMAPINDEX = "LICENSE_USERMAXBITMAPINDEX";
    public static final String LICENSE_USERGROUPBITMAP = "LICENSE_USERGROUPBITMAP";
    /**
     * 授权中更新中
     */
    public static final String LICENSE_UPDATEING = "LICENSE_UPDATEING";
    /**
     * 试用许可  
     */
    public static final String LICENSE_TRIAL_REDISMAP = "LICENSE_TRIAL_REDISMAP";
    /**
     * 应用模块记录管控版本号  
     */
    public static final String LICENSE_MODULE_CTRL_VERSION = "LICENSE_MODULE_CTRL_VERSION";
    
    /**
     * 记录模块过期时间 
     */
    public static final String LICENSE_MODULE_VALID_DATE = "LICENSE_MODULE_VALID_DATE";

    /**
     * 组过期时间
     */
    public static final String LICENSE_GROUP_LICFILE_VALID_DATE = "LICENSE_GROUP_LICFILE_VALID_DATE";

    public static final String LICENSE_ISV_BIZ_OBJ_PROD = "LICENSE_ISV_BIZ_OBJ_PROD";
    public static final String LICENSE_CIRCUITBREAKER = "LICENSE_CIRCUIT_BREAK";
    /**
     * 环境标识
     */
    public static final String LICENSE_ENVIRONMENT = "LICENSE_Environment";

    /**
     * 应用场景版运行时
     */
    public static final String LICENSE_RUNTIMEGROUP = "LICENSE_groupRuntime";

    /**
     * 模块版运行时
     */
    public static final String LICENSE_RUNTIMEMODULE = "LICENSE_moduleRuntime";
    public static final String LICENSE_UPDATELIC_BITMAP = "LICENSE_UPDATE_BITMAPP";
    private static final String snapshotType ="lic_snapshot";
    /**
     * Marker written by loaded: isData treats it as no data, while isLoaded treats it as loaded.
     */
    public final static String LOADED= "DATA_LOADED";

    /**
     * 集群级别的KEY，读取自系统属性
     */
    public static final String LIC_CLUSTER_CACHE_SIGN = "lic_cluster_cache_sign";

    /**
     * 授权生命周期：授权试用期
     */
    public static final String LIC_HUAWEI_AUTH_TRIAL = "LICENSEHUAWEI_AUTH_TRIAL";

    /**
     * 授权生命周期：授权激活期
     */
    public static final String LIC_HUAWEI_AUTH = "LICENSEHUAWEI_AUTH";

    /**
     * 进度
     */
    public static final String LIC_INIT_PROGRESS = "LICENSE_INIT_PROGRESS";


    /**
     * 产品信息
     */
    public static final String LIC_PRODUCT_INFO = "LICENSE_PRODUCT_INFO";

    /**
     * 原始的授权数据缓存
     */
    public static final String LICENSE_DATA_ORIGINAL = "LICENSE_DATA_ORIGINAL";

    /**
     * 应用场景涵盖的所有模块
     */
    public static final String LICENSE_KITGROUP_MODULES = "LICENSE_KITGROUP_MODULES";

    /**
     * 应用场景、模块扩展字段
     */
    public static final String LICENSE_EXT_FIELD = "LICENSE_EXT_FIELD";

    /**
     * The property is read on every call, so changing it affects only keys built afterwards.
     */
    private static String getClusterName() {
        String cacheName = System.getProperty(LIC_CLUSTER_CACHE_SIGN);
        if (StringUtils.isBlank(cacheName)) {
            cacheName = defaultClusterName;
        }
        return cacheName;
    }

    /**
     * Returns the cluster name, a dot, then the account ID. With the property unset and account
     * 123 this is CLUSTERNAME.123, so getType4Group gives LICENSE_GROUP_CLUSTERNAME.123.
     */
    static String getAccountSuffix() {
        String accountId = new StringBuilder(64).append(getClusterName()).append('.')
                .append(RequestContext.get().getAccountId()).toString();
        if (accountId == null || accountId.length() == 0)
            throw new RuntimeException(ResManager.loadKDString("当前租户为空.", "LicenseCacheMrg_0", "bos-license-business", new Object[0]));
        return accountId;
    }

    /**
     * The tenant-scoped counterpart: types built with it are the same for every account that has
     * the same tenant ID.
     */
    private static String getTenantSuffix() {
        return getClusterName() + "." + RequestContext.get().getTenantId();
    }

    /**
     * The appId sits between the prefix and the suffix with no separator; app A and account 123
     * give LICENSE_EXT_FIELDACLUSTERNAME.123.
     */
    public static String getLicExtField(String appId) {
        return LICENSE_EXT_FIELD + appId + getAccountSuffix();
    }

    /**
     * This getter and the next few join the prefix and the account suffix without an underscore,
     * unlike the getType4 methods further down.
     */
    public static String getLicProductInfoType() {
        return LIC_PRODUCT_INFO + getAccountSuffix();
    }

    public static String getUpdateLicByBitMapType() {
        return LICENSE_UPDATELIC_BITMAP + getAccountSuffix();
    }

    public static String getLicEnvironmentalType() {
        return LICENSE_ENVIRONMENT + getAccountSuffix();
    }

    public static String getLicGroupRuntimeType() {
        return LICENSE_RUNTIMEGROUP + getAccountSuffix();
    }
    public static String getLicModuelRuntimeType() {
        return LICENSE_RUNTIMEMODULE + getAccountSuffix();
    }


    /**
     * Keyed by CacheKeyUtil.getAcctId alone, with no cluster name, unlike the other types.
     */
    public static String getLicenseCircuitBreakerType() {
        return LICENSE_CIRCUITBREAKER + CacheKeyUtil.getAcctId();
    }

    /**
     * Derives a companion type for any type, so LICENSE_GROUP_CLUSTERNAME.123 becomes
     * LICENSE_GROUP_CLUSTERNAME.123_VERSION.
     */
    public static String getTypeLicenseConfigVersion(String redisType) {
        return redisType + "_VERSION";
    }

    public static String getTypeLicUpdate() {
        return LICENSE_UPDATEING + "_" + getAccountSuffix();
    }

    /**
     * Tenant-scoped with no separator; tenant t1 with the property unset gives
     * LICENSE_USERMAXBITMAPINDEXCLUSTERNAME.t1.
     */
    public static String getType4UserMaxBitMapIndex() {
        return LICENSE_USERMAXBITMAPINDEX + getTenantSuffix();
    }

    public static String getType4UserGroupBitMap() {
        String accountId = RequestContext.get().getAccountId();
        return getType4UserGroupBitMap(accountId);
    }

    /**
     * Builds the type for any given account, not only the current one; account 123 gives
     * LICENSE_USERGROUPBITMAPCLUSTERNAME.123 when the property is unset.
     */
    public static String getType4UserGroupBitMap(String accountId) {
        return String.format("%s%s.%s", LICENSE_USERGROUPBITMAP, getClusterName(), accountId);
    }

    /**
     * 获取type，即获取组的类型。
     * 
     * @return
     */
    public static String getType4Group() {
        return GROUP + "_" + getAccountSuffix();
    }

    public static String getType4GroupByID() {
        return GROUP_ID + "_" + getAccountSuffix();
    }

    /**
     * 获取当前用户所属组有哪些 的type，即获取获取当前用户所属组有哪些的类型。
     * 
     * @return
     */
    public static String getType4UserLicenseGroups() {
        return USER_GROUPS + "_" + getAccountSuffix();
    }

    /**
     * Returns the very same type as getType4UserLicenseGroups. Every other ...Original getter here
     * likewise matches its plain counterpart, so both read and clear the same data.
     */
    public static String getType4UserLicenseGroupsOriginal() {
        return USER_GROUPS + "_" + getAccountSuffix();
    }

    /**
     * 获取某一账号下的所有组的user_id和用户之间的配置信息的type，获取某一账号下的所有组的user_id和用户之间的配置信息的类型。
     * 
     * @return
     */
    public static String getType4LicenseGroupConfig() {
        return LICENSE_CTRLCONFIG + "_" + getAccountSuffix();
    }

    public static String getType4LicenseGroupConfigOriginal() {
        return LICENSE_CTRLCONFIG + "_" + getAccountSuffix();
    }
    @Deprecated
    public static String getV4Type4LicenseGroupConfig() {
    	return  getType4LicenseGroupConfig() + "_v4";
    }
    @Deprecated
    public static String getV4Type4LicenseGroupConfigOriginal() {
        return getType4LicenseGroupConfig() + "_v4";
    }
    /**
     * The suffix here is lowercase _vlatest, while getLatestTypeCtrlGroup uses _Vlatest. Keep each
     * exactly as written, since changing the case yields a different type name.
     */
    public static String getLatestTypeLicenseGroupConfig() {
        return  getType4LicenseGroupConfig() + "_vlatest";
    }

    public static String getLatestTypeLicenseGroupConfigOriginal() {
        return getType4LicenseGroupConfig() + "_vlatest";
    }
    /**
     * 获取组的user_id和用户数（即对应的group_int）之间的对应关系，其type
     * 
     * @return
     */
    @Deprecated
    public static String getV4Type4CtrlGroup() {
    	return getType4CtrlGroup() + "_v4";
    }
    public static String getType4CtrlGroup() {
        return CTRL_GROUP + "_" + getAccountSuffix();
    }

    public static String getType4CtrlGroupOriginal() {
        return CTRL_GROUP + "_" + getAccountSuffix();
    }
    //最新表的缓存
    public static String getLatestTypeCtrlGroup() {
        // Gives, for example, LICENSE_CTRL_GROUP_CLUSTERNAME.123_Vlatest.
        return getType4CtrlGroupOriginal() + "_Vlatest";
    }

    public static String getLatestTypeCtrlGroupOriginal() {
        return getType4CtrlGroup() + "_Vlatest";
    }

    public static String getType4UploadRegUserProgress() {
        return UPLOAD_REG_USER_PROGRESS + "_" + getAccountSuffix();
    }

    /**
     * 获取用户在某一账号下对应的用户的使用期限信息对应的type,获取用户在某一账号下对应的用户的使用期限信息对应的类型。
     * 
     * @return
     */
    public static String getType4LicenseDetail() {
        return LICENSE_DETAIL + "_" + getAccountSuffix();
    }

    public static String getType4LicenseDetailOriginal() {
        return LICENSE_DETAIL + "_" + getAccountSuffix();
    }
    /**
     * 获取平台程序校验码的type，获取平台程序校验码的类型。
     * 
     * @return
     */
    public static String getType4CheckCode() {
        return LICENSE_CHECKCODE + "_" + getAccountSuffix();
    }

    /**
     * 获取是否是临时授权的type，获取是否是临时授权的类型。
     * 
     * @return
     */
    public static String getType4isTemporaryLicense() {
        return LICENSE_ISTEMPORARYLICENSE + "_" + getAccountSuffix();
    }
    public static String getType4isTemporaryLicenseTrial() {
        return LICENSE_ISTEMPORARYLICENSE_TRIAL + "_" + getAccountSuffix();
    }

    public static String getType4ProductInstance() {
        return PRODUCT_INSTANCE + "_" + getAccountSuffix();
    }

    public static String getType4IsCtrlAmount() {
        return LICENSE_ISCTRLAMOUNT + "_" + getAccountSuffix();
    }

    public static String getType4ModeType() {
        return LICENSE_MODE_TYPE + "_" + getAccountSuffix();
    }

    /**
     * 获取平台产品close中可用产品对应的type，获取平台产品close中可用产品对应的类型。
     * 
     * @return
     */
    public static String getType4AvailableApp() {
        return LICENSE_AVAILABLEAPP + "_" + getAccountSuffix();
    }

    /**
     * 获取开始授权日的type，获取开始授权日的类型。
     * 
     * @return
     */
    public static String getType4LicenseBeginDate() {
        return LICENSE_BEGINDATE + "_" + getAccountSuffix();
    }

    public static String getType4LicenseBeginDateOriginal() {
        return LICENSE_BEGINDATE + "_" + getAccountSuffix();
    }
    /**
     * 获取授权到期日的type，获取授权到期日的类型。
     * 
     * @return
     */
    public static String getType4LicenseExpireDate() {
        return LICENSE_EXPIREDATE + "_" + getAccountSuffix();
    }

    public static String getType4LicenseExpireDateOriginal() {
        return LICENSE_EXPIREDATE + "_" + getAccountSuffix();
    }

    public static String getType4LicenseModules() {
        return LICENSE_MODULES + "_" + getAccountSuffix();
    }

    public static String getType4LicenseModulesOriginal() {
        return LICENSE_MODULES + "_" + getAccountSuffix();
    }

    /**
     * Tenant-scoped, so trial data is shared by all accounts with the same tenant ID.
     */
    public static String getTypeLicenseTrialRedisMap() {
        return LICENSE_TRIAL_REDISMAP + "_" + getTenantSuffix();
    }



    /**
     * 获取用户在用户授权表中的index，获取用户在用户授权表中的index的类型。
     * 
     * @return
     */
    public static String getType4LicenseUserIndex() {
        // Tenant-scoped like getType4LicenseIndexUser; the two types hold the user-to-index and
        // index-to-user directions.
        return userIndexType + "_" + getTenantSuffix();
    }

    /**
     * 获取index在用户授权表中对应的用户。获取index在用户授权表中对应的用户的类型。
     * 
     * @return
     */
    public static String getType4LicenseIndexUser() {
        return indexUserType + "_" + getTenantSuffix();
    }
    /**
     * 应用模块记录管控版本号
     * 
     * @return
     */
    public static String getType4ModuleCtrlVersion() {
        return  LICENSE_MODULE_CTRL_VERSION + "_" + getAccountSuffix();
    }
    /**
     * 模块过期时间
     * 
     * @return
     */
    public static String getType4ModuleValidDate() {
        return LICENSE_MODULE_VALID_DATE + "_" + getAccountSuffix();
    }

    /**
     * 组过期时间
     */
    public static String getType4GroupLicFileValidDate() {
        return LICENSE_GROUP_LICFILE_VALID_DATE + "_" + getAccountSuffix();
    }

    public static String getLicHuaweiAuthTrialType() {
        return LIC_HUAWEI_AUTH_TRIAL + "_" + getAccountSuffix();
    }

    public static String getLicHuaweiAuthType() {
        return LIC_HUAWEI_AUTH + "_" + getAccountSuffix();
    }

    public static String getType4IsvBizObjProd() {
        return LICENSE_ISV_BIZ_OBJ_PROD + "_" + getAccountSuffix();
    }

    public static String getInitProgressType() {
        return LIC_INIT_PROGRESS + "_" + getAccountSuffix();
    }

    public static String getLicenseDataType() {
        return LICENSE_DATA_ORIGINAL + "_" + getAccountSuffix();
    }

    public static String getLicenseGroupToModulesType() {
        return LICENSE_KITGROUP_MODULES + "_" + getAccountSuffix();
    }

    /**
     * Removes only the types listed below, and only for the current account. Other types, such as
     * the check code, begin date or tenant-scoped ones, stay until removed through clearCache.
     */
    public static void clearAllCache() {
        log.info("LicenseCache.clearAllCache.");
        //授权控制组缓存
         distributeCache.removeType(getType4Group());

         distributeCache.removeType(getType4LicenseDetail());

        distributeCache.removeType(getType4CtrlGroup());

        //用户-组管控方式配置
        distributeCache.removeType(getType4LicenseGroupConfig());

        distributeCache.removeType(getType4UserLicenseGroups());

        //产品信息
        distributeCache.removeType(getType4AvailableApp());

        distributeCache.removeType(getType4LicenseExpireDate());

        distributeCache.removeType(getType4LicenseModules());

        distributeCache.removeType(getType4ModuleValidDate());

        distributeCache.removeType(getType4GroupLicFileValidDate());

        distributeCache.removeType(getLicHuaweiAuthType());

        distributeCache.removeType(getLicHuaweiAuthTrialType());

        distributeCache.removeType(getInitProgressType());
    }
    /**
     * Drops the whole type with every key in it.
     */
    public static void clearCache(String redisType) {
        log.info("LicenseCache.clearCache type : " + redisType);
        distributeCache.removeType(redisType);
    }

    /**
     * Drops one key of the type and leaves its other keys.
     */
    public static void clearCache(String redisType, String key) {
        log.info("LicenseCache.clearCache type : " + redisType + " key : " + key);
        distributeCache.remove(redisType,key);
    }

    /**
     * Looks up the matching keys first, then removes them one call at a time, so each removal is
     * logged. A null or empty key list removes nothing.
     */
    public static void clearCacheWithPrefix(String redisType, String keyPrefix) {
        List<String> keys = distributeCache.getKeysWithPrefix(redisType, keyPrefix);
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
                clearCache(redisType, key);
            }
        }
    }
    /**
     * 获取非map结构的缓存
     * @param redisType
     * @return
     */
    public static String getSingleCache(String redisType) {
        // Reads a value stored directly under the type, as written by putSingleCache, setVersion
        // or setMaxUserBitMapIndex.
        return (String) distributeCache.get(redisType);
    }

    /**
     * 设置非map结构的缓存
     * @param redisType
     * @param redisValue
     */
    public static void putSingleCache(String redisType, String redisValue) {
        // Written with no expiry argument, unlike putCache and setVersion, which pass the 365-day
        // lifetime.
        distributeCache.put(redisType,redisValue);
    }

    public static String getCache(String redisType, String key) {
        return (String) distributeCache.get(redisType, key);
    }

    public static List<String> getCache(String redisType, String[] key) {
        return distributeCache.get(redisType, key);
    }

    public static void putCache(String redisType, String key, String value) {
        // Each entry gets the 365-day lifetime from cacheDays.
        distributeCache.put(redisType, key, value, cacheDays, TimeUnit.DAYS);
    }

    public static void putCache(String redisType, Map<String, String> map) {
        distributeCache.put(redisType, map, cacheDays, TimeUnit.DAYS);
    }
    
    public static void putOneDayCache(String redisType, String key, String value) {
        // For values that should expire after one day instead of the usual 365.
        distributeCache.put(redisType, key, value, 1, TimeUnit.DAYS);
    }

    public static void putHalfAnHourCache(String redisType, String key, String value) {
        // For values that should expire after 30 minutes.
        distributeCache.put(redisType, key, value, 30, TimeUnit.MINUTES);
    }

    public static void setVersion(String redisType, String value) {
        distributeCache.put(redisType, value, cacheDays, TimeUnit.DAYS);
    }

    public static Map<String, String> getCache(String redisType) {
        return distributeCache.getAll(redisType);
    }

    public static void loaded(String something, String something1) {
        // Stores the DATA_LOADED marker under key something1 of type something, so a later read
        // can tell a key that was loaded but empty from one never loaded.
        distributeCache.put(something, something1, LOADED, cacheDays, TimeUnit.DAYS);
    }

    public static boolean isData(String value) {
        // A value counts as data only if it is non-empty, not the text null in any case, and not
        // the marker. So isData("NULL") and isData("DATA_LOADED") are false, while isData("x") is
        // true.
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return false;
        }
        return !value.equals(LOADED);
    }


    public static boolean isLoaded(String value) {
        // Unlike isData, the marker counts here: isLoaded("DATA_LOADED") is true, while null,
        // empty and "null" are false.
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return false;
        }
        return true;
    }



    /**
     * Reads the same plain value that getSingleCache reads, typically under a type made by
     * getTypeLicenseConfigVersion.
     */
    public static String getVersion(String redisType) {
        return (String) distributeCache.get(redisType);
    }


    public static int getMaxUserBitMapIndex() {
        String redisType = getType4UserMaxBitMapIndex();
        String maxUserBitMapIndexStr = (String) distributeCache.get(redisType);
        // A missing or empty value counts as 0; any other text is parsed with Integer.parseInt,
        // which throws NumberFormatException on non-numeric text.
        return kd.bos.util.StringUtils.isEmpty(maxUserBitMapIndexStr) ? 0 : Integer.parseInt(maxUserBitMapIndexStr);
    }

    public static void IncrMaxUserBitMapIndex() {
        String redisType = getType4UserMaxBitMapIndex();
        // Increments the stored counter with the cache's own inc call instead of reading and
        // writing it here.
        distributeCache.inc(redisType);
    }

    public static void IncrStepMaxUserBitMapIndex(int step) {
        String redisType = getType4UserMaxBitMapIndex();
        // Adds step in a single cache call; setMaxUserBitMapIndex, by contrast, overwrites the
        // value.
        distributeCache.incrBy(redisType,step);
    }
    
    public static void setMaxUserBitMapIndex(int max) {
        String redisType = getType4UserMaxBitMapIndex();
        // Stores max as decimal text with no expiry argument, which is the form
        // getMaxUserBitMapIndex parses.
        distributeCache.put(redisType,String.valueOf(max));
    }

}
