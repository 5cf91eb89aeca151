/*
 * Serializable holder of a product's number, name and version, with the number and name of its
 * isv; of these five, only prodNumber can be read back through a getter.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

public class ISVProdInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String prodNumber;
    private String prodName;
    private String isvNumber;
    private String isvName;
    private String version;

    /**
     * Leaves every field null until its setter runs.
     */
    public ISVProdInfo() {
    }

    public String getProdNumber() {
        return prodNumber;
    }

    public void setProdNumber(String prodNumber) {
        this.prodNumber = prodNumber;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setIsvNumber(String isvNumber) {
        this.isvNumber = isvNumber;
    }

    public void setIsvName(String isvName) {
        this.isvName = isvName;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
