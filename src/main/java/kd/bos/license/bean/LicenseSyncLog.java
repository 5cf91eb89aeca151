/*
 * Header of a licence sync/update log (entity lic_licensesynclog); details go to
 * lic_licensesyncdetail.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance starts with an empty detail list, so getLogs returns null only if setLogs was
 * given null.
 */
public class LicenseSyncLog implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so it is null until a key is assigned.
     */
    private Long pkId;
    /**
     * The operator is held as a numeric id, unlike the detail entries, which carry the user as
     * text.
     */
    private Long operator;
    private String operation;
    /**
     * Defaults to false; nothing here derives it from the detail entries' own success flags.
     */
    private boolean success;
    private String description;
    private List<LicenseSyncDetailLog> logs = new ArrayList<>();

    public LicenseSyncLog() {
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<LicenseSyncDetailLog> getLogs() {
        return logs;
    }

    /**
     * Replaces the list object rather than copying into it, so this log shares the caller's list.
     */
    public void setLogs(List<LicenseSyncDetailLog> logs) {
        this.logs = logs;
    }
}
