/*
 * Serializable date range with an integer type, built empty, from two dates, or from two dates and
 * a type. Equality and hashing both reduce the dates to epoch milliseconds through the private
 * time helper and use the same three values, so equal objects always get equal hashes.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class RangeDate implements Serializable {
    private static final long serialVersionUID = 1L;
    private Date beginDate;
    private Date endDate;
    /**
     * Stays 0 when the two-date constructor is used, and that 0 takes part in equals and hashCode.
     */
    private int type;

    public RangeDate() {
    }

    public RangeDate(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public RangeDate(Date beginDate, Date endDate, int type) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.type = type;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Maps null to null, so two ranges with the same begin instant and both end dates missing
     * still compare equal.
     */
    private static Long time(Date d) {
        return d == null ? null : d.getTime();
    }

    // Compares dates by instant, so a java.sql.Date equals a java.util.Date of the same time.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RangeDate)) {
            return false;
        }
        RangeDate r = (RangeDate) o;
        return type == r.type && Objects.equals(time(beginDate), time(r.beginDate))
                && Objects.equals(time(endDate), time(r.endDate));
    }

    @Override
    public int hashCode() {
        return Objects.hash(time(beginDate), time(endDate), type);
    }
}
