// Stand-in for the host platform's task-notification click: which task was clicked from which page.
package kd.bos.schedule.form.event;

public class ClickEventArgs {
	private String taskId;
	private String pageId;

	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getPageId() { return pageId; }
	public void setPageId(String pageId) { this.pageId = pageId; }
}
