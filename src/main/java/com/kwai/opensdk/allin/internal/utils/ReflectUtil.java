/*
 * Invokes a method by name at run time, using the first public method whose name matches and whose
 * parameter types fit the argument values. callMethod scans getMethods and asks accepts, which
 * uses box so that an Integer argument can fill an int parameter.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Calls the public method of that name whose parameters accept the arguments (a null argument
     * fits any object parameter). A null receiver calls a static method.
     */
    public static Object callMethod(Class<?> clazz, Object receiver, String methodName, Object[] args) throws Exception {
        Object[] params = args == null ? new Object[0] : args;
        // getMethods includes inherited public methods in no fixed order. If two overloads both
        // accept the arguments, which one gets called is not predictable.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                return method.invoke(receiver, params);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                // A null cannot be passed for a primitive parameter, so such a method is skipped
                // rather than failing inside invoke.
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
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
