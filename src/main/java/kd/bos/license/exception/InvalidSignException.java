package kd.bos.license.exception;

// A signature check failed; callers let it propagate instead of skipping the item.
public class InvalidSignException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
