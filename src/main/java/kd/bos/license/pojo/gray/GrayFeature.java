/*
 * Holds the gray feature itself: which scheme it belongs to (number and id), its active date
 * window, and valid and on-sale flags. Dates passing through the four-argument constructor or the
 * date setters are widened to whole days, so beginDate falls at 00:00:00 and endDate at 23:59:59
 * of their days. The scheme setters reject a blank number or a null id with KDException, and build
 * relies on them to check the records it reads from.
 */
package kd.bos.license.pojo.gray;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public class GrayFeature implements Serializable {
    private static final long serialVersionUID = 1L;

    private String graySchemeNumber;
    private Long graySchemeId;
    private Date beginDate;
    private Date endDate;
    private Boolean valid;
    private Boolean onsale;

    public GrayFeature() {
    }

    /**
     * Widens both dates to day bounds, but assigns the fields directly, so a blank number or null
     * id is not rejected here.
     */
    public GrayFeature(String graySchemeNumber, Long graySchemeId, Date beginDate, Date endDate) {
        this.graySchemeNumber = graySchemeNumber;
        this.graySchemeId = graySchemeId;
        this.beginDate = truncateToStartOfDay(beginDate);
        this.endDate = truncateToEndOfDay(endDate);
    }

    /**
     * Stores the dates exactly as given and runs no checks, so on this path the window is not
     * widened to full days.
     */
    public GrayFeature(String graySchemeNumber, Long graySchemeId, Date beginDate, Date endDate, Boolean valid, Boolean onsale) {
        this.graySchemeNumber = graySchemeNumber;
        this.graySchemeId = graySchemeId;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.valid = valid;
        this.onsale = onsale;
    }

    /**
     * The number is set before the id so that a null id's error message can name the scheme. A
     * null begindate or enddate makes truncation fail with KDException. valid is never set here
     * and stays null.
     */
    public static GrayFeature build(DynamicObject grayFeatureDyn, DynamicObject grayFeatureSchemeDyn, Boolean onsale) {
        GrayFeature feature = new GrayFeature();
        feature.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number")); // 灰度方案编码
        feature.setGraySchemeId(grayFeatureSchemeDyn.getLong("id")); // 灰度方案主键ID
        feature.setBeginDate(grayFeatureDyn.getDate("begindate")); // 灰度特性开始日期
        feature.setEndDate(grayFeatureDyn.getDate("enddate")); // 灰度特性结束日期
        feature.setOnsale(onsale);
        return feature;
    }

    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        if (StringUtils.isBlank(graySchemeNumber)) {
            // graySchemeId appears in the message only for context; when called from build it is
            // still null, because the id is set afterwards.
            throw new KDException(BosErrorCode.paramError, "GrayFeature setGraySchemeNumber error. graySchemeNumber is blank , graySchemeId is " + graySchemeId);
        }
        this.graySchemeNumber = graySchemeNumber;
    }

    public Long getGraySchemeId() {
        return graySchemeId;
    }

    public void setGraySchemeId(Long graySchemeId) {
        if (null == graySchemeId) {
            throw new KDException(BosErrorCode.paramError, "GrayFeature setGraySchemeId error. graySchemeId is null , graySchemeNumber is " + graySchemeNumber);
        }
        this.graySchemeId = graySchemeId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = truncateToStartOfDay(beginDate);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = truncateToEndOfDay(endDate);
    }

    /**
     * 将日期的时间部分设置为00:00:00
     */
    private Date truncateToStartOfDay(Date date) {
        try {
            // Calendar.getInstance uses the default time zone, so the day boundary is that of the
            // running JVM; for example, 14:35:20 becomes 00:00:00 of the same local day. A null
            // date fails inside Calendar.setTime, and the catch turns that into a KDException
            // paramError.
            Calendar instance = Calendar.getInstance();
            instance.setTime(date);
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            return instance.getTime();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, "GrayFeature checkAndChangeBeginDate error. beginDate is " + date + "graySchemeNumber is " + graySchemeNumber, e);
        }
    }

    /**
     * 将日期的时间部分设置为23:59:59
     */
    private Date truncateToEndOfDay(Date date) {
        try {
            Calendar instance = Calendar.getInstance();
            // Works the same way as the start-of-day case; for example, 08:10:05 becomes 23:59:59
            // of the same local day, so an end date covers its whole last day.
            instance.setTime(date);
            instance.set(Calendar.HOUR_OF_DAY, 23);
            instance.set(Calendar.MINUTE, 59);
            instance.set(Calendar.SECOND, 59);
            return instance.getTime();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, "GrayFeature checkAndChangeEndDate error. endDate is " + date + "graySchemeNumber is " + graySchemeNumber, e);
        }
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public Boolean getOnsale() {
        return onsale;
    }

    public void setOnsale(Boolean onsale) {
        this.onsale = onsale;
    }
}
