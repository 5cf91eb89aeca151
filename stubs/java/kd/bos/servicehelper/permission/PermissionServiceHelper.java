// Stand-in for the host platform's permission service: admin users from t_perm_adminuser; the licence signing authority always refuses.
package kd.bos.servicehelper.permission;

import java.sql.ResultSet;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        return DB.query(DBRoute.base, "select 1 from t_perm_adminuser where fuserid = ?",
                new Object[] {userId}, ResultSet::next);
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return DB.query(DBRoute.base, "select 1 from t_perm_adminuser where fuserid = ? and fadmintype = ?",
                new Object[] {userId, adminType}, ResultSet::next);
    }

    public static JSONObject generateSignature(Map<String, String> data, Long schemeId) {
        return refuse();
    }

    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        return refuse();
    }

    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        return refuse();
    }

    // The signing authority is not part of this build: every request is refused, no signature is made.
    private static JSONObject refuse() {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("description", "The licence signing service refuses to sign.");
        return result;
    }
}
