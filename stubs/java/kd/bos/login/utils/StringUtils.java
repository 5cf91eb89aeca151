// Stand-in for the host platform's login string utilities.
package kd.bos.login.utils;

public class StringUtils {
    public static String randomWord(int length) {
        return kd.bos.util.StringUtils.randomWord(length);
    }
}
