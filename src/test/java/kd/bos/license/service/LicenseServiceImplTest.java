package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class LicenseServiceImplTest extends HostTestSupport {

    @Test
    void theHostHelperIsAnsweredByTheModulesService() throws Exception {
        LicenseServiceHelper.updateUploadRegUserProgress(false, 30, 120, true, false, false, false);
        SyncLicenseProgressInfo stored = SerializationUtils.fromJsonString(LicenseCache.getUploadRegUserProgress(),
                SyncLicenseProgressInfo.class);
        assertEquals(30, stored.getHasSyncNum());
        assertTrue(LicenseServiceHelper.getUploadRegUserProgress().isUpdateSuccess());

        sql("delete from t_lic_assignlog");
        ServiceFactory.getService(ILicenseService.class).addAssignLogs(
                Collections.singletonList(new LicenseAssignLog(new Date(), 1L, 5L, "assigned", 0, 0, 9L, true)));
        assertEquals("[{\"fuserid\":5,\"fgroupid\":9,\"fstatus\":\"1\"}]", Host.sql("select fuserid, fgroupid, fstatus from t_lic_assignlog"));
    }
}
