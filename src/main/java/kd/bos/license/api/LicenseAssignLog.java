/*
 * Carries one assignment record to addAssignLogs. The constructor sets every field once, and
 * afterwards only opDescription and status can be changed, through their setters.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

// One seat assignment audit record: source 0 manual, 2..4 other channels; opType 0 assign, 1 release.
public class LicenseAssignLog implements Serializable {
    /**
     * Fixed at 1 so that serialized records stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private Date opTime;
    private Long operatorId;
    private Long userId;
    private String opDescription;
    private int source;
    private int opType;
    private Long groupId;
    private boolean status;

    /**
     * Takes the fields in declaration order. Nothing here checks the range of source or opType,
     * and any of the object arguments may be null.
     */
    public LicenseAssignLog(Date opTime, Long operatorId, Long userId, String opDescription, int source, int opType,
            Long groupId, boolean status) {
        this.opTime = opTime;
        this.operatorId = operatorId;
        this.userId = userId;
        this.opDescription = opDescription;
        this.source = source;
        this.opType = opType;
        this.groupId = groupId;
        this.status = status;
    }

    public Date getOpTime() {
        return opTime;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public int getSource() {
        return source;
    }

    public int getOpType() {
        return opType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
