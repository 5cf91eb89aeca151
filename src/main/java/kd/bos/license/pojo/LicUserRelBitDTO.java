/*
 * A T_LIC_GroupBitMap row: group id, Kryo bytes, signature, and the decoded bitmap.
 */
package kd.bos.license.pojo;

import java.io.Serializable;
import org.roaringbitmap.RoaringBitmap;

/**
 * The decoded bitmap is null after construction and is present only once setBit is called, so
 * readers must check for null.
 */
public class LicUserRelBitDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long groupId;
    private byte[] bytes;
    private String sign;
    private RoaringBitmap bit;

    public LicUserRelBitDTO(Long groupId, byte[] bytes, String sign) {
        this.groupId = groupId;
        // The array is held as given, without copying, so changing the caller's array changes this
        // object's bytes.
        this.bytes = bytes;
        this.sign = sign;
    }

    public Long getGroupId() {
        return groupId;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getSign() {
        return sign;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }
}
