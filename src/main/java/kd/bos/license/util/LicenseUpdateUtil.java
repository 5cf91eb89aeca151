/*
 * Steps around a licence update: the sync log set-up, the trial tables (filled from the live ones
 * before a trial run, emptied after a restore), the decision whether the trial result must be
 * confirmed in the update window, marking failed assignments, and the public-type test on the
 * management centre's response.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.SnapshotType;

public class LicenseUpdateUtil {

    /** Live table to its trial copy; a trial run reads and writes the copies. */
    private static final String[][] TRIAL_TABLES = {{"t_lic_license", "t_lic_license_trial"},
        {"t_lic_licensedetail", "t_lic_licdetail_trial"}, {"t_lic_licensegroupapps", "t_lic_licgroupapps_trial"},
        {"t_lic_userlicensegroup", "t_lic_userlicgroup_trial"}};

    private static final String USER_LIC_GROUP_TABLE = "t_lic_userlicensegroup";

    private LicenseUpdateUtil() {
    }

    /**
     * Makes the log ready for use: a new log with a global id when null, otherwise an id when it
     * has none, the current user as operator when none is set, and a details list. Entries already
     * in the list are kept. Returns the log.
     */
    public static LicenseSyncLog initLicenseSyncLog(LicenseSyncLog syncLog) {
        LicenseSyncLog result = syncLog == null ? LicenseUtil.newLicenseSyncLogAndPkId() : syncLog;
        if (result.getPkId() == null) {
            result.setPkId(DB.genGlobalLongId());
        }
        if (result.getOperator() == null) {
            result.setOperator(RequestContext.get().getCurrUserId());
        }
        if (result.getLogs() == null) {
            result.setLogs(new ArrayList<>());
        }
        return result;
    }

    /**
     * Replaces the content of every trial table with a copy of its live table, in one transaction.
     */
    public static void initTrialTable() {
        try (TXHandle tx = TX.required("initTrialTable")) {
            try {
                for (String[] table : TRIAL_TABLES) {
                    DB.execute(DBRoute.base, "DELETE FROM " + table[1]);
                    DB.execute(DBRoute.base, "INSERT INTO " + table[1] + " SELECT * FROM " + table[0]);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Empties every trial table.
     */
    public static void clearTrialTable() {
        for (String[] table : TRIAL_TABLES) {
            DB.execute(DBRoute.base, "DELETE FROM " + table[1]);
        }
    }

    /**
     * Whether the trial result must be confirmed by an administrator in the update window instead
     * of being applied at once: only in high-availability mode, where the update is computed in
     * the trial tables, and only when it takes a seat from a user who holds it now, that is when
     * an active live assignment is inactive in the trial table.
     */
    public static boolean isNeedShowUpdateWindows() {
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return false;
        }
        return DB.query(DBRoute.base, "SELECT t.fid FROM t_lic_userlicgroup_trial t INNER JOIN t_lic_userlicensegroup u"
            + " ON u.fid = t.fid WHERE u.fstatus = ? AND t.fstatus <> ?", new Object[] {"1", "1"}, rs -> rs.next());
    }

    /**
     * Marks the assignment rows of t_lic_userlicensegroup as failed by the given sync log.
     */
    public static void updateLicAssignDataError(Long syncLogId, List<Long> assignIds) {
        updateLicAssignDataError(syncLogId, assignIds, USER_LIC_GROUP_TABLE);
    }

    /**
     * Marks the given assignment rows of the table (live or trial) as failed: sync status 3,
     * status 0 and the id of the sync log that failed them; 1000 rows per statement.
     */
    public static void updateLicAssignDataError(Long syncLogId, List<Long> assignIds, String dbTable) {
        if (assignIds == null || assignIds.isEmpty()) {
            return;
        }
        for (Set<Long> batch : BigCollHandleUtil.splitIntoBatches(assignIds, 1000)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("UPDATE " + dbTable + " SET fsyncstatus = '3', fstatus = '0', fsynclogid = ? WHERE", syncLogId);
            sql.appendIn("fid", batch);
            DB.execute(DBRoute.base, sql);
        }
    }

    /**
     * Whether t_lic_license has no licence.
     */
    public static boolean isBlankLicense() {
        return !DB.query(DBRoute.base, "SELECT fid FROM t_lic_license", rs -> rs.next());
    }

    /**
     * Whether no backup snapshot (the one LicenseSnapshotEngine.backUp writes) exists.
     */
    public static boolean isBlankSnapshot() {
        return StringUtils.isBlank(LicenseSnapshotEngine.getSnapshot(SnapshotType.BACKUP_SNAPSHOT));
    }

    /**
     * Whether the management centre's licence response ({errorcode, description, data}, data a
     * JSON array of licences, possibly encrypted) holds a public-type licence.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isPublicType(String mcResponse) {
        Map map = LicenseMCApiUtil.JsonToMap(mcResponse);
        if (map == null || map.get("data") == null) {
            return false;
        }
        String data = String.valueOf(map.get("data"));
        if (Encrypters.isEncrypted(data)) {
            data = Encrypters.decode(data);
        }
        JSONArray licenses = JSON.parseArray(data);
        if (licenses == null) {
            return false;
        }
        for (Object item : licenses) {
            JSONObject license = item instanceof JSONObject ? (JSONObject) item : JSON.parseObject(String.valueOf(item));
            JSONObject content = license.getJSONObject("content");
            if (content != null && LicenseUtil.isPubType(content)) {
                return true;
            }
        }
        return false;
    }
}
