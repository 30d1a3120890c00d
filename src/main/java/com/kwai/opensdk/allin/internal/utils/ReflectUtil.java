/*
 * Calls a public method by name at runtime, choosing the overload whose parameter count and types
 * fit the given arguments.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 按名称和参数个数找到方法并调用（target 为 null 时调静态方法）；参数类型须可赋值
     */
    public static Object callMethod(Class<?> clazz, Object target, String methodName, Object[] args) throws Exception {
        Object[] params = args != null ? args : new Object[0];
        // getMethods lists only public methods, inherited ones included, in no fixed order, so
        // when several overloads fit, which one is picked is not defined.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterTypes().length != params.length) {
                continue;
            }
            if (matches(method.getParameterTypes(), params)) {
                method.setAccessible(true);
                // Exceptions thrown by the called method arrive wrapped in
                // InvocationTargetException.
                return method.invoke(target, params);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean matches(Class<?>[] types, Object[] params) {
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any reference parameter but no primitive one.
            if (params[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
