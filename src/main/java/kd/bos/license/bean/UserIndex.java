/*
 * A row of lic_userbitmapindex: user id, its bitmap index and the ciphertext guarding the pair.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import kd.bos.encrypt.Encrypters;

public class UserIndex implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private int index;
    private String ciphertext;

    public UserIndex() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCiphertext(String ciphertext) {
        this.ciphertext = ciphertext;
    }

    // The row is intact when its ciphertext decodes to exactly userId + "_" + index.
    public boolean isValidData() {
        try {
            return ciphertext != null && (userId + "_" + index).equals(Encrypters.decode(ciphertext));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
