/*
 * Offers a POST endpoint that rebuilds the current account's license-user relation bits for the
 * license groups named in the request body. The caller must be an admin and must supply at least
 * one non-null group id. LicenseUserRelEngine does the rebuild, and its exceptions are mapped to
 * failure results.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.LicenseRebuildModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description：许可加签验签，重建缓存，重置数据
 */
@ApiController(value = "bos", desc = "许可加签验签，重建缓存，重置数据")
@ApiMapping(value = "/license")
public class LicenseUserRelController implements Serializable {
	private static final Log LOG = LogFactory.getLog(LicenseUserRelController.class);
	private static final String APP_ID = "bos-license-business";

	/**
	 * @return 重建结果
	 */
	@ApiPostMapping(value = "/rebuild", desc = "重建许可缓存")
	public CustomApiResult<Boolean> rebuildLicRelBit(@ApiRequestBody(value = "许可分组信息") final LicenseRebuildModel licenseRebuildModel) {
		final long currUserId = RequestContext.get().getCurrUserId();
		if (!PermissionServiceHelper.isAdminUser(currUserId)) {
			LOG.error("重建许可缓存失败,{}非管理员。", currUserId);
			return CustomApiResult.fail("",
					ResManager.loadKDString("非管理员，不允许重建许可缓存。", "LicenseUserRelController_5", "bos-license-business"));
		}
		if (null == licenseRebuildModel || isEmptyGroupIds(licenseRebuildModel.getGroupIds())) {
			LOG.warn("重建许可缓存失败,参数异常。");
			return CustomApiResult.fail("",
					ResManager.loadKDString("重建许可缓存失败,参数异常。", "LicenseUserRelController_3", "bos-license-business"));
		}
		try {
			// Reached only after isEmptyGroupIds has rejected a missing group set, an empty one,
			// or one holding only null.
			LicenseUserRelEngine.rebuildCurrAccountLicRelBit(licenseRebuildModel.getGroupIds());
		}catch (KDBizException e) {
			return CustomApiResult.fail("", e.getMessage());
		} catch (Exception e) {
			LOG.error("重建许可缓存失败。", e);
			return CustomApiResult.fail("",
					ResManager.loadKDString("重建许可缓存接口发生异常，请联系管理员。", "LicenseUserRelController_4", "bos-license-business"));
		}
		return CustomApiResult.success(Boolean.TRUE);
	}
	/**
	 * Removes a null element from the set passed in, so {null} counts as empty and {null, 5}
	 * becomes {5}; a null or empty set is reported empty without modification.
	 */
	private static boolean isEmptyGroupIds(final Set<Long> groupIds) {
		if (null == groupIds || groupIds.isEmpty()) {
			return true;
		}
		groupIds.remove(null);
		return groupIds.isEmpty();
	}
}
