// Stand-in for the host platform's business app service: apps from t_meta_bizapp, the owning app of a form from t_meta_formdesign.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number", null);
    }

    public static String getAppIdByFormNum(String formNumber) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_formdesign where fnumber = ?",
                new Object[] {formNumber}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
