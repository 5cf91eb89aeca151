/*
 * Serializable pair of an account id and a signature string, set together through the two-argument
 * constructor or separately through setters; nothing here computes or checks the signature.
 */
package kd.bos.license.bean;

import java.io.Serializable;

public class MCAccountSign implements Serializable {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String sign;

    public MCAccountSign() {
    }

    public MCAccountSign(String accountId, String sign) {
        this.accountId = accountId;
        this.sign = sign;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
