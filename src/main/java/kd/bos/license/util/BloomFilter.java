/*
 * Small Bloom filter over strings (2^16 bits, 3 hashes), used by LicenseGrayCache to remember
 * which gray reminders were shown today. Size and hashes are fixed, so the Base64 text of one node
 * is read the same way on every other node.
 */
package kd.bos.license.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.BitSet;
import java.util.zip.CRC32;

import kd.bos.dataentity.utils.StringUtils;

public class BloomFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int SIZE = 1 << 16;
    private static final int HASHES = 3;

    private final BitSet bits;

    public BloomFilter() {
        this(new BitSet(SIZE));
    }

    private BloomFilter(BitSet bits) {
        this.bits = bits;
    }

    public void add(String value) {
        for (int i = 0; i < HASHES; i++) {
            bits.set(index(value, i));
        }
    }

    public boolean contains(String value) {
        for (int i = 0; i < HASHES; i++) {
            if (!bits.get(index(value, i))) {
                return false;
            }
        }
        return true;
    }

    public String serializeToString() {
        return Base64.getEncoder().encodeToString(bits.toByteArray());
    }

    /** Blank text gives an empty filter; text that is not Base64 throws IllegalArgumentException. */
    public static BloomFilter deserializeFromString(String text) {
        if (StringUtils.isBlank(text)) {
            return new BloomFilter();
        }
        return new BloomFilter(BitSet.valueOf(Base64.getDecoder().decode(text)));
    }

    /** Double hashing: String.hashCode and CRC32 of the UTF-8 bytes, both fixed by their specs. */
    private static int index(String value, int i) {
        CRC32 crc = new CRC32();
        crc.update(value.getBytes(StandardCharsets.UTF_8));
        return Math.floorMod(value.hashCode() + i * (int) crc.getValue(), SIZE);
    }
}
