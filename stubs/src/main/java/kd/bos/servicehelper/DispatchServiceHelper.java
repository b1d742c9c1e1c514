/*
 * Stand-in for the Kingdee Cosmic platform: calls a named service's method. Services are the platform's own
 * (ApplyPromptWordService) and those registered as name=class in every kd/bos/service/services.properties on
 * the classpath; a static method is called as is, an instance method on a new instance.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.inte.service.helper.ApplyPromptWordService;

public class DispatchServiceHelper {

    /**
     * appId is ignored in this stub, which finds the service by name on the local classpath only;
     * the platform uses appId to route the call to that app's service.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> service = Class.forName(serviceClassName(serviceName));
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    Object target = Modifier.isStatic(method.getModifiers()) ? null : service.getDeclaredConstructor().newInstance();
                    return method.invoke(target, args);
                }
            }
            throw new KDException(new ErrorCode("NO_METHOD", "No method " + methodName + " in " + serviceName));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                    : new KDException(cause, new ErrorCode("SERVICE_FAILED", String.valueOf(cause.getMessage())));
        } catch (ReflectiveOperationException | IOException e) {
            throw new KDException(e, new ErrorCode("SERVICE_FAILED", String.valueOf(e.getMessage())));
        }
    }

    private static String serviceClassName(String serviceName) throws IOException {
        if ("ApplyPromptWordService".equals(serviceName)) {
            return ApplyPromptWordService.class.getName();
        }
        Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources("kd/bos/service/services.properties");
        while (files.hasMoreElements()) {
            Properties services = new Properties();
            try (InputStream in = files.nextElement().openStream()) {
                services.load(in);
            }
            if (services.getProperty(serviceName) != null) {
                return services.getProperty(serviceName).trim();
            }
        }
        throw new KDException(new ErrorCode("NO_SERVICE", "No service " + serviceName));
    }
}
