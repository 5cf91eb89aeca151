/*
 * Persists licence sync logs: the header in lic_licensesynclog (t_lic_licensesynclog) and one
 * lic_licensesyncdetail row (t_lic_licensesyncdetail) per detail, whose ftaskid is the header id,
 * as LicenceSyncLogCleaningTask expects when it purges old logs by operatedate and taskid.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseLogUtil {

    private static final Log log = LogFactory.getLog(LicenseLogUtil.class);

    private LicenseLogUtil() {
    }

    /**
     * Writes the log under its pkId (a new id when none is set, which is then set on the log),
     * dated now, with the current user as operator when none is set. A log saved before under the
     * same id is replaced with its current state. The write has its own transaction, so it stays
     * when the caller's work is rolled back; failures are only logged, never thrown.
     */
    public static void addLicSyncLog(LicenseSyncLog syncLog) {
        if (syncLog == null) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("addLicSyncLog")) {
            try {
                if (syncLog.getPkId() == null) {
                    syncLog.setPkId(DB.genGlobalLongId());
                }
                Long id = syncLog.getPkId();
                Long operator = syncLog.getOperator() == null ? RequestContext.get().getCurrUserId() : syncLog.getOperator();
                DB.execute(DBRoute.base, "DELETE FROM t_lic_licensesyncdetail WHERE ftaskid = ?", new Object[] {id});
                DB.execute(DBRoute.base, "DELETE FROM t_lic_licensesynclog WHERE fid = ?", new Object[] {id});
                DB.execute(DBRoute.base, "INSERT INTO t_lic_licensesynclog (fid, foperatedate, foperator, foperation, fsuccess, fdescription) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[] {id, new Date(), operator, syncLog.getOperation(), flag(syncLog.isSuccess()), syncLog.getDescription()});
                List<LicenseSyncDetailLog> details = syncLog.getLogs();
                if (details == null || details.isEmpty()) {
                    return;
                }
                long[] detailIds = DB.genLongIds("t_lic_licensesyncdetail", details.size());
                List<Object[]> rows = new ArrayList<>(details.size());
                for (int i = 0; i < details.size(); i++) {
                    LicenseSyncDetailLog d = details.get(i);
                    rows.add(new Object[] {detailIds[i], id, d.getLogType(), d.getOperation(), d.getDescription(), d.getReason(),
                        flag(d.isSuccess()), d.getUser(), d.getPhone(), d.getEmail()});
                }
                DB.executeBatch(DBRoute.base, "INSERT INTO t_lic_licensesyncdetail (fid, ftaskid, flogtype, foperation, fdescription, freason, fsuccess, fuser, fphone, femail) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
            } catch (Exception e) {
                tx.markRollback();
                log.error("LicenseLogUtil.addLicSyncLog error, log id: " + syncLog.getPkId(), e);
            }
        } catch (Exception e) {
            log.error("LicenseLogUtil.addLicSyncLog error, log id: " + syncLog.getPkId(), e);
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
