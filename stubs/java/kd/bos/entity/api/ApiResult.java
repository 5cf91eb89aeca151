// Stand-in for the host platform's web API result: success flag, message and data of a web API call.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult result = new ApiResult();
		result.success = true;
		result.data = data;
		return result;
	}

	public static ApiResult fail(String message) {
		ApiResult result = new ApiResult();
		result.message = message;
		return result;
	}

	public boolean isSuccess() { return success; }
	public String getMessage() { return message; }
	public Object getData() { return data; }
}
