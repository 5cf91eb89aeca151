/*
 * Client of the management centre's licence API at the base URL of the mc.server.url setting.
 * Every call POSTs {"tenantid","accountid"} as JSON and returns the answer text
 * {"errorcode":"100"|..., "description", "data"}. A centre that cannot be reached gives null, which
 * JsonToMap keeps null and the callers report as "cannot reach the MC address". The gray-licence
 * update and key-reset notices return nothing: they throw KDBizException unless errorcode is 100.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class LicenseMCApiUtil {
    private static final Log log = LogFactory.getLog(LicenseMCApiUtil.class);

    private static final String GET_GRAY_LIC = "/kapi/app/mc/getgraylicensebytenantid";
    private static final String UPDATE_GRAY_LIC = "/kapi/app/mc/updategraylicense";
    private static final String RESET_LIC_KEY = "/kapi/app/mc/resetlicensekey";

    /** 通知管理中心从云端更新许可文件 */
    public static String notifyMcUpdateLicFile() {
        return post(UpdateLicGroupUser.UPDATELIC, RequestContext.get().getAccountId());
    }

    /** 获取管理中心许可文件（data 可能为加密文本） */
    public static String getEncryptLicFileFromMc() {
        return post(UpdateLicGroupUser.GETLIC, RequestContext.get().getAccountId());
    }

    public static String getGrayLicFileFromMc() {
        return post(GET_GRAY_LIC, RequestContext.get().getAccountId());
    }

    public static void notifyMCUpdateGrayLic() {
        checkDone(post(UPDATE_GRAY_LIC, RequestContext.get().getAccountId()));
    }

    public static void notifyMCResetLicenceKey(String accountId) {
        checkDone(post(RESET_LIC_KEY, accountId));
    }

    /**
     * The answer's top-level values, each as text (data keeps its JSON form); null for a blank or
     * unparsable answer.
     */
    public static Map JsonToMap(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(text);
        } catch (Exception e) {
            log.error("management centre answer is not JSON: " + text, e);
            return null;
        }
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(json.size());
        json.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        return map;
    }

    private static void checkDone(String answer) {
        Map map = JsonToMap(answer);
        if (map == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("无法访问：%1$s", "LicenseMCApiUtil_0",
                "bos-license-business"), System.getProperty("mc.server.url")));
        }
        if (!"100".equals(map.get("errorcode"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("管理中心错误代码：%1$s，原因：%2$s",
                "LicenseMCApiUtil_1", "bos-license-business"), map.get("errorcode"), map.get("description")));
        }
    }

    private static String post(String path, String accountId) {
        String base = System.getProperty("mc.server.url");
        String url = (base != null && base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
        Map<String, Object> body = new HashMap<>(2);
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountid", accountId);
        try {
            return HttpClientUtils.postjson(url, new HashMap<>(1), JSON.toJSONString(body), 10000, 60000);
        } catch (Exception e) {
            log.error("cannot reach the management centre at " + url, e);
            return null;
        }
    }
}
