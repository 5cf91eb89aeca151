// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode configNotFound = new ErrorCode("bos.configNotFound", "%s");
    public static final ErrorCode configParseException = new ErrorCode("bos.configParseException", "%s");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "%s");
}
