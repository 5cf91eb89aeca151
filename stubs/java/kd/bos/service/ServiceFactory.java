// Stand-in for the host platform's service registry: one registry behind every service lookup of the host.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T implementation) {
        SERVICES.put(type, implementation);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /** The registered service whose interface has this simple name, as a dispatch by name finds it. */
    public static Object getService(String serviceName) {
        for (Map.Entry<Class<?>, Object> e : SERVICES.entrySet()) {
            if (e.getKey().getSimpleName().equals(serviceName)) {
                return e.getValue();
            }
        }
        return null;
    }
}
