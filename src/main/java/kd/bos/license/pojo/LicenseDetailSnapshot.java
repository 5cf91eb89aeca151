/*
 * One licence detail (group, counts, dates, apps) inside a stored licence snapshot.
 */
package kd.bos.license.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The three counts are independent ints; nothing here keeps remaincount equal to totalcount minus
 * assignedcount (for example 10, 4 and 6), so callers must supply consistent values.
 */
public class LicenseDetailSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive long, so a snapshot built with the no-argument constructor carries group id 0
     * rather than null.
     */
    private long groupId;
    private int totalcount;
    private int assignedcount;
    private int remaincount;
    /**
     * Both dates are kept by reference as given and are not copied.
     */
    private Date begindate;
    private Date enddate;
    /**
     * Starts as an empty list in both constructors, because the field initialiser runs before each
     * constructor body; the six-argument constructor takes no apps.
     */
    private List<LicenseGroupAppSnapshot> appSnapshotList = new ArrayList<>(16);

    public LicenseDetailSnapshot() {
    }

    public LicenseDetailSnapshot(long groupId, int totalcount, int assignedcount, int remaincount, Date begindate, Date enddate) {
        this.groupId = groupId;
        this.totalcount = totalcount;
        this.assignedcount = assignedcount;
        this.remaincount = remaincount;
        this.begindate = begindate;
        this.enddate = enddate;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(int totalcount) {
        this.totalcount = totalcount;
    }

    public int getAssignedcount() {
        return assignedcount;
    }

    public void setAssignedcount(int assignedcount) {
        this.assignedcount = assignedcount;
    }

    public int getRemaincount() {
        return remaincount;
    }

    public void setRemaincount(int remaincount) {
        this.remaincount = remaincount;
    }

    public Date getBegindate() {
        return begindate;
    }

    public void setBegindate(Date begindate) {
        this.begindate = begindate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public List<LicenseGroupAppSnapshot> getAppSnapshotList() {
        return appSnapshotList;
    }

    /**
     * Replaces the list object, and passing null here makes getAppSnapshotList return null despite
     * the empty default.
     */
    public void setAppSnapshotList(List<LicenseGroupAppSnapshot> appSnapshotList) {
        this.appSnapshotList = appSnapshotList;
    }
}
