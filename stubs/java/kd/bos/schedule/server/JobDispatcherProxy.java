// Stand-in for the host platform's job dispatcher: prints created jobs and plans, records dispatched jobs' tasks.
package kd.bos.schedule.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

public class JobDispatcherProxy {
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final Map<String, JobFormInfo> TASK_JOBS = new ConcurrentHashMap<>();
	private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

	public String createJob(JobInfo job) {
		System.out.println("[host] create job " + job.getId() + " " + job.getTaskClassname() + " " + job.getParams());
		return job.getId();
	}

	public String createPlan(PlanInfo plan) {
		String id = "plan" + SEQ.incrementAndGet();
		System.out.println("[host] create plan " + id + " " + plan);
		return id;
	}

	/** The progress form dispatches its job: a new task is recorded as running (the stand-in starts nothing by itself). */
	public static String dispatch(JobFormInfo info) {
		String taskId = "task" + SEQ.incrementAndGet();
		TASK_JOBS.put(taskId, info);
		TASKS.put(taskId, new TaskInfo(false));
		JobInfo job = info.getJobInfo();
		System.out.println("[host] dispatch job " + job.getNumber() + " " + job.getTaskClassname() + " " + job.getParams() + " task " + taskId);
		return taskId;
	}

	/** The scheduler runs a dispatched task now, in the calling thread and context; the task has ended afterwards. */
	public static void runTask(String taskId) {
		JobInfo job = TASK_JOBS.get(taskId).getJobInfo();
		System.out.println("[host] run task " + taskId + " " + job.getTaskClassname());
		try {
			AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
			task.execute(RequestContext.get(), job.getParams());
			System.out.println("[host] task " + taskId + " ended");
		} catch (Exception e) {
			System.out.println("[host] task " + taskId + " failed: " + e.getMessage());
		} finally {
			TASKS.put(taskId, new TaskInfo(true));
		}
	}

	public static TaskInfo queryTask(String taskId) {
		return taskId == null ? null : TASKS.get(taskId);
	}

	public static JobFormInfo getJobFormInfo(String taskId) {
		return taskId == null ? null : TASK_JOBS.get(taskId);
	}
}
