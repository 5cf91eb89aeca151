package kd.bos.license.config;

import java.io.Serializable;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;

    public ValidateResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
