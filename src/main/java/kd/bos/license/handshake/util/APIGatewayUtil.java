/*
 * Builds the signed headers used to call the API gateway. The app credentials (appId, appSrt) are
 * cached as JSON in CheckRecord under APIGATEWAY_APPINFO. When the cache lacks them, an app is
 * created at the gateway with bootstrap credentials from Constants.getSecret, its details are
 * fetched, and its encrypted secret is decrypted and cached. Each header set carries a new
 * timestamp and nonce, and the HMAC signature ties them to appSrt.
 */
package kd.bos.license.handshake.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.license.handshake.record.CheckRecord;
import kd.bos.license.util.LicenseProductUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * api网关工具类
 */
public class APIGatewayUtil {

    private static final Log log = LogFactory.getLog(APIGatewayUtil.class);

    /**
     * 获取网关校验头部
     *
     * @throws Exception
     */
    public static Map<String, String> getHeaders() throws Exception {
        // Only the first product entry is used; an empty product list throws here.
        List<?> productInfos = LicenseProductUtil.getProductInfos();
        Map<String, String> params = (Map)productInfos.get(0);
        // 获取appInfo
        Map<String, String> appInfo = getOrCreateAppInfo(params);
        String appId = appInfo.get("appId");
        String appSrt = appInfo.get("appSrt");

        // Signing passes null params, so the signature covers only the timestamp and nonce. The
        // nonce is a dash-free UUID of 32 hex characters.
        String timestamp = TimeServiceHelper.getTimeStamp() + "";
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        String sign = CryptoUtil.generateSignForAPIGateway(appSrt, timestamp, nonce, null);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("x-acgw-appid", appId);
        headerMap.put("x-acgw-timestamp", timestamp);
        headerMap.put("x-acgw-nonce", nonce);
        headerMap.put("x-acgw-sign", sign);
        return headerMap;
    }

    /**
     * 读取暂存的appinfo，没有则创建临时web应用并获取appinfo
     *
     * @throws Exception
     */
    private static Map<String, String> getOrCreateAppInfo(
        Map<String, String> params)
        throws Exception {
        // Declared outside the try so that an id recovered from a partial cache still reaches
        // createAndFetchApp, which then skips creation and only fetches.
        String createAppId = "";
        try {
            String appinfoStr = CheckRecord.getRecordValue(Constants.APIGATEWAY_APPINFO);
            if (StringUtils.isNotEmpty(appinfoStr)) {
                Map<String, String> appMap = (Map<String, String>)JSONUtils.cast(appinfoStr, HashMap.class);
                createAppId = appMap.get("createAppId");
                if (appMap.containsKey("appId") && appMap.containsKey("appSrt")) {
                    return appMap;
                }
            }
        } catch (Exception e) {
            // A read or parse failure is only logged, and the flow falls through to creating or
            // fetching the app.
            log.error("获取暂存的网关appinfo异常", e);
        }
        Map<String, String> appInfo = createAndFetchApp(params, createAppId);
        // Only a complete result is cached, replacing any previous record. An incomplete result is
        // returned uncached, so the next call tries again.
        if (appInfo.containsKey("appId") && appInfo.containsKey("appSrt")) {
            CheckRecord.removeRecord(Constants.APIGATEWAY_APPINFO);
            CheckRecord.saveRecord(Constants.APIGATEWAY_APPINFO, JSON.toJSONString(appInfo));
        }
        return appInfo;
    }

