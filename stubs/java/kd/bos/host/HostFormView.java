// Stand-in for the host platform's page view: prints what the page is asked to show; a progress form dispatches its job.
package kd.bos.host;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

public class HostFormView implements IFormView {
	private final FormShowParameter parameter = new FormShowParameter();

	/** A page of its own root. */
	public HostFormView(String pageId) {
		parameter.setPageId(pageId);
		parameter.setRootPageId(pageId);
	}

	public String getPageId() { return parameter.getPageId(); }

	public FormShowParameter getFormShowParameter() { return parameter; }

	public void showForm(FormShowParameter p) {
		String what = p instanceof ListShowParameter ? "showList " + ((ListShowParameter) p).getBillFormId() : "showForm " + p.getFormId();
		System.out.println("[host] " + what + " " + p.getOpenStyle().getShowType() + " page " + p.getPageId() + " " + p.getCustomParams());
		// The host's progress form starts the job it is given, unless it reopens a running task.
		Object job = p.getCustomParams().get("sch_clientjobinfo");
		if (job != null && !p.getCustomParams().containsKey("taskid")) {
			JobDispatcherProxy.dispatch(SerializationUtils.fromJsonString((String) job, JobFormInfo.class));
		}
	}

	public void showMessage(String message) {
		System.out.println("[host] showMessage " + message);
	}

	public void sendFormAction(IFormView view) {
		System.out.println("[host] sendFormAction " + getPageId() + " -> " + view.getPageId());
	}
}
