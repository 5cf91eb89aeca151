// Stand-in for the host platform's login error texts: fixed message fragments.
package kd.bos.login.utils;

public class ErrorCodeUtils {

    public static String getDBIntralError() {
        return "数据库内部错误。";
    }

    public static String getSlipSignerror() {
        return "数据签名校验失败：";
    }
}
