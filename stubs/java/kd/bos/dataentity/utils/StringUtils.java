// Stand-in for the host platform's data-entity string utilities.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class StringUtils {
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) { return !isBlank(value); }
    public static boolean isEmpty(CharSequence value) { return value == null || value.length() == 0; }
    public static boolean isNotEmpty(String value) { return !isEmpty(value); }
    public static boolean equals(String a, String b) { return Objects.equals(a, b); }
    public static boolean contains(String text, String part) { return text != null && part != null && text.contains(part); }
    public static int length(String value) { return value == null ? 0 : value.length(); }

    public static boolean isEmail(String value) {
        return value != null && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
