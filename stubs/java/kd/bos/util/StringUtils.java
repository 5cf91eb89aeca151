// Stand-in for the host platform's general string utilities.
package kd.bos.util;

import java.security.SecureRandom;

public class StringUtils {
    private static final String WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }
    public static boolean isEmpty(String value) { return value == null || value.isEmpty(); }
    public static boolean isNotEmpty(String value) { return !isEmpty(value); }

    public static String randomWord(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(WORD_CHARS.charAt(RANDOM.nextInt(WORD_CHARS.length())));
        }
        return sb.toString();
    }
}