    /**
     * 创建web应用并获取appinfo
     *
     * @throws Exception
     */
    private static Map<String, String> createAndFetchApp(Map<String, String> params, String createAppId)
        throws Exception {
        // These bootstrap credentials sign both the createApp and getApp calls, and in
        // fetchAppInfo they serve as the AES key for the returned secret.
        String appId = Constants.getSecret("LicenseAPIGateWayAPPID");
        String appSrt = Constants.getSecret("LicenseAPIGateWayAPPSRT");
        // A blank id means no app has been created yet; otherwise creation is skipped.
        if (StringUtils.isBlank(createAppId)) {
            HashMap<String, String> headerMap = new HashMap<>(8);
            String timestamp = System.currentTimeMillis() + "";
            headerMap.put("x-acgw-timestamp", timestamp);
            String nonce = kd.bos.util.StringUtils.randomWord(32);
            headerMap.put("x-acgw-nonce", nonce);
            headerMap.put("x-acgw-appid", appId);
            String sign = CryptoUtil.generateSignForAPIGateway(appSrt, timestamp, nonce, new TreeMap<>());
            headerMap.put("x-acgw-sign", sign);
            Map<String, Object> rootParams = buildProdListParams(params);
            String eruiUrl = Constants.getApiGatewayUrl();
            String createProApp = eruiUrl + "/seedapi/seedService/createApp";
            String responseStr = HttpClientUtils.postAppJson(createProApp, headerMap, rootParams);
            log.info(responseStr);
            if (StringUtils.isNotBlank(responseStr)) {
                Map<String, Object> responseMap =
                    (Map<String, Object>)JSONUtils.cast(responseStr, HashMap.class);
                // String.valueOf lets a numeric 0 and the string "0" both count as success.
                if (responseMap != null && "0".equals(String.valueOf(responseMap.get("errcode")))) {
                    Map<String, Object> dataMap = (Map<String, Object>)responseMap.get("data");
                    createAppId = dataMap.get("id") + "";
                    // After a successful create, the call waits five seconds before the getApp
                    // request.
                    Thread.sleep(5000L);
                }
            }
        }
        // Reached even if creation failed, in which case the id is still blank. The id is added to
        // the result so that it is cached with the credentials.
        Map<String, String> appInfoMap = fetchAppInfo(appId, appSrt, createAppId, params);
        appInfoMap.put("createAppId", createAppId);
        return appInfoMap;
    }

    /**
     * 获取web应用详情
     *
     * @throws Exception
     */
    private static Map<String, String> fetchAppInfo(String appId, String appSrt, String createAppId,
        Map<String, String> params) throws Exception {
        // Starts empty and stays empty unless the response is non-blank with errcode "0";
        // getOrCreateAppInfo treats an empty map as incomplete.
        Map<String, String> appInfoMap = new HashMap<>(8);
        HashMap<String, String> headerMap = new HashMap<>(8);
        HashMap<String, String> body = new HashMap<>(8);
        String timestamp = System.currentTimeMillis() + "";
        headerMap.put("x-acgw-timestamp", timestamp);
        String nonce = kd.bos.login.utils.StringUtils.randomWord(32);
        headerMap.put("x-acgw-nonce", nonce);
        headerMap.put("x-acgw-appid", appId);
        String sign = CryptoUtil.generateSignForAPIGateway(appSrt, timestamp, nonce, new TreeMap<>());
        headerMap.put("x-acgw-sign", sign);
        body.put("id", createAppId);
        String eruiUrl = Constants.getApiGatewayUrl();
        String createProApp = eruiUrl + "/seedapi/seedService/getApp";
        String responseStr = HttpClientUtils.postAppJson(createProApp, headerMap, body);
        if (StringUtils.isNotBlank(responseStr)) {
            JSONObject responseObj = JSON.parseObject(responseStr);
            if ("0".equals(responseObj.getString("errcode"))) {
                // Takes the app info of the first data element. The encrypted "secret" is
                // decrypted with the bootstrap appSrt into "appSrt" and then removed, so only the
                // plain secret is returned.
                JSONObject appInfoObj = responseObj.getJSONArray("data").getJSONObject(0).getJSONObject("appInfo");
                appInfoObj.put("appSrt", CryptoUtil.decryptGCM(appSrt, appInfoObj.getString("secret")));
                if (params != null && StringUtils.isNotBlank(params.get("prodInstCode"))) {
                    appInfoObj.put("prodInstCode", params.get("prodInstCode"));
                }
                appInfoObj.remove("secret");
                appInfoMap = (Map<String, String>)JSONUtils.cast(appInfoObj.toJSONString(), HashMap.class);
            }
        }
        return appInfoMap;
    }

    /**
     * 构建产品列表参数
     */
    private static Map<String, Object> buildProdListParams(Map<String, String> params) {
        // Builds a body with one prodList entry holding the service id plus the product code,
        // software code and instance code from the first product info.
        String serviceId = Constants.getServiceId();
        Map<String, Object> rootParams = new HashMap<>(8);
        rootParams.put("prodLine", "C05");
        List<Map<String, Object>> prodList = new ArrayList<>(8);
        Map<String, Object> prodListItem = new HashMap<>(8);
        prodListItem.put("serviceId", serviceId);
        Map<String, Object> prodInfoItem = new HashMap<>(8);
        prodInfoItem.put("code", params.get("productNo"));
        prodInfoItem.put("swCode", params.get("softwareCode"));
        prodInfoItem.put("instanceCode", params.get("prodInstCode"));
        prodListItem.put("prodInfo", prodInfoItem);
        prodList.add(prodListItem);
        rootParams.put("prodList", prodList);
        return rootParams;
    }

}
