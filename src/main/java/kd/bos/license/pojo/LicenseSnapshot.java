/*
 * Serializable snapshot of one license: product and software identity, activation and expiry
 * dates, signature and secret material, and deployment flags, plus two child lists of auth windows
 * and detail snapshots. Six constructors cover different subsets of the fields. Every field a
 * constructor does not take keeps its declared default: id is 0, strings and Dates are null, stop
 * and validateCodeLogin are false, and both lists are fresh empty ArrayLists. Lists are handed
 * over and returned by reference and never copied here, so a caller's later changes to a list it
 * passed in or got back show up in the snapshot.
 */
package kd.bos.license.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicenseSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive long, so it is 0 rather than null when never set.
     */
    private long id;
    private String type;
    private String prodinstcode;
    private String productid;
    private String productno;
    private String softwarecode;
    private String industry;
    private String productversion;
    private Date activedate;
    private Date expdate;
    private String softwarename;
    private String prodid;
    private String name;
    /**
     * Set by the 27-argument, 25-argument, auth-list and tid constructors; it stays null after the
     * basic and detail-list ones.
     */
    private String tid;
    /**
     * sceneType and the fields below it through deployType are set only by the two longest
     * constructors; the shorter forms leave them null.
     */
    private String sceneType;
    private String licenseOriginal;
    private String reportSecretVersion;
    private String licReportSecret;
    private String licenseNonce;
    private String coreInfoSign;
    private String licHandPublicKey;
    private Date licCreateDate;
    private String deployType;
    /**
     * Starts false; only the constructor that takes stop and licExpireDate, or the setter, changes
     * it.
     */
    private boolean stop = false;
    /**
     * Held as a Long, not a Date like the other dates, and left null by every constructor except
     * the longest one.
     */
    private Long licExpireDate;
    /**
     * No constructor sets this, so it stays false until setValidateCodeLogin is called.
     */
    private boolean validateCodeLogin;

    /**
     * Starts as an empty list sized for 8, so constructors without an auth list give an empty list
     * rather than null. Constructors that take one replace it with the caller's reference, which
     * may be null.
     */
    private List<HuaWeiAuthSnapshot> huaWeiAuths = new ArrayList<>(8);

    /**
     * Uses the same default scheme as huaWeiAuths, sized for 16; only the 27-argument, 25-argument
     * and detail-list constructors replace it.
     */
    private List<LicenseDetailSnapshot> detailSnapshotList = new ArrayList<>(16);

    public String getLicenseOriginal() {
        return licenseOriginal;
    }

    public void setLicenseOriginal(String licenseOriginal) {
        this.licenseOriginal = licenseOriginal;
    }

    public LicenseSnapshot() {

    }

    /**
     * Longest form, and the only constructor that takes stop and licExpireDate. Every field except
     * validateCodeLogin is set from the arguments, and the lists are set by reference.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid, String name, String tid
            , String sceneType
            , String licenseOriginal
            , String reportSecretVersion, String licReportSecret, String licenseNonce, String coreInfoSign, String licHandPublicKey, Date licCreateDate
            , String deployType
            , boolean stop, Long licExpireDate
            , List<HuaWeiAuthSnapshot> huaWeiAuths, List<LicenseDetailSnapshot> detailSnapshotList) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
        this.tid = tid;
        this.sceneType = sceneType;
        this.licenseOriginal = licenseOriginal;
        this.reportSecretVersion = reportSecretVersion;
        this.licReportSecret = licReportSecret;
        this.licenseNonce = licenseNonce;
        this.coreInfoSign = coreInfoSign;
        this.licHandPublicKey = licHandPublicKey;
        this.licCreateDate = licCreateDate;
        this.deployType = deployType;
        this.stop = stop;
        this.licExpireDate = licExpireDate;
        this.huaWeiAuths = huaWeiAuths;
        this.detailSnapshotList = detailSnapshotList;
    }

    /**
     * Same as the longest form without stop and licExpireDate, so stop stays false and
     * licExpireDate stays null.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid, String name, String tid
            , String sceneType
            , String licenseOriginal
            , String reportSecretVersion, String licReportSecret, String licenseNonce, String coreInfoSign, String licHandPublicKey, Date licCreateDate
            , String deployType
            , List<HuaWeiAuthSnapshot> huaWeiAuths, List<LicenseDetailSnapshot> detailSnapshotList) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
        this.tid = tid;
        this.sceneType = sceneType;
        this.licenseOriginal = licenseOriginal;
        this.reportSecretVersion = reportSecretVersion;
        this.licReportSecret = licReportSecret;
        this.licenseNonce = licenseNonce;
        this.coreInfoSign = coreInfoSign;
        this.licHandPublicKey = licHandPublicKey;
        this.licCreateDate = licCreateDate;
        this.deployType = deployType;
        this.huaWeiAuths = huaWeiAuths;
        this.detailSnapshotList = detailSnapshotList;
    }

    /**
     * Identity and date fields only. tid, sceneType, the secret and signature fields and
     * deployType stay null, and both lists stay empty.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid, String name) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
    }

    /**
     * Adds tid and the auth list; the detail list keeps its empty default.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid
            , String name, String tid, List<HuaWeiAuthSnapshot> huaWeiAuthSnapshots) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
        this.tid = tid;
        this.huaWeiAuths = huaWeiAuthSnapshots;
    }

    /**
     * Identity fields plus tid; both lists keep their empty defaults. A literal null as the last
     * argument is ambiguous with the detail-list overload below and needs a cast to compile.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid, String name, String tid) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
        this.tid = tid;
    }

    /**
     * Sets the detail list but not tid, so tid stays null and huaWeiAuths keeps its empty default.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid, String name, List<LicenseDetailSnapshot> detailSnapshotList) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
        this.detailSnapshotList = detailSnapshotList;
    }

    public boolean isValidateCodeLogin() {
        return validateCodeLogin;
    }

    public void setValidateCodeLogin(boolean validateCodeLogin) {
        this.validateCodeLogin = validateCodeLogin;
    }

    /**
     * Returns null, not 0, when never set, so unboxing it into a long without a check throws.
     */
    public Long getLicExpireDate() {
        return licExpireDate;
    }

    public void setLicExpireDate(Long licExpireDate) {
        this.licExpireDate = licExpireDate;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public String getLicReportSecret() {
        return licReportSecret;
    }

    public void setLicReportSecret(String licReportSecret) {
        this.licReportSecret = licReportSecret;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getReportSecretVersion() {
        return reportSecretVersion;
    }

    public void setReportSecretVersion(String reportSecretVersion) {
        this.reportSecretVersion = reportSecretVersion;
    }

    public String getLicenseNonce() {
        return licenseNonce;
    }

    public void setLicenseNonce(String licenseNonce) {
        this.licenseNonce = licenseNonce;
    }

    public String getCoreInfoSign() {
        return coreInfoSign;
    }

    public void setCoreInfoSign(String coreInfoSign) {
        this.coreInfoSign = coreInfoSign;
    }

    public String getLicHandPublicKey() {
        return licHandPublicKey;
    }

    public void setLicHandPublicKey(String licHandPublicKey) {
        this.licHandPublicKey = licHandPublicKey;
    }

    public Date getLicCreateDate() {
        return licCreateDate;
    }

    public void setLicCreateDate(Date licCreateDate) {
        this.licCreateDate = licCreateDate;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProdinstcode() {
        return prodinstcode;
    }

    public void setProdinstcode(String prodinstcode) {
        this.prodinstcode = prodinstcode;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getProductno() {
        return productno;
    }

    public void setProductno(String productno) {
        this.productno = productno;
    }

    public String getSoftwarecode() {
        return softwarecode;
    }

    public void setSoftwarecode(String softwarecode) {
        this.softwarecode = softwarecode;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getProductversion() {
        return productversion;
    }

    public void setProductversion(String productversion) {
        this.productversion = productversion;
    }

    public Date getActivedate() {
        return activedate;
    }

    public void setActivedate(Date activedate) {
        this.activedate = activedate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public String getSoftwarename() {
        return softwarename;
    }

    public void setSoftwarename(String softwarename) {
        this.softwarename = softwarename;
    }

    public String getProdid() {
        return prodid;
    }

    public void setProdid(String prodid) {
        this.prodid = prodid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, so adding to it changes this snapshot. It is null if a
     * constructor or setter was given null.
     */
    public List<LicenseDetailSnapshot> getDetailSnapshotList() {
        return detailSnapshotList;
    }

    /**
     * Replaces the list reference; the old list is neither cleared nor merged.
     */
    public void setDetailSnapshotList(List<LicenseDetailSnapshot> detailSnapshotList) {
        this.detailSnapshotList = detailSnapshotList;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public List<HuaWeiAuthSnapshot> getHuaWeiAuths() {
        return huaWeiAuths;
    }

    /**
     * Stores the reference as given; a null here makes getHuaWeiAuths return null instead of the
     * empty default.
     */
    public void setHuaWeiAuths(List<HuaWeiAuthSnapshot> huaWeiAuths) {
        this.huaWeiAuths = huaWeiAuths;
    }
}
