// Stand-in for the host platform's client task bar: prints the removal of a task's client entry.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class TaskClientProxy {
	public static void delTask(IFormView view, String taskId) {
		System.out.println("[host] delTask " + taskId + " on page " + view.getPageId());
	}
}
