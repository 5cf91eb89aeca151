// Stand-in for the host platform's development verification service: OEM environment when -Dhost.oem=true (default false).
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {

    public static boolean isOEMEnv() {
        return Boolean.getBoolean("host.oem");
    }
}
