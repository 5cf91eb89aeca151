// Stand-in for the host platform's task-notification click handler: knows the clicked task, its job and its pages.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.HostFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.server.JobDispatcherProxy;

public abstract class AbstractTaskClick {
	private String taskId;
	private IFormView mainView;
	private IFormView parentView;
	private JobFormInfo jobFormInfo;
	private String progressPageId;

	/** The main view is the page clicked from; the parent view is the page that dispatched the task, if known. */
	public void click(ClickEventArgs e) {
		taskId = e.getTaskId();
		mainView = new HostFormView(e.getPageId());
		jobFormInfo = JobDispatcherProxy.getJobFormInfo(taskId);
		parentView = jobFormInfo == null || jobFormInfo.getParentPageId() == null ? null : new HostFormView(jobFormInfo.getParentPageId());
	}

	public TaskInfo queryTask() { return JobDispatcherProxy.queryTask(taskId); }
	public String getTaskId() { return taskId; }
	public IFormView getMainView() { return mainView; }
	public IFormView getParentView() { return parentView; }
	public JobFormInfo getJobFormInfo() { return jobFormInfo; }

	/** The stand-in host keeps no page open after it is printed, so no progress form is ever still open. */
	public boolean isExistProgressForm() { return false; }

	public void setProgressPageId(String progressPageId) { this.progressPageId = progressPageId; }
}
