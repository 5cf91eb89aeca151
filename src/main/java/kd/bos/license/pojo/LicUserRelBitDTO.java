// A T_LIC_GroupBitMap row: group id, Kryo bytes, signature, and the decoded bitmap.
package kd.bos.license.pojo;

import java.io.Serializable;
import org.roaringbitmap.RoaringBitmap;

public class LicUserRelBitDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long groupId;
    private byte[] bytes;
    private String sign;
    private RoaringBitmap bit;

    public LicUserRelBitDTO() {
    }

    public LicUserRelBitDTO(Long groupId, byte[] bytes, String sign) {
        this.groupId = groupId;
        this.bytes = bytes;
        this.sign = sign;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }
}
