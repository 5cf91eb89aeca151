/*
 * Keeps key/value check records in T_Lic_CheckRecord, and each row carries a SHA-256 checksum over
 * its key, value and creation time in milliseconds. Writers compute that checksum when inserting.
 * Readers recompute it for every row and drop any row whose stored value differs, so edited rows
 * read as absent. saveRecord, getRecordValue and removeRecord log errors and return false or null.
 * The batch, multi-key, by-serial-number and removeRecordBySn methods let database exceptions
 * propagate. The instance fields are a plain holder that the static methods do not use.
 */
package kd.bos.license.handshake.record;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.config.RSAUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class CheckRecord{

    private static final Log log = LogFactory.getLog(CheckRecord.class);

    private String key;
    private String value;
    private Date createTime;
    private String sign;

    private static final String insertSql = "insert into T_Lic_CheckRecord (fid,fkey,fvalue,fcreatetime,fsign) values (?,?,?,?,?)";
    private static final String selectByKeySql = "select fid,fkey,fvalue,fcreatetime,fsign from T_Lic_CheckRecord where fkey = ? order by fcreatetime desc";
    private static final String selectByKeysSql = "select fid,fkey,fvalue,fcreatetime,fsign from T_Lic_CheckRecord where fkey in ";
    /**
     * Matches any row whose value contains the given text, excluding rows keyed STOP_LICENSE_NO,
     * newest first.
     */
    private static final String selectByValueSql = "select fid,fkey,fvalue,fcreatetime,fsign from T_Lic_CheckRecord where fkey != 'STOP_LICENSE_NO' and fvalue like ? order by fcreatetime desc";
    private static final String deleteByKeySql = "delete from T_Lic_CheckRecord where fkey = ?";
    /**
     * Applies the same STOP_LICENSE_NO exclusion and substring match as selectByValueSql, but
     * deletes the rows.
     */
    public static final String SQLREMOVE1 = "delete from T_Lic_CheckRecord where fkey != 'STOP_LICENSE_NO' and fvalue like ?";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Returns true after the insert, or false after logging any exception, so a failed write never
     * throws to the caller.
     */
    public static boolean saveRecord(String key, String value) {
        try {
            long id = DB.genLongId("T_Lic_CheckRecord");
            Date createTime = TimeServiceHelper.now();
            // The checksum input is a plain concatenation; for example, key "A", value "B" and
            // time 1000 give "AB1000" before sign adds its suffix.
            String sign = sign(key+value+createTime.getTime());
            // The stored time must come back with the same milliseconds, or readers will reject
            // the row.
            DB.execute(DBRoute.base,insertSql,new Object[]{id,key,value,createTime,sign});
            return true;
        }catch (Exception e) {
            log.error("保存检测记录异常，key:"+key+",value:"+value,e);
        }
        return false;
    }

    // 批量保存检测数据
    public static void batchSaveRecord(String key, List<String> values) {
        // Each value gets its own id and timestamp; unlike saveRecord, any exception propagates
        // and nothing is logged here.
        List<Object[]> params = new ArrayList<>(values.size());
        for (String value : values) {
            long id = DB.genLongId("T_Lic_CheckRecord");
            Date createTime = TimeServiceHelper.now();
            String sign = sign(key+value+createTime.getTime());
            params.add(new Object[]{id, key, value, createTime, sign});
        }
        DB.executeBatch(DBRoute.base,insertSql, params);
    }

    /**
     * Rows arrive newest first, and the first row whose checksum matches is returned, so a newest
     * row that fails the check is skipped in favour of an older valid one. Returns null when no
     * row matches or on any error.
     */
    public static String getRecordValue(String key) {
        try {
            return DB.query(DBRoute.base, selectByKeySql, new Object[]{key}, rs -> {
                while (rs.next()) {
                    String value = rs.getString("fvalue");
                    String sign = rs.getString("fsign");
                    Timestamp createTime = rs.getTimestamp("fcreatetime");
                    if (sign.equals(sign(key+value+createTime.getTime()))) {
                        return value;
                    }
                }
                return null;
            });
        }catch (Exception e) {
            log.error("获取检测记录异常，key:"+key,e);
        }
        return null;
    }

    /**
     * Deletes every row for the key, whatever its checksum; returns false after logging if the
     * delete throws.
     */
    public static boolean removeRecord(String key) {
        try {
            return DB.execute(DBRoute.base, deleteByKeySql, new Object[]{key});
        }catch (Exception e) {
            log.error("移除检测记录异常，key:"+key,e);
        }
        return false;
    }

    /**
     * Substring match: the serial number "123" also removes rows whose value contains "X1234".
     * Exceptions are not caught.
     */
    public static boolean removeRecordBySn(String sn) {
       return DB.execute(DBRoute.base, SQLREMOVE1, new Object[]{"%"+sn+"%"});
    }

    public static Map<String, List<String>> getRecordValues(List<String> keys) {
        // One placeholder per key; for example, three keys give "in (?,?,?)", bound in list order
        // by keys.toArray().
        StringBuilder sb = new StringBuilder(selectByKeysSql);
        sb.append("(");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")").append(" order by fcreatetime desc");
        Map<String, List<String>> map = new HashMap<>();
        // Groups the valid values by key, newest first within each list; keys that have no valid
        // rows are absent from the map.
        return DB.query(DBRoute.base, sb.toString(), keys.toArray(), rs -> {
            while (rs.next()) {
                String key = rs.getString("fkey");
                String value = rs.getString("fvalue");
                String sign = rs.getString("fsign");
                Timestamp createTime = rs.getTimestamp("fcreatetime");
                if (sign.equals(sign(key+value+createTime.getTime()))) {
                    List<String> values = map.computeIfAbsent(key, k -> new ArrayList<>());
                    values.add(value);
                }
            }
            return map;
        });
    }

    /**
     * Grouped as in the multi-key version, but the rows are chosen by serial-number substring in
     * the value, and STOP_LICENSE_NO rows are excluded.
     */
    public static Map<String, List<String>> getRecordValues(String sn) {
        return DB.query(DBRoute.base, selectByValueSql, new Object[]{"%"+sn+"%"}, rs -> {
            Map<String, List<String>> map = new HashMap<>();
            while (rs.next()) {
                String key = rs.getString("fkey");
                String value = rs.getString("fvalue");
                String sign = rs.getString("fsign");
                Timestamp createTime = rs.getTimestamp("fcreatetime");
                if (sign.equals(sign(key+value+createTime.getTime()))) {
                    List<String> values = map.computeIfAbsent(key, k -> new ArrayList<>());
                    values.add(value);
                }
            }
            return map;
        });
    }

    /**
     * A fixed suffix is appended before hashing; changing it makes every stored row fail
     * verification.
     */
    public static String sign(String key) {
        return RSAUtil.getSHA256Checksum(key+"ExampleVendor");
    }

}
