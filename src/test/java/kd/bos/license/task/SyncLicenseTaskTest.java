/*
 * Captures the lines that the host and the task print to standard out, and reacts to them while
 * the task runs. capture keeps only lines tagged [host] or [task] and hands each one to a driver
 * callback. This test uses the callback to rewrite the sync progress record just after each
 * percentage is reported. The task id printed when the form dispatches the job links the reopen
 * click, the run, and the final click that opens the sync log.
 */
package kd.bos.license.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * The progress form dispatches the task; the task reports each phase of the progress record (driven here as the sync
 * writes it, after each report) until the refused sync leaves every phase; the click then opens the sync log.
 */
class SyncLicenseTaskTest extends HostTestSupport {
    private static final String TASK = "kd.bos.license.task.SyncLicenseTask";

    @Test
    void showsTheProgressFormAndReportsEachPhaseOfTheRecordUntilDone() throws Exception {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UploadRegUserProgress());
        ThreadCache.clear();
        // With the progress cache cleared, a direct run prints only the 0% line.
        assertEquals(List.of("[task] progress 0% 同步许可中"), capture(() -> run(TASK), line -> {}));

        List<String> shown = capture(() -> run("kd.bos.license.task.LicenseJobForm#dispatch [{\"id\":\"j1\",\"number\":\"j1\","
                + "\"taskClassname\":\"" + TASK + "\",\"params\":{}}, \"root1\", null]"), line -> {});
        assertTrue(shown.get(0).startsWith("[host] showForm lic_syncprogress Modal"), shown.get(0));
        // The task id is the last space-separated word of the second captured line.
        String taskId = shown.get(1).substring(shown.get(1).lastIndexOf(' ') + 1);
        String click = "kd.bos.license.task.ReOpenSyncProcess#click [{\"taskId\":\"" + taskId + "\",\"pageId\":\"main\"}]";
        // The second line printed by the click is the reopened form, which must carry the same
        // task id.
        String reopened = capture(() -> run(click), line -> {}).get(1);
        assertTrue(reopened.startsWith("[host] showForm lic_syncprogress Modal") && reopened.endsWith("taskid=" + taskId + "}"), reopened);

        // Writes the starting progress record before the task runs.
        LicenseServiceHelper.updateUploadRegUserProgress(true, 30, 120, false, false, false, false);
        // Each branch rewrites the record right after a percentage is printed. At 20% one flag
        // changes; at 80% two others change and an 'ok' upload message is set; at 90% the user
        // sync runs. The task then reaches 100% and reports success.
        List<String> progress = capture(() -> JobDispatcherProxy.runTask(taskId), line -> {
            if (line.endsWith("20%")) {
                LicenseServiceHelper.updateUploadRegUserProgress(false, 30, 120, false, false, false, true);
            } else if (line.endsWith("80%")) {
                LicenseServiceHelper.updateUploadRegUserProgress(false, 30, 120, false, true, true, false);
                LicenseServiceUtil.setUploadRegUserMsg("ok", null);
            } else if (line.endsWith("90%")) {
                new UpdateLicGroupUser().synUserToCloud(false);
            }
        });
        assertEquals(List.of("[host] run task " + taskId + " " + TASK, "[task] progress 0% 同步许可中", "[task] progress 20% 同步许可中20%",
                "[task] progress 80% 同步许可中80%", "[task] progress 90% 同步许可中90%", "[task] progress 100% 同步许可中100%",
                "[task] customdata {\"success\":\"true\"}", "[host] task " + taskId + " ended"), progress);

        // Once the task has ended, the same click opens the sync log list instead of the progress
        // form.
        assertTrue(capture(() -> run(click), line -> {}).get(0).startsWith("[host] showList lic_licensesynclog MainNewTabPage"));
    }

    /**
     * Works like Runnable but may throw checked exceptions, so a run(...) call can be passed as a
     * lambda.
     */
    interface Call {
        void call() throws Exception;
    }

    /** The lines printed by the host and the task, each handed to the driver right after it is printed. */
    private static List<String> capture(Call call, Consumer<String> driver) throws Exception {
        List<String> lines = new ArrayList<>();
        PrintStream out = System.out;
        // The wrapper autoflushes and encodes as UTF-8 so the Chinese progress text is written
        // intact. Every println(String) is swallowed rather than printed, and only tagged lines
        // are kept.
        System.setOut(new PrintStream(out, true, "UTF-8") {
            @Override
            public void println(String line) {
                if (line.startsWith("[host] ") || line.startsWith("[task] ")) {
                    lines.add(line);
                    // The driver runs inside println, before control returns to the code that
                    // printed the line.
                    driver.accept(line);
                }
            }
        });
        try {
            call.call();
        } finally {
            // Restoring in finally puts the real stream back even if the call throws.
            System.setOut(out);
        }
        return lines;
    }
}
