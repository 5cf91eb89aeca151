/*
 * Static helpers for licence settings. One merges new messages into the cached
 * upload-registered-user progress. The others read on/off switches, either from the cached
 * application parameters of a fixed app or from custom system parameters, and two of them return
 * constants. Application parameter reads build an AppParam for the parameter root organization
 * with account book 0 and look up one entry in the returned map. Custom parameter reads request a
 * one-name set, and a missing map or entry counts as disabled.
 */
package kd.bos.license;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LicenseServiceUtil
{

    /**
     * This is a read-modify-write of the cached progress. A null argument leaves that message as
     * it was, so a caller can update one message without clearing the other. The whole object is
     * serialized to JSON and written back.
     */
    public static void setUploadRegUserMsg(String downLoadMsg, String updateMsg) {
        SyncLicenseProgressInfo progressInfo = LicenseServiceHelper.getUploadRegUserProgress();
        if (downLoadMsg != null) {
            progressInfo.setDownloadMsg(downLoadMsg);
        }
        if (updateMsg != null) {
            progressInfo.setUpdateMsg(updateMsg);
        }
        LicenseCache.updateUploadRegUserProgress(SerializationUtils.toJsonString(progressInfo));
    }

    private static boolean isAppParamTrue(String paramName) {
        Object obj = loadAppParam(paramName);
        // Any value whose string form is "true" in any letter case enables the switch. Other text
        // such as "1" or "yes" gives false.
        return (obj != null) && (Boolean.parseBoolean(obj.toString()));
    }

    private static Object loadAppParam(String paramName) {
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");

        // The switch is read at the parameter root organization, so every caller sees the same
        // value.
        appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());

        appParam.setActBookId(Long.valueOf(0L));
        Map map = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return map == null ? null : map.get(paramName);
    }

    public static boolean isEnableLegalPersonAssign() {
        return isAppParamTrue("legal_person_assign");
    }

    public static boolean isEnableDeleteDisenableUserLic()
    {
        // Fixed at false; no parameter is consulted.
        return false;
    }

    public static boolean isEnableTurnOffGrayNotice() {
        return isAppParamTrue("turn_off_gray_notice");
    }

    public static boolean isEnableGrayLicense()        {
        // Fixed at true; no parameter is consulted.
        return true;
    }
    /**
     * 是否开启清除用户收回后的空行
     */
    public static boolean isEnableDeleteBlankDetail() {
        // Unlike the app parameter switches, this match is case-sensitive: only the exact string
        // "true" enables it, and a missing parameter yields null and so false.
        return "true".equals(loadCustomParam("DELETE_LICENSE_BLANKDETAIL"));
    }

    /**
     * 分配许可时，自动注册激活用户
     */
    public static boolean isEnableAssignLicAutoActiveUser() {
        return "true".equals(loadCustomParam("ASSIGN_LICENSE_ACTIVEUSER"));
    }

    private static String loadCustomParam(String paramName) {
        Set<String> paramSet = new HashSet(1);
        paramSet.add(paramName);
        Map<String, Object> params = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(paramSet));
        return null == params ? null : (String) params.get(paramName);
    }
}
