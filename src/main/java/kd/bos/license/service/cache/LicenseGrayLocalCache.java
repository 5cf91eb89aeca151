/*
 * Node-local, per-account gray licence state used by LicenseGrayCache: the two tri-state flags
 * (null = not yet known), today's reminder record ("time" -> Date, "filter" -> BloomFilter), the
 * four feature maps that reloadGrayFeatures fills together, the cloud/app/entity label maps derived
 * from them, and the scheme-management maps of reloadGrayFeatureScheme. A getter returns null while
 * never filled; an empty map means loaded with nothing. A request context must be bound.
 */
package kd.bos.license.service.cache;

import java.util.Map;

import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;

/**
 * All state lives in one AccountLocalCache, so every value is shared by the threads of this node
 * that serve the same account and lapses after the licence local-cache timeout; the class itself
 * holds nothing between calls.
 */
public class LicenseGrayLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicenseGrayLocalCache");
    /**
     * AccountLocalCache appends the account id to each key, so for account 100 this flag is stored
     * as "GRAY_IMPORTED100" and another account on the same node never sees it.
     */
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

    /**
     * The flag is returned boxed: null means it was never set on this node, was removed, or timed
     * out, so a caller must check for null before unboxing or it gets a NullPointerException.
     */
    public static Boolean isImportedGrayLic() {
        return (Boolean) localCache.get(importedKey);
    }

    public static void setImportedGrayLic(boolean imported) {
        // The primitive argument is autoboxed, so a stored flag is never null; the unknown state
        // comes back only through the remove method below.
        localCache.put(importedKey, imported);
    }

    public static void clearImportedGrayLicLocCache() {
        // After this, the next isImportedGrayLic call returns null again, so whoever reads the
        // flag has to work it out afresh.
        localCache.remove(importedKey);
    }

    public static Boolean isGrayLicExpiringSoon() {
        return (Boolean) localCache.get(expiringSoonKey);
    }

    public static void setGrayLicExpiringSoon(boolean expiringSoon) {
        localCache.put(expiringSoonKey, expiringSoon);
    }

    public static void clearIsGrayLicExpiringSoonLocCache() {
        localCache.remove(expiringSoonKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLicenseGrayRemind() {
        // The cast is unchecked: a value of another type under this key fails only where the
        // caller reads an entry, not here.
        return (Map<String, Object>) localCache.get(remindKey);
    }

    public static void replaceRemindGrayLic(Map<String, Object> value) {
        // The whole record is replaced in one put rather than merged, so the "time" and "filter"
        // of an earlier record do not survive next to the new ones.
        localCache.put(remindKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeature> getGrayFeature() {
        return (Map<String, GrayFeature>) localCache.get(featureKey);
    }

    public static void putGrayFeature(Map<String, GrayFeature> value) {
        localCache.put(featureKey, value);
    }

    /** The scheme maps are reloaded together with the feature map, so they go with it. */
    public static void removeGrayFeature() {
        localCache.remove(featureKey);
        // Without these removals, a feature map that is reloaded later could be paired with the
        // scheme maps built from the previous feature load.
        localCache.remove(featScheCldKey);
        localCache.remove(featScheAppKey);
        localCache.remove(featScheObjKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheCld> getGrayFeatScheCld() {
        return (Map<String, GrayFeatScheCld>) localCache.get(featScheCldKey);
    }

    public static void putGrayFeatScheCld(Map<String, GrayFeatScheCld> value) {
        localCache.put(featScheCldKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheApp> getGrayFeatScheApp() {
        return (Map<String, GrayFeatScheApp>) localCache.get(featScheAppKey);
    }

    public static void putGrayFeatScheApp(Map<String, GrayFeatScheApp> value) {
        localCache.put(featScheAppKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheObj> getGrayFeatScheObj() {
        return (Map<String, GrayFeatScheObj>) localCache.get(featScheObjKey);
    }

    public static void putGrayFeatScheObj(Map<String, GrayFeatScheObj> value) {
        localCache.put(featScheObjKey, value);
    }

    /**
     * The label maps are not dropped by removeGrayFeature; each one is removed on its own through
     * the matching remove method, so a caller that reloads features must drop them as well.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        return (Map<String, Map<String, String>>) localCache.get(cloudLabelKey);
    }

    public static void putAllGrayCloudLabelInfo(Map<String, Map<String, String>> value) {
        localCache.put(cloudLabelKey, value);
    }

    public static void removeAllGrayCloudInfo() {
        localCache.remove(cloudLabelKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
        return (Map<String, Map<String, String>>) localCache.get(appLabelKey);
    }

    public static void putAllGrayAppLabelInfo(Map<String, Map<String, String>> value) {
        localCache.put(appLabelKey, value);
    }

    public static void removeAllGrayAppInfo() {
        localCache.remove(appLabelKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
        return (Map<String, Map<String, Map<String, String>>>) localCache.get(objectLabelKey);
    }

    public static void putAllGrayObjectLabelInfo(Map<String, Map<String, Map<String, String>>> value) {
        localCache.put(objectLabelKey, value);
    }

    public static void removeAllGrayObjectInfo() {
        localCache.remove(objectLabelKey);
    }

    /**
     * This getter has the same value type as getGrayFeatScheApp but reads a different key, so
     * calling the wrong one compiles and silently returns the other map or null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheApp> getGrayFeatureSchemeApp() {
        return (Map<String, GrayFeatScheApp>) localCache.get(schemeAppKey);
    }

    public static void putGrayFeatureSchemeApp(Map<String, GrayFeatScheApp> value) {
        localCache.put(schemeAppKey, value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatScheObj> getGrayFeatureSchemeObj() {
        return (Map<String, GrayFeatScheObj>) localCache.get(schemeObjKey);
    }

    public static void putGrayFeatureSchemeObj(Map<String, GrayFeatScheObj> value) {
        localCache.put(schemeObjKey, value);
    }

    /** Drops the scheme-management maps, e.g. after gray feature schemes are re-imported. */
    public static void removeGrayFeatureScheme() {
        // Only the two scheme-management maps are dropped; the feature-scheme maps tied to the
        // feature map stay until removeGrayFeature runs.
        localCache.remove(schemeAppKey);
        localCache.remove(schemeObjKey);
    }
}
