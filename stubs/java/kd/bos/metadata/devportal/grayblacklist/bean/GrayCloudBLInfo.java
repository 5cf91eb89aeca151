// Stand-in for the host platform's gray black-list entry of a cloud.
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayCloudBLInfo extends GrayBLInfo {
    public GrayCloudBLInfo(String cloudNumber, int product) {
        super(cloudNumber, product);
    }
}
