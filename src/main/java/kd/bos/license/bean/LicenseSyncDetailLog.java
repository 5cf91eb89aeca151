/*
 * Serializable record of one detail entry of a sync log: type, operation, description, reason, a
 * success flag, and the user's name, phone and email. Every field starts unset and is filled
 * through setters; nothing validates or links the values. LicenseSyncLog collects these entries in
 * its logs list.
 */
package kd.bos.license.bean;

import java.io.Serializable;

public class LicenseSyncDetailLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private String logType;
    private String operation;
    private String description;
    private String reason;
    /**
     * Primitive flag, so an entry built without setSuccess reads as failed.
     */
    private boolean success;
    /**
     * The user is held as plain text, not an id; phone and email sit beside it as separate
     * strings.
     */
    private String user;
    private String phone;
    private String email;

    public LicenseSyncDetailLog() {
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
