// Stand-in for the host platform's gray black-list entry of an entity (form), with the number of its app.
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayEntityBLInfo extends GrayBLInfo {
    private final String appNumber;

    public GrayEntityBLInfo(String entityNumber, int product, String appNumber) {
        super(entityNumber, product);
        this.appNumber = appNumber;
    }

    public String getAppNumber() { return appNumber; }
}
