/*
 * Node-local, per-account gray licence state used by LicenseGrayCache: the two tri-state flags
 * (null = not yet known), today's reminder record ("time" -> Date, "filter" -> BloomFilter), the
 * four feature maps that reloadGrayFeatures fills together, the cloud/app/entity label maps derived
 * from them, and the scheme-management maps of reloadGrayFeatureScheme. A getter returns null while
 * never filled; an empty map means loaded with nothing. A request context must be bound.
 */
package kd.bos.license.service.cache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.util.LicenseUtil;

public class LicenseGrayLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicenseGrayLocalCache";
    private static final String importedKey = "GRAY_IMPORTED";
    private static final String expiringSoonKey = "GRAY_EXPIRING_SOON";
    private static final String remindKey = "GRAY_REMIND";
    private static final String featureKey = "GRAY_FEATURE";
    private static final String featScheCldKey = "GRAY_FEAT_SCHE_CLD";
    private static final String featScheAppKey = "GRAY_FEAT_SCHE_APP";
    private static final String featScheObjKey = "GRAY_FEAT_SCHE_OBJ";
    private static final String cloudLabelKey = "GRAY_CLOUD_LABEL";
    private static final String appLabelKey = "GRAY_APP_LABEL";
    private static final String objectLabelKey = "GRAY_OBJECT_LABEL";
    private static final String schemeAppKey = "GRAY_SCHEME_APP";
    private static final String schemeObjKey = "GRAY_SCHEME_OBJ";

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    private static Object get(String key) {
        return getLocalCache().get(key + RequestContext.get().getAccountId());
    }

    private static void put(String key, Object value) {
        getLocalCache().put(key + RequestContext.get().getAccountId(), value);
    }

    private static void remove(String key) {
        getLocalCache().remove(key + RequestContext.get().getAccountId());
    }

    public static Boolean isImportedGrayLic() {
        return (Boolean) get(importedKey);
    }

    public static void setImportedGrayLic(boolean imported) {
        put(importedKey, imported);
    }

    public static void clearImportedGrayLicLocCache() {
        remove(importedKey);
    }

    public static Boolean isGrayLicExpiringSoon() {
        return (Boolean) get(expiringSoonKey);
    }

    public static void setGrayLicExpiringSoon(boolean expiringSoon) {
        put(expiringSoonKey, expiringSoon);
    }

    public static void clearIsGrayLicExpiringSoonLocCache() {
        remove(expiringSoonKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLicenseGrayRemind() {
        return (Map<String, Object>) get(remindKey);
    }

    public static void replaceRemindGrayLic(Map<String, Object> value) {
        put(remindKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeature> getGrayFeature() {
        return (Map<String, GrayFeature>) get(featureKey);
    }

    public static void putGrayFeature(Map<String, GrayFeature> value) {
        put(featureKey, value);
    }

    /** The scheme maps are reloaded together with the feature map, so they go with it. */
    public static void removeGrayFeature() {
        remove(featureKey);
        remove(featScheCldKey);
        remove(featScheAppKey);
        remove(featScheObjKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheCld> getGrayFeatScheCld() {
        return (Map<String, GrayFeatScheCld>) get(featScheCldKey);
    }

    public static void putGrayFeatScheCld(Map<String, GrayFeatScheCld> value) {
        put(featScheCldKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheApp> getGrayFeatScheApp() {
        return (Map<String, GrayFeatScheApp>) get(featScheAppKey);
    }

    public static void putGrayFeatScheApp(Map<String, GrayFeatScheApp> value) {
        put(featScheAppKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheObj> getGrayFeatScheObj() {
        return (Map<String, GrayFeatScheObj>) get(featScheObjKey);
    }

    public static void putGrayFeatScheObj(Map<String, GrayFeatScheObj> value) {
        put(featScheObjKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        return (Map<String, Map<String, String>>) get(cloudLabelKey);
    }

    public static void putAllGrayCloudLabelInfo(Map<String, Map<String, String>> value) {
        put(cloudLabelKey, value);
    }

    public static void removeAllGrayCloudInfo() {
        remove(cloudLabelKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
        return (Map<String, Map<String, String>>) get(appLabelKey);
    }

    public static void putAllGrayAppLabelInfo(Map<String, Map<String, String>> value) {
        put(appLabelKey, value);
    }

    public static void removeAllGrayAppInfo() {
        remove(appLabelKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
        return (Map<String, Map<String, Map<String, String>>>) get(objectLabelKey);
    }

    public static void putAllGrayObjectLabelInfo(Map<String, Map<String, Map<String, String>>> value) {
        put(objectLabelKey, value);
    }

    public static void removeAllGrayObjectInfo() {
        remove(objectLabelKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheApp> getGrayFeatureSchemeApp() {
        return (Map<String, GrayFeatScheApp>) get(schemeAppKey);
    }

    public static void putGrayFeatureSchemeApp(Map<String, GrayFeatScheApp> value) {
        put(schemeAppKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheObj> getGrayFeatureSchemeObj() {
        return (Map<String, GrayFeatScheObj>) get(schemeObjKey);
    }

    public static void putGrayFeatureSchemeObj(Map<String, GrayFeatScheObj> value) {
        put(schemeObjKey, value);
    }

    /** Drops the scheme-management maps, e.g. after gray feature schemes are re-imported. */
    public static void removeGrayFeatureScheme() {
        remove(schemeAppKey);
        remove(schemeObjKey);
    }
}
