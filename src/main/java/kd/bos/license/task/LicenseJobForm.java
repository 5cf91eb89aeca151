/*
 * Shows a scheduled job's progress in the modal lic_syncprogress form. The JobInfo overload wraps
 * the job with its close callback, sets ReOpenSyncProcess as the click handler and allows
 * background running, then calls the JobFormInfo overload. That overload ties the info to the
 * caller's pages and serialises it into the form's custom parameters.
 */
package kd.bos.license.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class LicenseJobForm extends JobForm {

	public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack backfunction) {
		JobFormInfo info = new JobFormInfo(jobInfo);
		info.setCloseCallBack(backfunction);
		info.setClickClassName("kd.bos.license.task.ReOpenSyncProcess");
		/**
		 * 设置是否支持后台运行此任务
		 */
		info.setCanBackground(true);
		dispatch(info, view);
	}

	public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
		// The root and parent page ids are set before serialising, so that the JSON sent to the
		// form carries them.
		jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
		jobFormInfo.setParentPageId(view.getPageId());
		FormShowParameter p = new FormShowParameter();
		p.setFormId("lic_syncprogress");
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
		String str = SerializationUtils.toJsonString(jobFormInfo);
		p.getCustomParams().put("sch_clientjobinfo", str);
		view.showForm(p);
	}

}
