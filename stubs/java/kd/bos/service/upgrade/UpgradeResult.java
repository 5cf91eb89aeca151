// Stand-in for the host platform's upgrade hook result: success flag and error text.
package kd.bos.service.upgrade;

public class UpgradeResult {
	private boolean success;
	private String errorInfo;

	public boolean isSuccess() { return success; }
	public void setSuccess(boolean success) { this.success = success; }
	public String getErrorInfo() { return errorInfo; }
	public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
}
