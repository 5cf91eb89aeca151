/*
 * Client of the cloud user directory's member sync. The base URL comes from the license.cloud.url
 * setting. A page of members is POSTed as JSON; the answer {"errcode","description","data":{"key"}}
 * names a sync job whose result is read back by key from kdproduct/member/sync/result. Accepted keys
 * are kept in a shared cache of the account and dropped after each licence update.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class SynUserToCloudUtils {
    private static final Log log = LogFactory.getLog(SynUserToCloudUtils.class);

    /** Host setting: base URL of the cloud user directory. */
    private static final String CLOUD_URL = "license.cloud.url";
    private static final String SYNC_RESULT_PATH = "kdproduct/member/sync/result";
    private static final String SYNC_RESULT_KEY_TYPE = "LICENSE_SYNC_RESULT_KEY_";

    public static Map getCloudConfig() {
        Map<String, String> config = new HashMap<>(4);
        config.put("url", System.getProperty(CLOUD_URL));
        config.put("tenantid", RequestContext.get().getTenantId());
        config.put("accountid", RequestContext.get().getAccountId());
        return config;
    }

    public static String assembleUrl(Map config, String path) {
        String base = String.valueOf(config.get("url"));
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * A page of disabled members goes as disableUserPageData, any other page as pageData.
     */
    public static Map assembleParamData(Map config, List<CloudUserInfo> page) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("tenantid", config.get("tenantid"));
        params.put("accountid", config.get("accountid"));
        boolean disabled = page != null && !page.isEmpty() && page.get(0).getStatus() == 0;
        params.put(disabled ? "disableUserPageData" : "pageData", page);
        return params;
    }

    /** The answer text, or null when the directory cannot be reached. */
    public static String executeHttpPost(String url, Map params) {
        try {
            return HttpClientUtils.postjson(url, new HashMap<>(1), JSON.toJSONString(params), 10000, 60000);
        } catch (Exception e) {
            log.error("cannot reach the cloud user directory at " + url, e);
            return null;
        }
    }

    public static Map<String, String> paraseExecResult(String execResult) {
        JSONObject json = JSON.parseObject(execResult);
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(json.size());
        json.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        return map;
    }

    public static int getErrorCode(String execResult) {
        return Integer.parseInt(getReturnErrcode(execResult));
    }

    public static String getReturnErrcode(String result) {
        return field(result, "errcode");
    }

    public static String getReturnDes(String result) {
        return field(result, "description");
    }

    public static String getSyncResultKey(String execResult) {
        try {
            JSONObject data = JSON.parseObject(execResult).getJSONObject("data");
            return data == null ? null : data.getString("key");
        } catch (Exception e) {
            return null;
        }
    }

    /** The sync job's result text for the key, or null when the directory cannot be reached. */
    public static String getSynResult(String key) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("key", key);
        return executeHttpPost(assembleUrl(getCloudConfig(), SYNC_RESULT_PATH), params);
    }

    public static void addSyncResultKeyToCacheByExecString(String execResult) {
        String key = getSyncResultKey(execResult);
        if (StringUtils.isNotBlank(key)) {
            LicenseCacheMrg.putCache(syncResultKeyType(), key, formatDateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
        }
    }

    public static void clearSyncResultCacheKey() {
        LicenseCacheMrg.clearCache(syncResultKeyType());
    }

    public static String convertToJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static String formatDateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static String syncResultKeyType() {
        return SYNC_RESULT_KEY_TYPE + RequestContext.get().getAccountId();
    }

    private static String field(String result, String name) {
        try {
            return JSON.parseObject(result).getString(name);
        } catch (Exception e) {
            return null;
        }
    }
}
