/*
 * Serializable pair of a user id and a group id, both boxed and null until set, recording one
 * user-to-group link.
 */
package kd.bos.license.pojo;

import java.io.Serializable;

public class UserLicGroupSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private Long groupId;

    public UserLicGroupSnapshot() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
