package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.service.ServiceFactory;

class LicenseServiceImplTest extends HostTestSupport {

    @Test
    void theRegisteredServiceWritesASuccessfulAssignLog() throws Exception {
        sql("delete from t_lic_assignlog");
        ServiceFactory.getService(ILicenseService.class).addAssignLogs(
                Collections.singletonList(new LicenseAssignLog(new Date(), 1L, 5L, "assigned", 0, 0, 9L, true)));
        assertEquals("[{\"fuserid\":5,\"fgroupid\":9,\"fstatus\":\"1\"}]", Host.sql("select fuserid, fgroupid, fstatus from t_lic_assignlog"));
    }
}
