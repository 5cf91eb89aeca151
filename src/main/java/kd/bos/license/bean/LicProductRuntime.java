/*
 * Runtime view of one licensed product; the 1-arg form wraps the cache's plain "version" entry.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable bean with two independent sets of state: the fourteen product fields filled by the
 * full constructor, and the single version field filled by the one-argument constructor; neither
 * constructor touches the other's fields.
 */
public class LicProductRuntime implements Serializable {
    private static final long serialVersionUID = 1L;
    private String productId;
    private String softwareCode;
    private String productVersion;
    private String prodId;
    private String productInstCode;
    private String type;
    /**
     * The constructor and setter keep the caller's map itself, so later changes to that map show
     * through getProductName.
     */
    private Map<String, String> productName;
    private String sceneType;
    private String productTag;
    private String softwareName;
    private String productNo;
    /**
     * Expiry is kept as text, not as a date; nothing here parses it or checks its format, and
     * expdateDes is set independently.
     */
    private String expdate;
    private String expdateDes;
    /**
     * Primitive, so it reads false until set, including on objects built by the no-argument or
     * version-only constructor.
     */
    private boolean validateCodeLogin;
    /**
     * The full constructor leaves this null, so getVersion on such an object returns null unless
     * setVersion is called.
     */
    private String version;

    public LicProductRuntime() {
    }

    /**
     * Each argument goes to the field of the same name; twelve of the parameters are Strings, so
     * swapping two of them still compiles.
     */
    public LicProductRuntime(String productId, String softwareCode, String productVersion, String prodId, String productInstCode, String type, Map<String, String> productName, String sceneType, String productTag, String softwareName, String productNo, String expdate, String expdateDes, boolean validateCodeLogin) {
        this.productId = productId;
        this.softwareCode = softwareCode;
        this.productVersion = productVersion;
        this.prodId = prodId;
        this.productInstCode = productInstCode;
        this.type = type;
        this.productName = productName;
        this.sceneType = sceneType;
        this.productTag = productTag;
        this.softwareName = softwareName;
        this.productNo = productNo;
        this.expdate = expdate;
        this.expdateDes = expdateDes;
        this.validateCodeLogin = validateCodeLogin;
    }

    /**
     * Every other field stays at its default, so the product getters return null and
     * isValidateCodeLogin returns false.
     */
    public LicProductRuntime(String version) {
        this.version = version;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSoftwareCode() {
        return softwareCode;
    }

    public void setSoftwareCode(String softwareCode) {
        this.softwareCode = softwareCode;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getProductInstCode() {
        return productInstCode;
    }

    public void setProductInstCode(String productInstCode) {
        this.productInstCode = productInstCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored map without copying, so a caller that mutates it changes this object.
     */
    public Map<String, String> getProductName() {
        return productName;
    }

    public void setProductName(Map<String, String> productName) {
        this.productName = productName;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getProductTag() {
        return productTag;
    }

    public void setProductTag(String productTag) {
        this.productTag = productTag;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
    }

    public String getProductNo() {
        return productNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public String getExpdate() {
        return expdate;
    }

    public void setExpdate(String expdate) {
        this.expdate = expdate;
    }

    public String getExpdateDes() {
        return expdateDes;
    }

    public void setExpdateDes(String expdateDes) {
        this.expdateDes = expdateDes;
    }

    public boolean isValidateCodeLogin() {
        return validateCodeLogin;
    }

    public void setValidateCodeLogin(boolean validateCodeLogin) {
        this.validateCodeLogin = validateCodeLogin;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
