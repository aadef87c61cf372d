/*
 * Stands in for the host platform's DispatchServiceHelper: calls a business service by name. The
 * services are the stand-ins kd.bos.host.<serviceName> (e.g. DataMiddleOfficeService), whose public
 * method of that name and argument count is invoked.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... args) throws Exception {
        Class<?> service = Class.forName("kd.bos.host." + serviceName);
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(serviceName + "." + methodName);
    }
}
