package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostTestSupport;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class SyncUserToCloudExecuteHandlerTest extends HostTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void twoHundredFiftyUsersGoToTheDirectoryInThreePages() throws Exception {
        JSONArray users = new JSONArray();
        for (int i = 1; i <= 250; i++) {
            users.add(new JSONObject().fluentPut("userId", 9000 + i).fluentPut("phone", "139" + (10000000 + i)).fluentPut("status", 1));
        }
        LicenseServiceHelper.updateUploadRegUserProgress(true, 0, 250, false, false, false, false);

        Map<String, String> result = (Map<String, String>) run("kd.bos.license.SyncUserToCloudExecuteHandler#exec [" + users + "]");

        assertEquals("250", result.get("count"));
        // one answer of the directory per page: {"errcode":0,"data":{"key":...},"description":"accepted"}
        assertEquals(3, result.get("result").split("\"description\":\"accepted\"").length - 1);
        assertEquals(250, LicenseServiceHelper.getUploadRegUserProgress().getHasSyncNum());
        LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0, false, false, false, false);
    }
}
