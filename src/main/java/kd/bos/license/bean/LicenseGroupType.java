package kd.bos.license.bean;

// Licence group kinds by lic_group.type: "1" user-count groups, "2" feature/special groups.
public enum LicenseGroupType {
    REUSER("1"), FEATURE("2");

    private final String code;

    LicenseGroupType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static LicenseGroupType fromCode(String code) {
        return REUSER.code.equals(code) ? REUSER : FEATURE;
    }
}
