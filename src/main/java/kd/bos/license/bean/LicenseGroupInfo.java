/*
 * Serializable bean describing one licence group by id, number, name and LicenseGroupType; all
 * fields start null and are filled through setters, so an unset id reads as null rather than zero.
 */
package kd.bos.license.bean;

import java.io.Serializable;

public class LicenseGroupInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private LicenseGroupType type;

    public LicenseGroupInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LicenseGroupType getType() {
        return type;
    }

    public void setType(LicenseGroupType type) {
        this.type = type;
    }
}
