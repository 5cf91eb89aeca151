// Stand-in for the host platform's unchecked exception carrying an error code.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return args == null ? null : Arrays.toString(args);
        }
        try {
            return String.format(code.getMessage(), args);
        } catch (RuntimeException e) {
            return code.getMessage() + Arrays.toString(args);
        }
    }
}
