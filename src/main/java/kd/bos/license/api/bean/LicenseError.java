package kd.bos.license.api.bean;

import java.io.Serializable;

public class LicenseError implements Serializable {
    private static final long serialVersionUID = 1L;
    private LicenseErrorType type;
    private Long id;
    private String name;
    private String number;
    private String errorReason;

    public enum LicenseErrorType {
        USER, GROUP, LEGALPERSON
    }

    public LicenseError() {
    }

    public LicenseError(LicenseErrorType type, Long id, String name, String number, String errorReason) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.number = number;
        this.errorReason = errorReason;
    }

    public LicenseErrorType getType() {
        return type;
    }

    public void setType(LicenseErrorType type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }
}
