package kd.bos.license.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Repeating-key XOR, and a plain Base64 wrapping of a string as printable text (exact inverses).
// The key is the caller's (RSA.pkey(), a placeholder); nothing here decodes a hidden resource.
public final class OneTimePadUtil {
    private static final String BEGIN = "<data>";
    private static final String END = "</data>";

    private OneTimePadUtil() {
    }

    public static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    public static Object processObject2Xml(Object obj) {
        return BEGIN + Base64.getEncoder().encodeToString(String.valueOf(obj).getBytes(StandardCharsets.UTF_8)) + END;
    }

    public static Object processXml2Object(String xml) {
        String s = xml.trim();
        if (s.startsWith(BEGIN) && s.endsWith(END)) {
            s = s.substring(BEGIN.length(), s.length() - END.length());
        }
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
