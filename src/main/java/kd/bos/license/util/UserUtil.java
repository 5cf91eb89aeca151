/*
 * Reads users (entity bos_user: t_sec_user with t_sec_user_u and the multilanguage name) as the
 * licence module sees them. Ids without a user are simply absent from the result.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.bean.User;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserUtil {

    private UserUtil() {
    }

    /**
     * The users with the given ids; never null.
     */
    public static List<User> getUserListBySet(Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_user",
                "id, name, number, username, phone, email, enable, isforbidden",
                new QFilter("id", "in", userIds).toArray());
        List<User> users = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            User user = new User();
            user.setUserId(row.getLong("id"));
            user.setName(row.getString("name"));
            user.setNumber(row.getString("number"));
            user.setUserName(row.getString("username"));
            user.setPhone(row.getString("phone"));
            user.setEmail(row.getString("email"));
            user.setEnable(row.getBoolean("enable"));
            user.setForbidden(row.getBoolean("isforbidden"));
            users.add(user);
        }
        return users;
    }
}
