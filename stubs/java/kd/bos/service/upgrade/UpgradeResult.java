// Stand-in for the host platform's upgrade hook result: success (true until a hook sets it false) and error text.
package kd.bos.service.upgrade;

public class UpgradeResult {
	private boolean success = true;
	private String errorInfo;

	public boolean isSuccess() { return success; }
	public void setSuccess(boolean success) { this.success = success; }
	public String getErrorInfo() { return errorInfo; }
	public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
}
