package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;

class LicenseLogUtilTest extends HostTestSupport {

    @Test
    void writesTheSyncLogWithItsDetailsAndReplacesItOnASecondSave() throws Exception {
        user(7);
        LicenseSyncLog syncLog = LicenseUtil.newLicenseSyncLogAndPkId();
        syncLog.setDescription("download");
        LicenseSyncDetailLog detail = new LicenseSyncDetailLog();
        detail.setLogType("2");
        detail.setReason("refused");
        syncLog.getLogs().add(detail);

        LicenseLogUtil.addLicSyncLog(syncLog);
        LicenseLogUtil.addLicSyncLog(syncLog);

        List<Map<String, Object>> logs = query("select foperator, fdescription from t_lic_licensesynclog where fid = " + syncLog.getPkId());
        assertEquals(1, logs.size());
        assertEquals(7, ((Number) logs.get(0).get("foperator")).intValue());
        assertEquals("[{\"flogtype\":\"2\",\"freason\":\"refused\"}]",
                kd.bos.host.Host.sql("select flogtype, freason from t_lic_licensesyncdetail where ftaskid = " + syncLog.getPkId()));
    }
}
