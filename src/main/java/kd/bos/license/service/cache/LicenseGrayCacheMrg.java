/*
 * Type names of the three per-account gray licence types in the shared "LICENSE" cache: the
 * entity -> feature number control map, the feature info map (scheme id and scheme number ->
 * GrayFeature JSON) and today's reminder record ("time", "filter"). Reads and writes go through
 * LicenseCacheMrg, so data written there with LicenseCacheMrg.putCache is read back here. The type
 * names end with LicenseCacheMrg's account suffix (cluster name and account id), so a request
 * context must be bound.
 */
package kd.bos.license.service.cache;

import java.util.Map;

public class LicenseGrayCacheMrg {

    private static final String GRAY_LIC_CTRL = "LICENSE_GRAY_LIC_CTRL";
    private static final String GRAY_FEATURE_INFO = "LICENSE_GRAY_FEATURE_INFO";
    private static final String GRAY_LIC_NOTICE_RECORD = "LICENSE_GRAY_LIC_NOTICE_RECORD";

    public static String getGrayLicTypeCtrl() {
        return GRAY_LIC_CTRL + "_" + LicenseCacheMrg.getAccountSuffix();
    }

    public static String getTypeGrayFeatureInfo() {
        return GRAY_FEATURE_INFO + "_" + LicenseCacheMrg.getAccountSuffix();
    }

    public static String getTypeGrayLicNoticeRecord() {
        return GRAY_LIC_NOTICE_RECORD + "_" + LicenseCacheMrg.getAccountSuffix();
    }

    public static String getCache(String type, String key) {
        return LicenseCacheMrg.getCache(type, key);
    }

    public static Map<String, String> getCache(String type) {
        return LicenseCacheMrg.getCache(type);
    }

    public static void putCache(String type, Map<String, String> map) {
        LicenseCacheMrg.putCache(type, map);
    }

    public static void clearCache(String type) {
        LicenseCacheMrg.clearCache(type);
    }

    public static void clearAllCache() {
        clearCache(getGrayLicTypeCtrl());
        clearCache(getTypeGrayFeatureInfo());
        clearCache(getTypeGrayLicNoticeRecord());
    }
}
