/*
 * Schedules a one-off job that runs the license update-and-restore task class at the given time,
 * passing prodinstCode as the task parameter. A job is registered first and then a plan that
 * refers to it by the same identifier, enabled with no repeat and a 20-minute window. The
 * identifier is built from the date's day, so calls for the same day reuse one id. A null date
 * does nothing, and failures are only logged.
 */
package kd.bos.license.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;

import org.apache.log4j.Logger;

/**
 * 许可定时任务工具类
 */
public class LicenseTaskUtil {

    private static Logger log = Logger.getLogger(LicenseTaskUtil.class);

    public static void createPlanInfoUpdateLicAndRestore(Date date, String prodinstCode) {
        if(null == date){
            return;
        }
        try{
            JobInfo jobInfo = new JobInfo();
            jobInfo.setAppId("0XWTKVOQW+ML");
            jobInfo.setJobType(JobType.BIZ);
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
            // The id is the fixed prefix followed by the date as yyyyMMdd; only the day goes into
            // it, not the time.
            String taskNumber = "UpdateLicAndRestore" + sf.format(date);
            jobInfo.setName(taskNumber);
            jobInfo.setNumber(taskNumber);
            jobInfo.setId(taskNumber);
            jobInfo.setTaskClassname("kd.bos.license.task.LicenseUpdateLicAndRestoreTask");
            Map<String, Object> params = new HashMap<>();
            params.put("prodinstCode", prodinstCode);
            jobInfo.setParams(params);

            JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
            PlanInfo plan = new PlanInfo();
            plan.setJobId(taskNumber);
            plan.setName(taskNumber);
            plan.setNumber(taskNumber);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(date);
            // 计划结束时间为开始时间后20分钟
            Calendar endCalendar = Calendar.getInstance();
            // 1000*60*20 = 1,200,000 ms, so the plan window closes 20 minutes after its start.
            endCalendar.setTime(new Date(date.getTime()+1000*60*20));

            plan.setStartTime(startCalendar);
            plan.setEndTime(endCalendar);
            plan.setRepeatMode(RepeatModeEnum.NONE);
            plan.setEnable(true);
            // The job is created before the plan, because the plan points to the job through the
            // shared taskNumber id.
            jobDispatcherProxy.createJob(jobInfo);
            jobDispatcherProxy.createPlan(plan);
        }catch(Exception e){
            // Only a fixed message is logged at warn level; the exception and its cause are
            // dropped.
            log.warn("create updateLicTask fail.");
        }

    }
}
