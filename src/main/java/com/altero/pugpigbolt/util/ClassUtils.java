package com.altero.pugpigbolt.util;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers.
 */
public class ClassUtils {
    /**
     * A new packageName.simpleName built with the constructor that takes args, or null when
     * there is no such class of type, or no such constructor.
     */
    public static <T> T instanceFromName(String simpleName, String packageName, Class<T> type, Object... args) {
        try {
            Class<?> found = Class.forName(packageName + "." + simpleName);
            // A class of the wrong type is rejected before anything is constructed.
            if (!type.isAssignableFrom(found)) {
                return null;
            }
            // Only public constructors are tried. The first whose parameter count and types accept
            // args is used.
            for (Constructor<?> constructor : found.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == args.length && accepts(parameters, args)) {
                    return type.cast(constructor.newInstance(args));
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return null;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            // A null arg matches any parameter type.
            if (args[i] != null && !parameters[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
