// Stand-in for the host platform's product setting service: no product-setting cache is kept here, so clearing does nothing.
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {

    public static void clearAllCache() {
    }
}
