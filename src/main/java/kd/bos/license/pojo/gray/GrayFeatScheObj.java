package kd.bos.license.pojo.gray;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class GrayFeatScheObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private String graySchemeNumber;
    private String entityId;
    private String entityNum;
    private String appId;
    private String appNum;
    private String product;
    private Boolean black;
    private Boolean onSale;
    private Date endDate;
    private Date beginDate;

    public GrayFeatScheObj() {
    }

    /**
     * Sets only the identifiers and the product; black, onSale and both dates stay null, so the
     * Boolean and Date getters can return null.
     */
    public GrayFeatScheObj(String graySchemeNumber, String entityId, String entityNum, String appId, String appNum, String product) {
        this.graySchemeNumber = graySchemeNumber;
        this.entityId = entityId;
        this.entityNum = entityNum;
        this.appId = appId;
        this.appNum = appNum;
        this.product = product;
    }

    /**
     * Also sets the two flags, but both dates stay null until their setters are called.
     */
    public GrayFeatScheObj(String graySchemeNumber, String entityId, String entityNum, String appId, String appNum, String product, Boolean black, Boolean onSale) {
        this.graySchemeNumber = graySchemeNumber;
        this.entityId = entityId;
        this.entityNum = entityNum;
        this.appId = appId;
        this.appNum = appNum;
        this.product = product;
        this.black = black;
        this.onSale = onSale;
    }

    /**
     * Entity fields come through the entry's object_name reference and app fields through its app
     * reference, so one row links an entity to the app it belongs to. This is the only row type
     * that reads its on-sale flag from the entry, from the onsale field; the app row always sets
     * it to false. Dates are taken unchanged from the gray feature record.
     */
    public static GrayFeatScheObj build(DynamicObject grayFeatureSchemeDyn, DynamicObject formEntryDyn, DynamicObject grayFeatureDyn) {
        GrayFeatScheObj obj = new GrayFeatScheObj();
        obj.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number"));
        obj.setEntityId(formEntryDyn.getString("object_name.id")); // 设置Entry子表关联实体主键
        obj.setEntityNum(formEntryDyn.getString("object_name.number")); // 设置Entry子表关联实体编码
        obj.setAppId(formEntryDyn.getString("app.id")); // 设置Entry子表关联应用主键
        obj.setAppNum(formEntryDyn.getString("app.number")); // 设置Entry子表关联应用编码
        obj.setProduct(formEntryDyn.getString("product_entity")); //主产品
        obj.setBlack(formEntryDyn.getBoolean("isblack_obj")); // 设置是否方案黑名单
        obj.setOnSale(formEntryDyn.getBoolean("onsale")); // 设置是否在售
        obj.setBeginDate(grayFeatureDyn.getDate("begindate")); // 使用GrayFeature开始日期
        obj.setEndDate(grayFeatureDyn.getDate("enddate")); // 使用GrayFeature结束日期
        return obj;
    }

    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        this.graySchemeNumber = graySchemeNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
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

    public void setBlack(Boolean black) {
        this.black = black;
    }

    public void setOnSale(Boolean onSale) {
        this.onSale = onSale;
    }

    public Boolean getBlack() {
        return black;
    }

    public Boolean getOnSale() {
        return onSale;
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

}
