/*
 * Node-local copy of the licence control configuration used by LicenseConfigUtil: for the current
 * and the latest control list, the app map (app id -> "group;group", plus DATA_LOADED) and the
 * control map (app id + business object id -> "group_module;..."), each with the version token of
 * its shared type it was loaded under. The cache instance and every key carry the current account
 * id, so a request context must be bound. A getter returns null while never filled; an empty map
 * means loaded with nothing.
 */
package kd.bos.license.service.cache;

import java.util.Map;

public class LicenseConfigLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicenseConfigLocalCache");
    private static final String currAppKey = "CURR_APP_CONFIG";
    private static final String latestAppKey = "LATEST_APP_CONFIG";
    private static final String currCtrlKey = "CURR_CTRL_CONFIG";
    private static final String latestCtrlKey = "LATEST_CTRL_CONFIG";
    private static final String currAppVersionKey = "CURR_APP_CTRL_VERSION";
    private static final String latestAppVersionKey = "LATEST_APP_CTRL_VERSION";
    private static final String currCtrlVersionKey = "CURR_CTRL_VERSION";
    private static final String latestCtrlVersionKey = "LATEST_CTRL_VERSION";

    @SuppressWarnings("unchecked")
    public static Map<String, String> getCurrAPPConfig() {
        return (Map<String, String>) localCache.get(currAppKey);
    }

    public static void putCurrAPPConfig(Map<String, String> config) {
        localCache.put(currAppKey, config);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getLatestAPPConfig() {
        return (Map<String, String>) localCache.get(latestAppKey);
    }

    public static void putLatestAPPConfig(Map<String, String> config) {
        localCache.put(latestAppKey, config);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getCurrCtrlConfig() {
        return (Map<String, String>) localCache.get(currCtrlKey);
    }

    public static void putCurrCtrlConfig(Map<String, String> config) {
        localCache.put(currCtrlKey, config);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getLatestCtrlConfig() {
        return (Map<String, String>) localCache.get(latestCtrlKey);
    }

    public static void putLatestCtrlConfig(Map<String, String> config) {
        localCache.put(latestCtrlKey, config);
    }

    public static String getCurrAppCtrlVersion() {
        return (String) localCache.get(currAppVersionKey);
    }

    public static void putCurrAppCtrlVersion(String version) {
        localCache.put(currAppVersionKey, version);
    }

    public static String getLatestAppCtrlVersion() {
        return (String) localCache.get(latestAppVersionKey);
    }

    public static void putLatestAppCtrlVersion(String version) {
        localCache.put(latestAppVersionKey, version);
    }

    public static String getCurrCtrlVersion() {
        return (String) localCache.get(currCtrlVersionKey);
    }

    public static void putCurrCtrlVersion(String version) {
        localCache.put(currCtrlVersionKey, version);
    }

    public static String getLatestCtrlVersion() {
        return (String) localCache.get(latestCtrlVersionKey);
    }

    public static void putLatestCtrlVersion(String version) {
        localCache.put(latestCtrlVersionKey, version);
    }
}
