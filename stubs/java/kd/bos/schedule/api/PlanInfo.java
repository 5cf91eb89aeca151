// Stand-in for the host platform's schedule plan: when a job is started.
package kd.bos.schedule.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PlanInfo {
	private String jobId;
	private String name;
	private String number;
	private Calendar startTime;
	private Calendar endTime;
	private RepeatModeEnum repeatMode;
	private boolean enable;

	public void setJobId(String jobId) { this.jobId = jobId; }
	public void setName(String name) { this.name = name; }
	public void setNumber(String number) { this.number = number; }
	public void setStartTime(Calendar startTime) { this.startTime = startTime; }
	public void setEndTime(Calendar endTime) { this.endTime = endTime; }
	public void setRepeatMode(RepeatModeEnum repeatMode) { this.repeatMode = repeatMode; }
	public void setEnable(boolean enable) { this.enable = enable; }

	@Override
	public String toString() {
		return number + " job " + jobId + " start " + time(startTime) + " end " + time(endTime) + " repeat " + repeatMode + " enable " + enable;
	}

	private static String time(Calendar c) {
		return c == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}
}
