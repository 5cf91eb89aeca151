/*
 * Seeds a seat group, a feature group and four users in varied states, then drives the assign,
 * delete and recount calls of UserLicGroupUtil with the legal-person assignment parameter off and
 * then on. reasons reduces each error list to a set of reason strings, so neither order nor
 * duplicates are checked. The system parameter is removed in finally.
 */
package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.service.cache.LicenseCacheMrg;

class UserLicGroupUtilTest extends HostTestSupport {

    @Test
    void checksUsersGroupsAndCompanyThenRefusesSeatsWithoutALicence() throws Exception {
        ThreadCache.clear();
        LicenseCacheMrg.clearAllCache();
        LicenseGroupLocalCache.clear();
        // Users 1305 and 1307 are enabled and not forbidden, 1308 has fenable '0', and 1309 has
        // fisforbidden '1'. Id 1303 is used below as a group id but is never inserted.
        sql("delete from t_lic_group where fid in (1301, 1302)", "delete from t_lic_group_l where fid in (1301, 1302)",
                "delete from t_sec_user where fid between 1305 and 1309", "delete from t_sec_user_u where fid between 1305 and 1309",
                "delete from t_lic_assignlog where fgroupid in (1301, 1302, 1303)", "delete from t_lic_legalassign where forgid = 1300",
                "delete from t_lic_userlicensegroup where fuserid between 1305 and 1309",
                "delete from t_bas_sysparam where fname = 'legal_person_assign'",
                "insert into t_lic_group (fid, fnumber, ftype) values (1301, 'G_SEAT13', '1'), (1302, 'G_FEAT13', '2')",
                "insert into t_lic_group_l (fpkid, fid, flocaleid, fname) values ('g1301', 1301, 'zh_CN', '座席组'), ('g1302', 1302, 'zh_CN', '特性组')",
                "insert into t_sec_user (fid, fnumber, fphone, fenable) values (1305, 'u5', '1305', '1'), (1307, 'u7', '1307', '1'),"
                        + " (1308, 'u8', '1308', '0'), (1309, 'u9', '1309', '1')",
                "insert into t_sec_user_u (fid, fusername, fisforbidden) values (1305, 'u5', '0'), (1307, 'u7', '0'), (1308, 'u8', '0'), (1309, 'u9', '1')");
        String util = "kd.bos.license.util.UserLicGroupUtil#";

        assertEquals(Set.of("用户不能为空。"), reasons(run(util + "deleteUserGroupByGroupId [[], [1301], null]")));
        // Without a licence, the seat group is refused for both users, and one assign-log row with
        // status 0 is written for each.
        assertEquals(Set.of("未购买座席组。"), reasons(run(util + "addUserGroupsById [[1305, 1307], [1301], null]")));
        assertEquals("[{\"fuserid\":1305,\"fopdescription\":\"未购买座席组。\",\"fstatus\":\"0\"},"
                + "{\"fuserid\":1307,\"fopdescription\":\"未购买座席组。\",\"fstatus\":\"0\"}]", kd.bos.host.Host.sql(
                "select fuserid, fopdescription, fstatus from t_lic_assignlog where fgroupid = 1301 order by fuserid"));
        // With no company given, the recount is empty.
        assertEquals(Map.of(), run(util + "getGroupReCount [[1301], null]"));

        // Once the legal-person parameter is on, a company must be given.
        sql("insert into t_bas_sysparam (ftype, fappid, fname, fvalue) values ('app', '83bfebc8000037ac', 'legal_person_assign', 'true')");
        try {
            assertEquals(Set.of("法人公司不能为空。"), reasons(run(util + "addUserGroupsById [[1305], [1301], null]")));
            // Company 1300 is given one assigned seat of group 1301, with none used.
            sql("insert into t_lic_legalassign (fid, forgid, fgroupid, fassignednum, fusednum) values (1341, 1300, 1301, 1, 0)");
            // Each fault gives its own reason: 1302 is a feature group, 1303 does not exist, the
            // two disabled users each give a status reason, and 1301 still has no licence.
            assertEquals(Set.of("特性组为特性分组，无需分配。", "许可分组不存在。", "人员状态为“禁用”", "用户状态为“禁用”", "未购买座席组。"),
                    reasons(run(util + "addUserGroupsById [[1305, 1308, 1309], [1301, 1302, 1303], 1300]")));
            // Two users against one assigned seat give only the quota reason.
            assertEquals(Set.of("已经超过座席组的最大许可数量。"), reasons(run(util + "addUserGroupsById [[1305, 1307], [1301], 1300]")));
            // Group 1301 answers 1, matching the single seat assigned with none used.
            assertEquals(Map.of(1301L, 1), run(util + "getGroupReCount [[1301], 1300]"));
        } finally {
            sql("delete from t_bas_sysparam where fname = 'legal_person_assign'");
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> reasons(Object errors) {
        return ((List<LicenseError>) errors).stream().map(LicenseError::getErrorReason).collect(Collectors.toSet());
    }
}
