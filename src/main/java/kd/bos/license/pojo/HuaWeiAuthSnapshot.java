/*
 * Holds one authorization window, a begin and end date with its auth code, as an entry in a
 * license snapshot's auth list. All three fields stay null when the no-argument constructor is
 * used.
 */
package kd.bos.license.pojo;

import java.util.Date;

public class HuaWeiAuthSnapshot {
    private static final long serialVersionUID = 1L;
    /**
     * Stores the arguments as given; no order between the two dates is checked.
     */
    public HuaWeiAuthSnapshot(Date beginDate, Date endDate, String authCode) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.authCode = authCode;
    }
    public HuaWeiAuthSnapshot() {
    }
    private Date beginDate;
    private Date endDate;
    private String authCode;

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

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
}
