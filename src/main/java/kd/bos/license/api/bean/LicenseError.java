/*
 * Immutable record of one licence error. The constructor sets every field and there are no
 * setters.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

public class LicenseError implements Serializable {
    private static final long serialVersionUID = 1L;
    private LicenseErrorType type;
    private Long id;
    private String name;
    private String number;
    private String errorReason;

    /**
     * Tells which kind of entity the id, name and number refer to.
     */
    public enum LicenseErrorType {
        USER, GROUP, LEGALPERSON
    }

    /**
     * No argument is checked, so any of them may be null.
     */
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

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
