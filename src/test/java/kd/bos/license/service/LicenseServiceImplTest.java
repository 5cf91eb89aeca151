package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class LicenseServiceImplTest extends HostTestSupport {

    @Test
    void theHostHelperIsAnsweredByTheModulesService() throws Exception {
        LicenseServiceHelper.updateUploadRegUserProgress(true, 30, 120, false, false, false, false);
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        assertTrue(progress.isInSync());
        assertEquals(30, progress.getHasSyncNum());
        assertEquals(120, progress.getSyncTotal());
        LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0, false, false, false, false);

        sql("delete from t_lic_assignlog");
        ServiceFactory.getService(ILicenseService.class).addAssignLogs(
                Collections.singletonList(new LicenseAssignLog(new Date(), 1L, 5L, "assigned", 0, 0, 9L, true)));
        assertEquals("[{\"fuserid\":5,\"fgroupid\":9,\"fstatus\":\"1\"}]", Host.sql("select fuserid, fgroupid, fstatus from t_lic_assignlog"));
    }
}
