/*
 * Removes gray feature schemes by id. It deletes from the scheme table, then from its multilingual
 * table when that table exists, and then from the cloud, app and object child tables. The same
 * per-id parameter list is used as one batch for every table.
 */
package kd.bos.license.gray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UpdateGrayFeature {
    private static final Log log = LogFactory.getLog(UpdateGrayFeature.class);

    public void deleteGrayFeatureByIds(List<Object> deleteGrayFeatureIds) {
        String deleteSch = "delete from t_lic_grayfeaturescheme where fid = ?";
        String deleteSchL = "delete from t_lic_grayfeaturescheme_l where fid = ?";
        String deleteCld = "delete from t_lic_grayfeatschecld where fid = ?";
        String deleteApp = "delete from t_lic_grayfeatscheapp where fid = ?";
        String deleteObj = "delete from t_lic_grayfeatscheobj where fid = ?";

        // One single-element parameter array per id, matching the single fid placeholder in all
        // five statements.
        List<Object[]> paras = new ArrayList<>(deleteGrayFeatureIds.size());
        deleteGrayFeatureIds.forEach(id -> {
            paras.add(new Object[] { id });
        });
        DB.executeBatch(DBRoute.basedata, deleteSch, paras);
        // The table is looked up in KSQL_USERTABLES first. Any exception from the lookup or the
        // delete is logged and not rethrown, so the child-table deletes below still run.
        try {
            // 多语言表存在时才删除
            boolean tableExists = DB.query(DBRoute.basedata,
                    "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LIC_GRAYFEATURESCHEME_L'", new Object[0],
                    ResultSet::next);
            if (tableExists) {
                DB.executeBatch(DBRoute.basedata, deleteSchL, paras);
            }
        } catch (Exception e) {
            log.error("Failed to delete rows from t_lic_grayfeaturescheme_l", e);

        }
        // The child rows are gone after these batches, so blacklist cleanup that reads them
        // through deleteBlackListByFeatureIds must happen before this method is called.
        DB.executeBatch(DBRoute.basedata, deleteCld, paras);
        DB.executeBatch(DBRoute.basedata, deleteApp, paras);
        DB.executeBatch(DBRoute.basedata, deleteObj, paras);
    }

}
