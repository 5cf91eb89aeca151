package kd.bos.license.constant;

// Status of a gray feature (lic_grayfeature.status); toString() is the stored code.
public enum GrayLicApplyStatusEnum {
    Success("10"), Suspend("20");

    private final String code;

    GrayLicApplyStatusEnum(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
