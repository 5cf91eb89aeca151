// Stand-in for the host platform's app metadata cache: installed apps read from t_meta_bizapp / t_meta_bizapp_l (zh_CN name).
package kd.bos.entity;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    private static final String SELECT = "select a.fid, a.fnumber, a.fisv, l.fname from t_meta_bizapp a"
            + " left join t_meta_bizapp_l l on l.fid = a.fid and l.flocaleid = 'zh_CN'";

    /** Apps keyed by number. */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> apps = new LinkedHashMap<>();
        for (AppInfo app : query("", new Object[0])) {
            apps.put(app.getNumber(), app);
        }
        return apps;
    }

    /** App numbers keyed by app id. */
    public static Map<String, String> getAppNumbers() {
        Map<String, String> numbers = new LinkedHashMap<>();
        for (AppInfo app : query("", new Object[0])) {
            numbers.put(app.getId(), app.getNumber());
        }
        return numbers;
    }

    /** By app id or app number. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        List<AppInfo> apps = query(" where a.fid = ? or a.fnumber = ?", new Object[] {appIdOrNumber, appIdOrNumber});
        return apps.isEmpty() ? null : apps.get(0);
    }

    public static AppInfo getAppInfoByNumber(String number) {
        List<AppInfo> apps = query(" where a.fnumber = ?", new Object[] {number});
        return apps.isEmpty() ? null : apps.get(0);
    }

    public static String getAppNumberById(String appId) {
        List<AppInfo> apps = query(" where a.fid = ?", new Object[] {appId});
        return apps.isEmpty() ? null : apps.get(0).getNumber();
    }

    /**
     * Every call queries t_meta_bizapp again; unlike the platform's cache, nothing is kept between
     * calls.
     */
    private static List<AppInfo> query(String where, Object[] params) {
        return DB.query(DBRoute.meta, SELECT + where, params, (ResultSet rs) -> {
            List<AppInfo> apps = new ArrayList<>();
            while (rs.next()) {
                String name = rs.getString("fname");
                apps.add(new AppInfo(rs.getString("fid"), rs.getString("fnumber"), rs.getString("fisv"),
                        new LocaleString(name == null ? rs.getString("fnumber") : name)));
            }
            return apps;
        });
    }
}
