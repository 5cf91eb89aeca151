/*
 * Handles a click on a license sync job notification. If the task query returns nothing, it does
 * nothing. If the task has ended, it opens the lic_licensesynclog list in a new main tab. If the
 * task is still running, it reopens the modal progress form from the cached JobFormInfo. After
 * either of those branches, the main view's pending actions are sent to the parent view when their
 * page ids differ.
 */
package kd.bos.license.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;

public class ReOpenSyncProcess extends AbstractTaskClick {

	public void click(ClickEventArgs e) {
		super.click(e);
		TaskInfo taskInfo = this.queryTask();
		if (taskInfo == null) {//任务运行结束了
			return;
		} else if (taskInfo.isTaskEnd()) {
			IFormView parentView = getParentView();
			IFormView mainView = getMainView();
			// With neither view available there is nowhere to show the log, so the click ends here
			// and also skips the action forwarding below.
			if (null == parentView && null== mainView){
				return;
			}
			if (parentView == null) {
				parentView = mainView;
			}
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setBillFormId("lic_licensesynclog");
			showParameter.setPageId(parentView.getPageId() + "lic_licensesynclog");
			parentView.showForm(showParameter);//打开同步日志查看界面
		} else {
			this.reopenProgressForm();
		}
		IFormView parentView = getParentView();
		if (parentView != null) {
			if (!StringUtils.equals(this.getMainView().getPageId(), parentView.getPageId())) {
				this.getMainView().sendFormAction(parentView);
			}
		}
	}

	private void reopenProgressForm() {
		// Nothing is done if a progress form is already open. Otherwise the old client task entry
		// is removed first. The new form receives the cached params, the JSON job info and the
		// task id, and its page id is then stored as the progress page.
		if (!this.isExistProgressForm()) {
			TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
			IFormView parentView = this.getParentView();
			JobFormInfo cacheJFInfo = this.getJobFormInfo();
			if (parentView != null && cacheJFInfo != null) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("lic_syncprogress");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setShowTitle(false);
				showParameter.getCustomParams().putAll(cacheJFInfo.getParams());
				showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(cacheJFInfo));
				showParameter.getCustomParams().put("taskid", this.getTaskId());
				parentView.showForm(showParameter);
				this.setProgressPageId(showParameter.getPageId());
			} else {
				getMainView().showMessage(
						ResManager.loadKDString("同步许可已经结束，无法再打开进度界面。", "ReOpenSyncProcess_0", "bos-license-business"));
			}
		}
	}
}
