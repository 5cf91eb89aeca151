// Stand-in for the host platform's task state: one run of a dispatched job.
package kd.bos.schedule.api;

public class TaskInfo {
	private final boolean taskEnd;

	public TaskInfo(boolean taskEnd) {
		this.taskEnd = taskEnd;
	}

	public boolean isTaskEnd() { return taskEnd; }
}
