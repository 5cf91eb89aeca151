/*
 * Read access to the users' bitmap indexes (entity lic_userbitmapindex / t_lic_userbitmapindex:
 * fid = user id, fbitmapindex, fciphertext). Rows that pass their integrity check are kept per
 * node in UserIndexLocalCache; a user not found there is always read from the database, because
 * indexes are allocated on other nodes too, and rows failing the check are returned uncached so
 * that callers can delete them.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;

public class UserIndexUtil {

    private UserIndexUtil() {
    }

    /**
     * User id to its index row, for the given users that have one.
     */
    public static Map<Long, UserIndex> getUserIndexListBySet(Set<Long> userIds) {
        Map<Long, UserIndex> result = new HashMap<>(userIds.size());
        Map<Long, UserIndex> cached = UserIndexLocalCache.get();
        Set<Long> missing = new HashSet<>(userIds.size());
        for (Long userId : userIds) {
            UserIndex index = cached == null ? null : cached.get(userId);
            if (index == null) {
                missing.add(userId);
            } else {
                result.put(userId, index);
            }
        }
        if (missing.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fbitmapindex, fciphertext from t_lic_userbitmapindex where");
        sql.appendIn("fid", missing);
        Map<Long, UserIndex> valid = new HashMap<>(missing.size());
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                UserIndex index = new UserIndex();
                index.setUserId(rs.getLong("fid"));
                index.setIndex(rs.getInt("fbitmapindex"));
                index.setCiphertext(rs.getString("fciphertext"));
                result.put(index.getUserId(), index);
                if (index.isValidData()) {
                    valid.put(index.getUserId(), index);
                }
            }
            return null;
        });
        if (!valid.isEmpty()) {
            UserIndexLocalCache.put(valid);
        }
        return result;
    }

    /**
     * Bitmap index to user id, for the given indexes that are in use.
     */
    public static Map<Integer, Long> getUserIdListBySet(Set<Integer> bitmapIndexes) {
        return LicenseUserRelEngine.queryUserIdsByBitIndex(new ArrayList<>(bitmapIndexes));
    }
}
