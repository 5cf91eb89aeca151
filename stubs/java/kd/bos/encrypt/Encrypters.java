// Stand-in for the host platform's text encrypter: a plain reversible format, prefix "{enc}" + Base64 (no secret).
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String PREFIX = "{enc}";

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    public static String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
