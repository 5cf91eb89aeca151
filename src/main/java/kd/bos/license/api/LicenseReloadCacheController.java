/*
 * Provides a POST endpoint that rebuilds the license Redis cache through
 * LicenseCache.reloadAllLicenseMainRedisCache, open only when the current user id is 0. The
 * reload's boolean outcome becomes a success or failure result. Any exception it throws is
 * returned as a failure carrying its message instead of propagating.
 */
package kd.bos.license.api;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @Description：许可重建缓存
 */
@ApiController(value = "bos", desc = "许可重建缓存")
@ApiMapping(value = "/license")
public class LicenseReloadCacheController implements Serializable {
	private static final Log LOG =LogFactory.getLog(LicenseReloadCacheController.class);

	@ApiPostMapping(value = "/reload", desc = "重建许可缓存")
	public CustomApiResult<Boolean> reloadLicCache(){
		final long currUserId = RequestContext.get().getCurrUserId();
		LOG.info("reloadLicCacheAPi start. currUserId:{}",currUserId);
		// Every user id other than 0 is refused before the cache is touched.
		if(0L != currUserId){
			return CustomApiResult.fail("",
					ResManager.loadKDString("当前用户无权访问。", "LicenseReloadCacheController_2", "bos-license-business"));
		}
		boolean result = false;
		try {
			// 许可缓存重建
			result = LicenseCache.reloadAllLicenseMainRedisCache();
		} catch (Exception e) {
			// The exception message fills the %1$s placeholder of the localized template.
			return CustomApiResult.fail("", String.format(ResManager.loadKDString("重建许可缓存接口发生异常:%1$s", "LicenseReloadCacheController_0", "bos-license-business"),e.getMessage()));
		}
		LOG.info("reloadLicCacheAPi result:{}",result);
		if (result) {
			return CustomApiResult.success(Boolean.TRUE);
		}
		return CustomApiResult.fail("",
				ResManager.loadKDString("重建许可缓存失败。", "LicenseReloadCacheController_1", "bos-license-business"));
	}
}
