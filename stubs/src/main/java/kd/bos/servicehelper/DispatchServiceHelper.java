// Stand-in for the host platform's API: calls a service that another app registered with the stand-in.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class DispatchServiceHelper {

    // Stand-in extra: the object whose public methods serve cloud/app/service.
    public static void register(String cloud, String app, String service, Object handler) {
        DataStore.SERVICES.put(cloud + "/" + app + "/" + service, handler);
    }

    /**
     * Unlike the platform's service dispatch, this stub calls a handler kept in memory by
     * register, and uses the first public method whose name and argument count match.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Object handler = DataStore.SERVICES.get(cloud + "/" + app + "/" + service);
        if (handler == null) {
            throw new KDBizException("Service " + service + " of app " + app + " in cloud " + cloud + " is not available.");
        }
        Object[] args = params == null ? new Object[]{null} : params;
        for (Method m : handler.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDBizException(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("Method " + method + " of service " + service + " not found.");
    }
}
