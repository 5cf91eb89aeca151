// Stand-in for the host platform's service dispatch: calls the registered service by its name, method and arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName + " in app " + appId);
        }
        int count = args == null ? 0 : args.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                try {
                    return (T) m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + serviceName + "." + methodName + " with " + count + " argument(s)");
    }
}
