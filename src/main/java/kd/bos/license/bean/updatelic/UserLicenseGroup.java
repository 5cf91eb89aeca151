/*
 * One user-to-group assignment row checked by UpdateLicCom (userFoebidden: user forbidden).
 */
package kd.bos.license.bean.updatelic;

import java.io.Serializable;
import java.util.Date;

/**
 * Each row pairs one user's identity and status flags with one group, plus a per-row message and
 * assignment time.
 */
public class UserLicenseGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Key of the assignment row itself, separate from userId and groupId.
     */
    private Long id;
    private Long userId;
    /**
     * Name, phone and email are stored as plain strings, so they do not follow later changes to
     * the user.
     */
    private String userName;
    private String userPhone;
    private String userEmail;
    /**
     * Both status flags are primitives defaulting to false, so an unfilled row reads as not
     * enabled and not forbidden.
     */
    private boolean userEnable;
    private boolean userFoebidden;
    private Long groupId;
    private String groupName;
    /**
     * Free text per row; nothing here sets it from the flags or the group.
     */
    private String message;
    private Date assigntime;

    public UserLicenseGroup() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean isUserEnable() {
        return userEnable;
    }

    public void setUserEnable(boolean userEnable) {
        this.userEnable = userEnable;
    }

    public boolean isUserFoebidden() {
        return userFoebidden;
    }

    public void setUserFoebidden(boolean userFoebidden) {
        this.userFoebidden = userFoebidden;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the held Date object itself rather than a copy, so a caller that changes it alters
     * this row.
     */
    public Date getAssigntime() {
        return assigntime;
    }
}
