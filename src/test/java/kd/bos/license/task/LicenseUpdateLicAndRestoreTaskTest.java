/*
 * Runs the licence update-and-restore task for an unknown and then a known product instance code,
 * and reads the upload progress each run leaves behind.
 */
package kd.bos.license.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class LicenseUpdateLicAndRestoreTaskTest extends HostTestSupport {

    @Test
    void onlyAKnownProductInstanceDownloads() throws Exception {
        sql("delete from t_lic_license", "delete from t_lic_licensesynclog",
                "insert into t_lic_license (fid, fprodinstcode) values (1, 'P-001')");
        ThreadCache.clear();
        LicenseCacheMrg.clearAllCache();
        // The upload progress cache is cleared on its own, so a message from an earlier run cannot
        // satisfy the assertions.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UploadRegUserProgress());

        run("kd.bos.license.task.LicenseUpdateLicAndRestoreTask {\"prodinstCode\":\"P-404\"}");
        // P-404 matches no licence row, so no download message is set.
        assertNull(LicenseServiceHelper.getUploadRegUserProgress().getDownloadMsg());

        // P-001 matches the seeded row, but the management centre refuses the request. The message
        // names the endpoint, the update is marked as failed, and no sync log row is written.
        run("kd.bos.license.task.LicenseUpdateLicAndRestoreTask {\"prodinstCode\":\"P-001\"}");
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        assertEquals("licence request refused by the management centre (/kapi/app/mc/updateLicensefromEASCloud)",
                progress.getDownloadMsg());
        assertFalse(progress.isUpdateSuccess());
        assertEquals("[]", kd.bos.host.Host.sql("select fid from t_lic_licensesynclog"));
    }
}
