/*
 * Pairs a business app with a module and the module's validity dates, and is serializable. Each
 * constructor fills a longer prefix of bizapp, module, begin date and end date, and whatever it
 * does not take stays null.
 */
package kd.bos.license.pojo;

import java.io.Serializable;
import java.util.Date;

public class LicenseGroupAppSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bizapp;
    private String module;
    private Date moduleBeginDate;
    private Date moduleEndDate;

    public Date getModuleBeginDate() {
        return this.moduleBeginDate;
    }

    public void setModuleBeginDate(Date moduleBeginDate) {
        this.moduleBeginDate = moduleBeginDate;
    }

    public Date getModuleEndDate() {
        return this.moduleEndDate;
    }

    public void setModuleEndDate(Date moduleEndDate) {
        this.moduleEndDate = moduleEndDate;
    }

    public LicenseGroupAppSnapshot() {
    }

    /**
     * Only bizapp is set; module and both dates stay null.
     */
    public LicenseGroupAppSnapshot(String bizapp) {
        this.bizapp = bizapp;
    }

    public LicenseGroupAppSnapshot(String bizapp, String module) {
        this.bizapp = bizapp;
        this.module = module;
    }

    /**
     * The only constructor that sets the module dates; no order between begin and end is checked.
     */
    public LicenseGroupAppSnapshot(String bizapp, String module, Date moduleBeginDate, Date moduleEndDate) {
        this.bizapp = bizapp;
        this.module = module;
        this.moduleBeginDate = moduleBeginDate;
        this.moduleEndDate = moduleEndDate;
    }

    public String getBizapp() {
        return this.bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp;
    }

    public String getModule() {
        return this.module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
