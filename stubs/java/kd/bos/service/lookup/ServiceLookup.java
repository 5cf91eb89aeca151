// Stand-in for the host platform's deployment lookup: every app is served by this one process and registry.
package kd.bos.service.lookup;

public class ServiceLookup {
    public static boolean hasDeployedAppId(String appId) {
        return true;
    }
}
