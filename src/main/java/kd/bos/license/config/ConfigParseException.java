/*
 * Unchecked exception for configuration parse failures, built from either a message or a wrapped
 * cause.
 */
package kd.bos.license.config;

public class ConfigParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigParseException(String message) {
        super(message);
    }

    public ConfigParseException(Throwable cause) {
        super(cause);
    }
}
