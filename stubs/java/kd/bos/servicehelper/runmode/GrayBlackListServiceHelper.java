// Stand-in for the host platform's gray black-list service: cloud/app/entity entries as rows of t_meta_grayblacklist.
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;

public class GrayBlackListServiceHelper {

    public static Map<Boolean, List<String>> saveCloudBlackListNoCheck(List<GrayCloudBLInfo> infos) {
        return result(save("cloud", infos));
    }

    public static Map<Boolean, Set<String>> saveAppBlackListNoCheck(List<GrayAppBLInfo> infos) {
        return resultSet(save("app", infos));
    }

    public static Map<String, Object> saveEntityBlackListNoCheck(List<GrayEntityBLInfo> infos) {
        return resultMap(save("entity", infos));
    }

    public static Map<Boolean, List<String>> deleteCloudBlackList(List<GrayCloudBLInfo> infos) {
        return result(delete("cloud", infos));
    }

    public static Map<Boolean, Set<String>> deleteAppBlackList(List<GrayAppBLInfo> infos) {
        return resultSet(delete("app", infos));
    }

    public static Map<String, Object> deleteEntityBlackList(List<GrayEntityBLInfo> infos) {
        return resultMap(delete("entity", infos));
    }

    // Returns [done numbers, not done numbers].
    private static List<List<String>> save(String type, List<? extends GrayBLInfo> infos) {
        List<String> done = new ArrayList<>();
        for (GrayBLInfo info : infos) {
            String appNumber = info instanceof GrayEntityBLInfo ? ((GrayEntityBLInfo) info).getAppNumber() : null;
            DB.execute(DBRoute.meta, "merge into t_meta_grayblacklist (ftype, fnumber, fproduct, fappnumber, fitemid)"
                    + " key (ftype, fnumber, fproduct) values (?, ?, ?, ?, ?)",
                    new Object[] {type, info.getNumber(), info.getProduct(), appNumber, info.getId()});
            done.add(info.getNumber());
        }
        return List.of(done, new ArrayList<>());
    }

    private static List<List<String>> delete(String type, List<? extends GrayBLInfo> infos) {
        List<String> done = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (GrayBLInfo info : infos) {
            Object[] key = {type, info.getNumber(), info.getProduct()};
            boolean exists = DB.query(DBRoute.meta, "select 1 from t_meta_grayblacklist where ftype = ? and fnumber = ?"
                    + " and fproduct = ?", key, rs -> rs.next());
            if (exists) {
                DB.execute(DBRoute.meta, "delete from t_meta_grayblacklist where ftype = ? and fnumber = ? and fproduct = ?", key);
                done.add(info.getNumber());
            } else {
                missing.add(info.getNumber());
            }
        }
        return List.of(done, missing);
    }

    private static Map<Boolean, List<String>> result(List<List<String>> res) {
        Map<Boolean, List<String>> map = new HashMap<>(2);
        map.put(Boolean.TRUE, res.get(0));
        map.put(Boolean.FALSE, res.get(1));
        return map;
    }

    private static Map<Boolean, Set<String>> resultSet(List<List<String>> res) {
        Map<Boolean, Set<String>> map = new HashMap<>(2);
        map.put(Boolean.TRUE, new HashSet<>(res.get(0)));
        map.put(Boolean.FALSE, new HashSet<>(res.get(1)));
        return map;
    }

    private static Map<String, Object> resultMap(List<List<String>> res) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("success", res.get(1).isEmpty());
        map.put("numbers", res.get(0));
        return map;
    }
}
