/*
 * Checks legalPersonAllocate, whose arguments are org, group and assigned count, through its
 * checks in order. A negative count is refused before admin rights are checked, and a non-admin is
 * refused. A count above the group's licences is refused, and zero is saved. A used count above
 * the assigned one is refused without changing the row.
 */
package kd.bos.license.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.openapi.common.result.CustomApiResult;

class LicenseLegalPersonAllocateTest extends HostTestSupport {

    @Test
    void checksInputAndAdminThenCapsTheCompanyAllocation() throws Exception {
        ThreadCache.clear();
        sql("delete from t_lic_legalassign where fgroupid = 1201", "delete from t_perm_adminuser where fuserid in (1205, 1206)",
                "insert into t_perm_adminuser (fuserid) values (1205)");
        String api = "kd.bos.license.api.LicenseLegalPersonAllocate#legalPersonAllocate ";

        user(1206);
        // User 1206 is not an admin, yet -1 fails first, on the input check.
        assertEquals("法人公司许可分配信息有误。", message(run(api + "[1200, 1201, -1]")));
        assertEquals("当前用户没有法人公司许可分配的权限，请联系管理员。", message(run(api + "[1200, 1201, 1]")));
        user(1205);
        assertEquals("设置的“分配许可数”大于当前分组的许可数量，保存失败。", message(run(api + "[1200, 1201, 1]")));
        assertEquals(Boolean.TRUE, ((CustomApiResult<?>) run(api + "[1200, 1201, 0]")).getData());
        sql("update t_lic_legalassign set fusednum = 2 where forgid = 1200 and fgroupid = 1201");
        // After 2 licences are marked used, an assignment of 0 is below them.
        assertEquals("“已使用许可数”大于“分配许可数”,保存失败。", message(run(api + "[1200, 1201, 0]")));
        assertEquals("[{\"fassignednum\":0,\"fusednum\":2}]",
                kd.bos.host.Host.sql("select fassignednum, fusednum from t_lic_legalassign where fgroupid = 1201"));
    }

    private static String message(Object result) {
        return ((CustomApiResult<?>) result).getMessage();
    }
}
