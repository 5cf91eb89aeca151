// Stand-in for the host platform's system parameter service: public, app and custom parameters from t_bas_sysparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    /**
     * Every FromCache method here queries t_bas_sysparam on each call, keeps no cache, and returns
     * values as strings.
     */
    public static Object loadPublicParameterFromCache(String name) {
        return DB.query(DBRoute.base, "select fvalue from t_bas_sysparam where ftype = 'public' and fname = ?",
                new Object[] {name}, rs -> rs.next() ? rs.getString(1) : null);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return DB.query(DBRoute.base, "select fname, fvalue from t_bas_sysparam where ftype = 'app' and fappid = ?",
                new Object[] {appParam.getAppId()}, SystemParamServiceHelper::toMap);
    }

    public static Map<String, Object> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, Object> all = DB.query(DBRoute.base, "select fname, fvalue from t_bas_sysparam where ftype = 'custom'",
                new Object[0], SystemParamServiceHelper::toMap);
        all.keySet().retainAll(customParam.getSearchKeySet());
        return all;
    }

    private static Map<String, Object> toMap(java.sql.ResultSet rs) throws java.sql.SQLException {
        Map<String, Object> map = new HashMap<>();
        while (rs.next()) {
            map.put(rs.getString(1), rs.getString(2));
        }
        return map;
    }
}
