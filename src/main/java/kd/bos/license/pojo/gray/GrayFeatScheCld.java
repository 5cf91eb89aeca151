package kd.bos.license.pojo.gray;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class GrayFeatScheCld implements Serializable {
    private static final long serialVersionUID = 1L;

    private String graySchemeNumber;
    private String cloudId;
    private String cloudNumber;
    private String product;
    private Date endDate;
    private Date beginDate;
    private Boolean black;

    public GrayFeatScheCld() {
    }

    /**
     * Leaves the blacklist flag and both dates null, so callers reading getBlack or the dates must
     * allow for null.
     */
    public GrayFeatScheCld(String graySchemeNumber, String cloudId, String cloudNumber, String product) {
        this.graySchemeNumber = graySchemeNumber;
        this.cloudId = cloudId;
        this.cloudNumber = cloudNumber;
        this.product = product;
    }

    public GrayFeatScheCld(String graySchemeNumber, String cloudId, String cloudNumber, String product, String valid, Boolean black, Boolean onSale) {
        this.graySchemeNumber = graySchemeNumber;
        this.cloudId = cloudId;
        this.cloudNumber = cloudNumber;
        this.product = product;
        this.black = black;
    }

    /**
     * Reads the cloud fields through the entry's cloud_name reference and the product_cloud and
     * isblack_cloud fields. The begin and end dates come from the gray feature record, not the
     * entry, and are kept exactly as read.
     */
    public static GrayFeatScheCld build(DynamicObject grayFeatureSchemeDyn, DynamicObject cloudEntryDyn, DynamicObject grayFeatureDyn) {
        GrayFeatScheCld cld = new GrayFeatScheCld();
        cld.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number"));
        cld.setCloudId(cloudEntryDyn.getString("cloud_name.id")); // 设置Entry子表关联云主键
        cld.setCloudNumber(cloudEntryDyn.getString("cloud_name.number")); // 设置Entry子表关联云编码
        cld.setProduct(cloudEntryDyn.getString("product_cloud")); // 主产品
        cld.setBeginDate(grayFeatureDyn.getDate("begindate")); // 使用GrayFeature开始日期
        cld.setEndDate(grayFeatureDyn.getDate("enddate")); // 使用GrayFeature结束日期
        cld.setBlack(cloudEntryDyn.getBoolean("isblack_cloud")); // 设置是否方案黑名单
        return cld;
    }

    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        this.graySchemeNumber = graySchemeNumber;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public Boolean getBlack() {
        return black;
    }

    public void setBlack(Boolean black) {
        this.black = black;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * Accepts either the id or the number, checking the id first. For example, with cloudId "100"
     * and cloudNumber "fi", both "100" and "fi" return true. Null or blank input returns false
     * before any comparison.
     */
    public boolean equalCloud(String cloud) {
        if (StringUtils.isBlank(cloud)) {
            return false;
        }
        return cloud.equals(cloudId) || cloud.equals(cloudNumber);
    }
}
