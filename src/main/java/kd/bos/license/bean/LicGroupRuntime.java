/*
 * Runtime view of one licence group (JSON in the shared group-runtime cache).
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The no-arg constructor and the setters let the object be rebuilt field by field from its JSON
 * form. Until then, groupId and totalNumber are 0, stop is false and the other fields are null.
 */
public class LicGroupRuntime implements Serializable {
    private static final long serialVersionUID = 1L;
    private long groupId;
    private String groupNumber;
    /**
     * Seat count of the group; as an int, 0 means both no seats and never set.
     */
    private int totalNumber;
    /**
     * Date ranges of the licence, held beside the overall licBeginDate to licEndDate span. The
     * list is null when the no-arg constructor was used and no setter has run.
     */
    private List<RangeDate> rangeDateList;
    private Date licBeginDate;
    private Date licEndDate;
    private boolean stop;

    public LicGroupRuntime() {
    }

    /**
     * The list and Date arguments are kept by reference, not copied, so a caller that changes them
     * afterwards changes this runtime too.
     */
    public LicGroupRuntime(long groupId, String groupNumber, int totalNumber, List<RangeDate> rangeDateList, Date licBeginDate, Date licEndDate, boolean stop) {
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.totalNumber = totalNumber;
        this.rangeDateList = rangeDateList;
        this.licBeginDate = licBeginDate;
        this.licEndDate = licEndDate;
        this.stop = stop;
    }

    /**
     * Form for a group that is not stopped: it delegates to the full constructor with stop set to
     * false.
     */
    public LicGroupRuntime(long groupId, String groupNumber, int totalNumber, List<RangeDate> rangeDateList, Date licBeginDate, Date licEndDate) {
        this(groupId, groupNumber, totalNumber, rangeDateList, licBeginDate, licEndDate, false);
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public List<RangeDate> getRangeDateList() {
        return rangeDateList;
    }

    public void setRangeDateList(List<RangeDate> rangeDateList) {
        this.rangeDateList = rangeDateList;
    }

    public Date getLicBeginDate() {
        return licBeginDate;
    }

    public void setLicBeginDate(Date licBeginDate) {
        this.licBeginDate = licBeginDate;
    }

    public Date getLicEndDate() {
        return licEndDate;
    }

    public void setLicEndDate(Date licEndDate) {
        this.licEndDate = licEndDate;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
