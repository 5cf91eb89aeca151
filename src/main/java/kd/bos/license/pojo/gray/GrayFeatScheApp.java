/*
 * Holds one application row of a gray feature scheme. It records which app the scheme covers, by
 * id and number, along with the main product, whether the row is a blacklist entry, and the
 * feature's active dates. The static build copies these values out of three loaded DynamicObject
 * records, and equalApp lets callers test whether an app identifier refers to this row.
 */
package kd.bos.license.pojo.gray;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class GrayFeatScheApp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String graySchemeNumber;
    private String appId;
    private String appNum;
    private String product;
    private Boolean black;
    private Boolean onSale;
    private Date endDate;
    private Date beginDate;

    public GrayFeatScheApp() {
    }

    public GrayFeatScheApp(String graySchemeNumber, String appId, String appNum, String product) {
        this.graySchemeNumber = graySchemeNumber;
        this.appId = appId;
        this.appNum = appNum;
        this.product = product;
    }

    public GrayFeatScheApp(String graySchemeNumber, String appId, String appNum, String product, Boolean black, Boolean onSale) {
        this.graySchemeNumber = graySchemeNumber;
        this.appId = appId;
        this.appNum = appNum;
        this.product = product;
        this.black = black;
        this.onSale = onSale;
    }

    /**
     * Takes the scheme number from the scheme record and the app, product and blacklist flag from
     * the app entry row. The begin and end dates come from the gray feature record, so all apps of
     * one feature share its dates, and they are stored as read, without the day truncation that
     * GrayFeature applies. onSale is always false here, whereas GrayFeatScheObj reads it from its
     * entry row.
     */
    public static GrayFeatScheApp build(DynamicObject grayFeatureSchemeDyn, DynamicObject appEntry, DynamicObject grayFeatureDyn) {
        GrayFeatScheApp app = new GrayFeatScheApp();
        app.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number"));
        app.setAppId(appEntry.getString("app_name.id")); // 设置Entry子表关联应用主键
        app.setAppNum(appEntry.getString("app_name.number")); // 设置Entry子表关联应用编码
        app.setProduct(appEntry.getString("product_app")); // 主产品
        app.setBlack(appEntry.getBoolean("isblack_app")); // 设置是否方案黑名单
        app.setOnSale(false);
        app.setBeginDate(grayFeatureDyn.getDate("begindate")); // 使用GrayFeature开始日期
        app.setEndDate(grayFeatureDyn.getDate("enddate")); // 使用GrayFeature结束日期
        return app;
    }

    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        this.graySchemeNumber = graySchemeNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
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

    public Boolean getOnSale() {
        return onSale;
    }

    public void setOnSale(Boolean onSale) {
        this.onSale = onSale;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * Matches either identifier, so "X" gives true if appNum or appId equals "X". Null or blank
     * input is always false, and a null field just fails its equals test instead of throwing.
     */
    public boolean equalApp(String app) {
        if (StringUtils.isBlank(app)) {
            return false;
        }
        return app.equals(appNum) || app.equals(appId);
    }
}
