// Stand-in for the host platform's gray black-list entry: number, product type and id of a blacklisted item.
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayBLInfo {
    private final String number;
    private final int product;
    private String id;

    public GrayBLInfo(String number, int product) {
        this.number = number;
        this.product = product;
    }

    public String getNumber() { return number; }
    public int getProduct() { return product; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    @Override
    public String toString() {
        return number + "/" + product;
    }
}
