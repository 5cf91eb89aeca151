// Stand-in for the host platform's org service: the root org is the smallest id in t_org_org (0 when there is none).
package kd.bos.servicehelper.org;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return DB.query(DBRoute.base, "select min(fid) from t_org_org", new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
