/*
 * Checks how assembleCloudUserInfo groups licensed users under the licence's product instance
 * code. With no t_lic_license row it returns an empty map. Once a licence with PI-1 exists, the
 * map holds that code with a list of users built from t_sec_user and t_sec_user_u.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.HostTestSupport;
import kd.bos.license.api.bean.CloudUserInfo;

class SynUserToCloudTest extends HostTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void theOccupiedUsersGoUnderTheProductInstanceAndNoLicenceGivesNothingAfterTheRefusedDownload() throws Exception {
        // User 5 has sync status 1 and status 1, while user 6 has sync status 3 and status 0; only
        // user 5 is expected in the result.
        sql("delete from t_lic_license", "delete from t_lic_userlicensegroup", "delete from t_sec_user where fid in (5, 6)",
                "delete from t_sec_user_u where fid = 5",
                "insert into t_sec_user (fid, fnumber, fphone, fenable) values (5, 'u5', '13900000005', '1')",
                "insert into t_sec_user_u (fid, fusername) values (5, 'user5')",
                "insert into t_sec_user (fid, fnumber, fphone, fenable) values (6, 'u6', '13900000006', '1')",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) values (1, 5, 1001, '1', '1')",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) values (2, 6, 1001, '3', '0')");
        assertEquals(Collections.emptyMap(), run("kd.bos.license.SynUserToCloud#assembleCloudUserInfo [false, {}]"));

        sql("insert into t_lic_license (fid, fprodinstcode) values (1, 'PI-1')");
        Map<String, List<CloudUserInfo>> users = (Map<String, List<CloudUserInfo>>) run("kd.bos.license.SynUserToCloud#assembleCloudUserInfo [false, {}]");
        // Each entry carries the user's number, phone, status, id and name, and user 6 is left
        // out.
        assertEquals("{\"PI-1\":[{\"number\":\"u5\",\"phone\":\"13900000005\",\"status\":1,\"userId\":5,\"userName\":\"user5\"}]}",
                JSON.toJSONString(users));
        // Clears the licence and the assignments so later tests start empty.
        sql("delete from t_lic_license", "delete from t_lic_userlicensegroup");
    }
}
