/*
 * Serves a POST endpoint that downloads and applies a gray license for the current account and
 * reports the outcome. The caller must first pass LicenseUtil.mcAuth. UpdateGrayLicense does the
 * update, and its result map is turned into a CustomApiResult whose status and isSuccess flag
 * start false and become true only on success.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.gray.UpdateGrayLicense;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @Description：灰度许可API
 */
@ApiController(value = "bos", desc = "灰度许可API")
@ApiMapping(value = "/graylicense")
public class GrayLicenseController implements Serializable {
	private static final Log LOG = LogFactory.getLog(GrayLicenseController.class);

	@ApiPostMapping(value = "/update", desc = "灰度许可更新")
	public CustomApiResult<Boolean> update() {
		String accountId = RequestContext.get().getAccountId();
		LOG.info("GrayLicenseController#update 灰度许可API更新许可，acountId={}", accountId);
		if (!LicenseUtil.mcAuth()) {
			return CustomApiResult.fail("",
					ResManager.loadKDString("当前用户无权访问。", "GrayLicenseController_0", "bos-license-business"));
		}
		Map<String, String> updateResult = new UpdateGrayLicense().downloadAndUpdateGrayLicense("api", false);
		CustomApiResult result = new CustomApiResult();
		// Failure is the default, so status and the isSuccess entry are set true only after the
		// update map reports success.
		result.setStatus(false);
		Map<String, Boolean> resultData = new HashMap<>(2);
		resultData.put("isSuccess", false);
		result.setData(resultData);
		if(updateResult == null) {
			result.setMessage("updateResult is null");
			return result;
		}
		// Boolean.parseBoolean returns false for a missing or non-"true" value, so a map without a
		// "success" key counts as failure and its "msg" is returned.
		if(!Boolean.parseBoolean(updateResult.get("success"))) {
			result.setMessage(updateResult.get("msg"));
			return result;
		}
		result.setStatus(true);
		resultData.put("isSuccess", true);

		return result;
	}
}
