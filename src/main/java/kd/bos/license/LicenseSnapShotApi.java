/*
 * Exposes an OpenAPI POST endpoint, /license/updateBySnapshot, that restores licence data from a
 * snapshot string. Callers are checked for admin rights first, then the input is checked for being
 * empty. Valid input goes to LicenseSnapshotEngine.restoreSnap. The result is either success with
 * TRUE, or a failure carrying a code (noAdmin, nullParam or exception) and a localized message.
 */
package kd.bos.license;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@ApiController(value = "base", desc = "Update license based on snapshot")
@ApiMapping("/license")
public class LicenseSnapShotApi implements Serializable {

    private static final Log log = LogFactory.getLog(LicenseSnapShotApi.class);

    @ApiPostMapping(value = "/updateBySnapshot", desc = "Update license based on the content of the input snapshot")
    public CustomApiResult<Boolean> updateBySnapshot(@ApiParam(value = "snapshot", required = true) String snapshot) {
        long currUserId = RequestContext.get().getCurrUserId();
        // The admin check runs before the input check, so a non-admin caller gets noAdmin even
        // when the snapshot is empty.
        if (!PermissionServiceHelper.isAdminUser(currUserId)) {
            log.error(" LicenseSnapShotApi " + currUserId + " not admin.");
            return CustomApiResult.fail("noAdmin", ResManager.loadKDString(
                    "非管理员禁止更新快照。", "LicenseSnapApi_2", "bos-license-business"));
        }
        // Null or empty input is rejected with nullParam before the engine is called.
        if (StringUtils.isEmpty(snapshot)) {
            log.error("LicenseSnapApi入参为空或null。");
            return CustomApiResult.fail("nullParam", ResManager.loadKDString(
                    "调用恢复快照接口异常，获取入参失败。", "LicenseSnapApi_0", "bos-license-business"));
        }
        // A false return is reported under the generic exception code; the cause is only in the
        // logs.
        if (LicenseSnapshotEngine.restoreSnap(snapshot, false)) {
            return CustomApiResult.success(Boolean.TRUE);
        }
        return CustomApiResult.fail("exception", ResManager.loadKDString(
                "LicenseSnapApi 更新许可失败，详情请查看日志。", "LicenseSnapApi_1", "bos-license-business"));
    }
}
