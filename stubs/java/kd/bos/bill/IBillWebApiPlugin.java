// Stand-in for the host platform's web API plugin: a custom service called with the request's params.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
	ApiResult doCustomService(Map<String, Object> params);
}
