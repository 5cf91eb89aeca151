/*
 * Calls updateGroupCount with a negative count, with an unknown group code, and with a feature
 * group that has no licence. It checks each refusal and that no deduct record is written for the
 * group.
 */
package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;

class FeatureLicGroupUtilTest extends HostTestSupport {

    @Test
    void refusesBadParamsUnknownGroupsAndAFeatureGroupWithoutALicence() throws Exception {
        ThreadCache.clear();
        LicenseGroupLocalCache.clear();
        // Group 2102 is seeded as a feature group with type '2', and any of its old deduct records
        // are removed.
        sql("delete from t_lic_group where fid = 2102", "delete from t_lic_deductrecord where fgroupid = 2102",
                "insert into t_lic_group (fid, fnumber, ftype) values (2102, 'G_FEAT21', '2')");
        String util = "kd.bos.license.util.FeatureLicGroupUtil#updateGroupCount ";

        // A count of -1 is refused as a parameter error before the group is looked up.
        assertEquals(Map.of("success", false, "msg", "参数错误"), run(util + "[{\"groupCode\":\"G_FEAT21\",\"count\":-1,\"type\":\"deduct\"}]"));
        assertEquals(Map.of("success", false, "msg", "分组信息不存在"), run(util + "[{\"groupCode\":\"G_NONE21\",\"count\":1,\"type\":\"deduct\"}]"));
        // G_FEAT21 exists in the group table, yet without a licence it is refused with the same
        // message as an unknown group.
        assertEquals(Map.of("success", false, "msg", "分组信息不存在"), run(util + "[{\"groupCode\":\"G_FEAT21\",\"count\":5,\"type\":\"deduct\"}]"));
        // None of the three refusals wrote a deduct record.
        assertEquals("[]", kd.bos.host.Host.sql("select fid from t_lic_deductrecord where fgroupid = 2102"));
    }
}
