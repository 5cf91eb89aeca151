/*
 * Access to the module's named keys and the format step of its packed resources. The key store is
 * not part of this module: no key is held or made here, so getKey finds none and decryptString,
 * which needs one, fails; callers take their failure paths. unzipString is the plain format step
 * (Base64, then zip or gzip).
 */
package kd.bos.license.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EncryptUtil {
    private static final Log log = LogFactory.getLog(EncryptUtil.class);

    /**
     * The named key, or null: no key store is available to this module.
     */
    public static String getKey(String name) {
        log.debug("EncryptUtil.getKey: no key named {} is available.", name);
        return null;
    }

    /**
     * Decryption needs a key from the key store, which is not available, so it always fails.
     */
    public static String decryptString(String encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("no decryption key is available for this resource");
    }

    /**
     * Base64 text of a zip archive (its first entry) or of gzip data, unpacked to bytes.
     */
    public static byte[] unzipString(String text) throws IOException {
        byte[] packed = Base64.getMimeDecoder().decode(text);
        boolean gzip = packed.length > 1 && (packed[0] & 0xff) == 0x1f && (packed[1] & 0xff) == 0x8b;
        if (gzip) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
                return in.readAllBytes();
            }
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(packed))) {
            if (in.getNextEntry() == null) {
                throw new IOException("not a zip archive");
            }
            return in.readAllBytes();
        }
    }
}
