// Stand-in for the host platform's gray black-list entry of an app.
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayAppBLInfo extends GrayBLInfo {
    public GrayAppBLInfo(String appNumber, int product) {
        super(appNumber, product);
    }
}
