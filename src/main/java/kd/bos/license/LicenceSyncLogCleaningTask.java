/*
 * Purges licence sync log records older than a configured number of days, together with their
 * detail rows, as a scheduled task. It reads the retention day count from
 * t_lic_licensesynclogclean and turns it into a cutoff date. It then collects the ids of
 * lic_licensesynclog rows dated on or before that cutoff. Finally it deletes those logs, and the
 * lic_licensesyncdetail rows whose taskid is among the ids, inside one transaction.
 */
package kd.bos.license;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LicenceSyncLogCleaningTask extends AbstractTask {
    private static Log log = LogFactory.getLog(LicenceSyncLogCleaningTask.class);

    public LicenceSyncLogCleaningTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{
        // retention period in days, 90 when not configured
        int fday=DB.query(DBRoute.base, "select t.fday from t_lic_licensesynclogclean t where fid is not null ", null, (ResultSet resultSet) -> {
                // Only the first returned row is read; if the table holds several rows, which one
                // comes first is up to the database.
                if (resultSet.next()){
                    return resultSet.getInt("fday");
                }
                return 90;
        });


        // With fday 90, the cutoff is ninety days before today, and a record dated exactly on the
        // cutoff is also removed because the filter uses <=.
        LocalDate localDate = LocalDate.now().minusDays(fday);
        ORM orm =ORM.create();
        QFilter qFilter = new QFilter("operatedate", "<=",localDate);
        QFilter[] qFilters ={qFilter};
        // The ids are gathered before any delete, because once the log rows are gone their ids can
        // no longer be found to match detail rows.
        DynamicObjectCollection licensesynchlog = orm.query("lic_licensesynclog", "id",qFilters);
        List<Long> ids =new LinkedList<>();
        Iterator iterator = licensesynchlog.iterator();
        while (iterator.hasNext()){
           DynamicObject localId = (DynamicObject)iterator.next();
           ids.add(localId.getLong("id"));
        }
        // Both deletes share this transaction handle, so they commit or roll back together when
        // the handle closes.
        try(TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("lic_licensesynclog",qFilters);
                DeleteServiceHelper.delete("lic_licensesyncdetail",new QFilter[]{new QFilter("taskid","in",ids)});
            }catch (Exception e){
                log.error("LicenceSyncLogCleaningTask" + e.getMessage());
                // The exception is logged and not rethrown, so the task returns normally while the
                // transaction is rolled back.
                tx.markRollback();
            }
        }
    }
}
