// Stand-in for the host platform's client job info: a job plus how its progress form behaves (JSON-serialisable).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
	private JobInfo jobInfo;
	private CloseCallBack closeCallBack;
	private String clickClassName;
	private boolean canBackground;
	private String parentPageId;
	private String rootPageId;
	private Map<String, Object> params = new HashMap<>();

	private JobFormInfo() {
	}

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
		if (jobInfo.getParams() != null) {
			params.putAll(jobInfo.getParams());
		}
	}

	public JobInfo getJobInfo() { return jobInfo; }
	public CloseCallBack getCloseCallBack() { return closeCallBack; }
	public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
	public String getClickClassName() { return clickClassName; }
	public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
	public boolean isCanBackground() { return canBackground; }
	public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
	public String getParentPageId() { return parentPageId; }
	public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
	public String getRootPageId() { return rootPageId; }
	public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
	public Map<String, Object> getParams() { return params; }
}
