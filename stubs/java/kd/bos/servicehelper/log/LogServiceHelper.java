// Stand-in for the host platform's log service: app and operation logs as rows of t_log_app (user defaults to the current one).
package kd.bos.servicehelper.log;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {
    private static final String INSERT = "insert into t_log_app (flogtype, fbizappid, fbizobjid, fopkey, fopname, fopdesc,"
            + " fuserid, forgid, ftime) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * App logs pass user 0, which insert replaces with the current user when a context exists, and
     * org 0, which is stored as is.
     */
    public static void addLog(AppLogInfo info) {
        insert("app", info.getBizAppID(), info.getBizObjID(), null, info.getOpName(), info.getOpDescription(), 0L, 0L);
    }

    public static void addLog(OpLogAppInfo info) {
        insert("op", info.getBizAppID(), info.getBizObjID(), info.getOpKey(),
                info.getOpName() == null ? null : info.getOpName().loadKDString(),
                info.getOpDesc() == null ? null : info.getOpDesc().loadKDString(), info.getUserID(), info.getOrgID());
    }

    private static void insert(String type, String appId, String objId, String opKey, String opName, String opDesc,
            long userId, long orgId) {
        RequestContext ctx = RequestContext.get();
        if (userId == 0L && ctx != null) {
            userId = ctx.getCurrUserId();
        }
        DB.execute(DBRoute.base, INSERT, new Object[] {type, appId, objId, opKey, opName, opDesc, userId, orgId,
                new Timestamp(System.currentTimeMillis())});
    }
}
