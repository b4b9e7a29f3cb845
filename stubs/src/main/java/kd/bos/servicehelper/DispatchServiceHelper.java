// Stand-in for the platform's service dispatcher: a named service of an app runs in-process. The names are
// registered per app in services/<appId>.properties on the class path (service name = class name).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.host.Host;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /**
     * cloudId is never read; only appId picks the file in which the service is looked up.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = Host.instantiate(serviceClass(appId, serviceName));
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("The service " + serviceName + " of " + appId + " has no method " + methodName);
    }

    private static String serviceClass(String appId, String serviceName) {
        Properties names = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("services/" + appId + ".properties")) {
            if (in != null) {
                names.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String className = names.getProperty(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in app " + appId);
        }
        return className;
    }
}
