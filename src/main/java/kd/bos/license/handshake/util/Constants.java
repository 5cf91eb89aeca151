/*
 * Holds the record category keys shared by the handshake code and resolves configuration values.
 * Each lookup first reads a per-tenant system property named "<tenantId>_License_Handshake_Info"
 * holding a JSON object. When the property or key is absent, it falls back to LicenseUtil URLs,
 * the SERVICE_ID constant or EncryptUtil keys.
 */
package kd.bos.license.handshake.util;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.util.StringUtils;

public class Constants {
    public static final String SERVICE_ID = "<SERVICE_ID>";
    /**
     * These names are CheckRecord categories; HandshakeTask reads them as "timestamp#sn" values.
     */
    public static final String HANDSHAKE_FAILANDRETRY_KEY = "HandshakeFailAndRetry";
    public static final String HANDSHAKE_SUCCESSANDNEXT_KEY = "HandshakeSuccessAndNext";
    public static final String HANDSHAKE_SUCCESSANDSTOP_KEY = "HandshakeSuccessAndStop";
    public static final String HANDSHAKE_SUCCESSANDUPDATEORSTOP_KEY =
        "HandshakeSuccessAndUpdateOrStop";
    public static final String HANDSHAKE_SUCCESSANDUPDATEORIGNORE_KEY =
        "HandshakeSuccessAndUpdateOrIgnore";
    public static final String HASNOTICEINTHIRTYDAYS = "HasNoticeInThirtyDays";
    public static final String APIGATEWAY_APPINFO = "APIGateWayAPPInfo";


    public static String getApiUrl() {
        String secret = getValue("API_URL");
        return StringUtils.isEmpty(secret)
            ? LicenseUtil.getUrl("LicensePlatform")
            : secret;
    }

    public static String getApiGatewayUrl() {
        String secret = getValue("API_GATEWAY_URL");
        return StringUtils.isEmpty(secret)
            ? LicenseUtil.getUrl("APIGateWay")
            : secret;
    }

    public static String getServiceId() {
        String secret = getValue("SERVICE_ID");
        return StringUtils.isEmpty(secret)
            ? SERVICE_ID
            : secret;
    }

    public static String getSecret(String key) {
        String secret = getValue(key);
        return StringUtils.isNotEmpty(secret)
            ? secret
            : EncryptUtil.getKey(key);
    }

    /**
     * Needs a RequestContext on the current thread to get the tenant id. Returns null when the
     * property is unset, empty or lacks the key, while malformed JSON throws.
     */
    public static String getValue(String key) {
        String handshakeInfo = System.getProperty(
            RequestContext.get().getTenantId() + "_License_Handshake_Info");
        if (StringUtils.isNotEmpty(handshakeInfo)) {
            return JSON.parseObject(handshakeInfo).getString(key);
        }
        return null;
    }
}
