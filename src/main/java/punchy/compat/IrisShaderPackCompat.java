/*
 * Reports whether a shader pack is active by calling isShaderPackInUse on a shader mod's API
 * singleton found by reflection. The singleton and method are looked up once and cached.
 * queryShaderPackInUse gives null when the API is absent or the call fails, and isShaderPackInUse
 * turns that null into false.
 */
package punchy.compat;

import java.lang.reflect.Method;

public final class IrisShaderPackCompat {
    private static boolean checked;
    private static Object irisApiInstance;
    private static Method shaderPackInUseMethod;

    private IrisShaderPackCompat() {
    }

    public static boolean isShaderPackInUse() {
        return Boolean.TRUE.equals(queryShaderPackInUse());
    }

    public static Boolean queryShaderPackInUse() {
        Method method = getShaderPackInUseMethod();
        if (method == null || irisApiInstance == null) {
            return null;
        }

        try {
            Object value = method.invoke(irisApiInstance);
            // A non-Boolean result is reported as unknown (null) rather than false.
            return value instanceof Boolean active ? active : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method getShaderPackInUseMethod() {
        if (checked) {
            return shaderPackInUseMethod;
        }

        checked = true;
        // The second package name is tried only when the first does not resolve, and checked stops
        // any later retry.
        resolve("net.irisshaders.iris.api.v0.IrisApi");
        if (shaderPackInUseMethod == null) {
            resolve("net.coderbot.iris.api.v0.IrisApi");
        }
        return shaderPackInUseMethod;
    }

    private static void resolve(String className) {
        try {
            Class<?> apiClass = Class.forName(className);
            Object instance = apiClass.getMethod("getInstance").invoke(null);
            Method method = apiClass.getMethod("isShaderPackInUse");
            // Both fields are assigned together only after every reflective step succeeds, so a
            // partial failure leaves neither set.
            irisApiInstance = instance;
            shaderPackInUseMethod = method;
        } catch (Throwable ignored) {
            // Iris is optional; the method simply stays unresolved.
        }
    }
}
