/*
 * Small shared helpers of the licence module: host settings (high-availability mode, unique user
 * characteristic, URLs, cache timeout), the management-centre authority check, the MC account sign
 * kept in the system database, day arithmetic and version comparison for licence data.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class LicenseUtil {
    private static final Log log = LogFactory.getLog(LicenseUtil.class);

    /** Host setting: "true" runs licence updates through the trial tables and a restore. */
    private static final String HA_MODE = "license.highavailability";
    /** Host setting: phone (default), email or username identifies a user across data centres. */
    private static final String UNIQUE_CHARACTERISTIC = "license.unique.characteristic";
    /** Host setting prefix of the named service URLs, e.g. license.url.LicensePlatform. */
    private static final String URL_PREFIX = "license.url.";
    /** Host setting: seconds a local licence cache entry lives (default one hour). */
    private static final String LOCAL_CACHE_TIMEOUT = "license.localcache.timeout";

    public static boolean isHighAvailabilityMode() {
        return Boolean.parseBoolean(System.getProperty(HA_MODE));
    }

    /**
     * Only an administrator of the host may start a licence update through the web APIs.
     */
    public static boolean mcAuth() {
        long userId = RequestContext.get().getCurrUserId();
        return userId > 0 && PermissionServiceHelper.isAdminUser(userId);
    }

    public static Map<String, String> getUniqueCharacteristic() {
        String fieldNum = System.getProperty(UNIQUE_CHARACTERISTIC, "phone");
        if (!"email".equals(fieldNum) && !"username".equals(fieldNum)) {
            fieldNum = "phone";
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("field", "f" + fieldNum);
        result.put("fieldNum", fieldNum);
        return result;
    }

    /**
     * Copy of a licence JSON array without the registered users of each content, for logging.
     */
    public static String removeAllRegUsers(String licenses) {
        try {
            JSONArray array = JSON.parseArray(licenses);
            if (array == null) {
                return licenses;
            }
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                JSONObject lic = item instanceof JSONObject ? (JSONObject) item : JSON.parseObject(String.valueOf(item));
                JSONObject content = lic.getJSONObject("content");
                if (content != null) {
                    content.remove("regUsers");
                }
                array.set(i, lic);
            }
            return array.toJSONString();
        } catch (Exception e) {
            return "";
        }
    }

    public static LicenseSyncLog newLicenseSyncLogAndPkId() {
        LicenseSyncLog syncLog = new LicenseSyncLog();
        syncLog.setPkId(DB.genGlobalLongId());
        return syncLog;
    }

    public static boolean isExistLicenseDetailFromDB() {
        return DB.query(DBRoute.base, "select fentryid from t_lic_licensedetail", rs -> rs.next());
    }

    public static int getOrmMaxObjectsCount() {
        return 1000;
    }

    public static int getLicenseLocalCacheTimeOut() {
        return Integer.parseInt(System.getProperty(LOCAL_CACHE_TIMEOUT, "3600"));
    }

    /**
     * Whether a jar of that file name is on the class path.
     */
    public static boolean getJarInfo(String jarFileName) {
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (new File(entry).getName().equals(jarFileName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPubType(JSONObject content) {
        return "1".equals(content.getString("deployType"));
    }

    /**
     * URL of a named service (LicensePlatform, APIGateWay) from the host settings; null when unset.
     */
    public static String getUrl(String name) {
        return System.getProperty(URL_PREFIX + name);
    }

    public static void reportOperationData(String eventCode, String data) {
        log.info("license operation data: event={}, data={}", eventCode, data);
    }

    /**
     * Asks the management centre to reset the account's licence key. False when it refuses or
     * cannot be reached.
     */
    public static boolean resetLicenceScheme(String tenantId, String accountId) {
        try {
            LicenseMCApiUtil.notifyMCResetLicenceKey(accountId);
            return true;
        } catch (Exception e) {
            log.error(String.format("reset licence scheme failed, tenant %s, account %s", tenantId, accountId), e);
            return false;
        }
    }

    public static boolean saveMCSignToSysDB(String json) {
        String accountId = RequestContext.get().getAccountId();
        DB.execute(DBRoute.base, "delete from t_lic_mcsign where faccountid = ?", new Object[] {accountId});
        return DB.execute(DBRoute.base, "insert into t_lic_mcsign (faccountid, fsign) values (?, ?)",
            new Object[] {accountId, json});
    }

    public static String getSysDbMCSign() {
        return DB.query(DBRoute.base, "select fsign from t_lic_mcsign where faccountid = ?",
            new Object[] {RequestContext.get().getAccountId()}, rs -> rs.next() ? rs.getString("fsign") : "");
    }

    /**
     * True iff version a is greater than version b, compared numerically per dot segment. A blank
     * version is the lowest.
     */
    public static boolean compareVersion(String a, String b) {
        if (StringUtils.isBlank(a)) {
            return false;
        }
        if (StringUtils.isBlank(b)) {
            return true;
        }
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            long x = i < as.length ? segment(as[i]) : 0;
            long y = i < bs.length ? segment(bs[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long segment(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Calendar days from one date to another: 0 the same day, 1 when to is tomorrow, -1 yesterday.
     */
    public static int differentDays(Date from, Date to) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(from.getTime()).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(to.getTime()).atZone(zone).toLocalDate());
    }

    public static boolean validDate(Date begin, Date end, Date now) {
        return begin != null && end != null && now != null && !now.before(begin) && !now.after(end);
    }

    public static Date getDateStartTime(Date date) {
        return setTime(date, 0, 0, 0);
    }

    public static Date getDateEndTime(Date date) {
        return setTime(date, 23, 59, 59);
    }

    private static Date setTime(Date date, int hour, int minute, int second) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A licence date (Date, millis or text such as "2025-01-31") as the start of its day.
     */
    public static Date parseObject2Date(Object value) {
        return getDateStartTime(TypeUtils.castToDate(value));
    }

    public static Date parseObject2EndDate(Object value) {
        return getDateEndTime(TypeUtils.castToDate(value));
    }
}
