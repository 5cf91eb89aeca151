// Stand-in for the host platform's service lookup of platform services: the same registry as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {
    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
