/*
 * A scheduled task that reports license sync progress. It polls a JSON progress record from
 * LicenseCache once a second until the sync is no longer in its sync, download or update state.
 * Registered-user syncing maps onto 0 to 80 percent, download to 80, update to 90 and completion
 * to 100. Errors while polling are only logged, after which the task still sends success custom
 * data.
 */
package kd.bos.license.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

public class SyncLicenseTask extends AbstractTask {
	private static Log logger = LogFactory.getLog(SyncLicenseTask.class);
	private String progressTitle = ResManager.loadKDString("同步许可中", "SyncLicenseTask_0", "bos-license-business");

	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		this.feedbackProgress(0, this.progressTitle, null);
		int progress = 0;
		try {
			while (true) {
				String progressStr = LicenseCache.getUploadRegUserProgress();
				// When no progress record is cached, the task returns at once without sending the
				// success custom data.
				if (progressStr == null) {
					return;
				}
				SyncLicenseProgressInfo slProgressInfo = SerializationUtils.fromJsonString(progressStr,
						SyncLicenseProgressInfo.class);
				int hasSyncNum = slProgressInfo.getHasSyncNum();
				int syncTotal = slProgressInfo.getSyncTotal();
				// Progress keeps its last value when either count is zero, which avoids dividing
				// by zero. For example, 30 of 120 users synced gives 30 * 80 / 120 = 20 percent.
				if (syncTotal != 0 && hasSyncNum != 0) {
					progress = hasSyncNum * 80 / syncTotal;
				}

				if (slProgressInfo.isInSync()) {// 当前执行状态为同步注册用户中
					feedbackProgress(progress, this.progressTitle + progress + "%", null);
				} else if (slProgressInfo.isInDownload()) {// 当前执行状态为下载license中
					this.feedbackProgress(80, this.progressTitle + "80%", null);
				} else if (slProgressInfo.isInUpdate()) {// 当前执行状态为更新license中
					this.feedbackProgress(90, this.progressTitle + "90%", null);
				} else {
					this.feedbackProgress(100, this.progressTitle + "100%", null);
					break;
				}
				// The one-second sleep sets the poll rate. An interrupt lands in the catch and
				// ends polling.
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			logger.error("同步许可获取进度失败，不影响具体执行", e);
		}
		Map<String, Object> extData = new HashMap<>();
		extData.put("success", "true");
		this.feedbackCustomdata(extData);

	}

	/**
	 * 是否支持由调度线程重新调度
	 *
	 * @return true表示支持由系统重新调度，false表示不支持
	 */
	public boolean isSupportReSchedule() {
		return super.isSupportReSchedule();
	}
}
