package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Xposed API's helpers (not served): finding and hooking members by class or
 * class name, and reflective calls and field access with boxing and widening of arguments.
 */
public final class XposedHelpers {
    private static final List<Class<?>> WIDENING =
            Arrays.asList(Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

    public static void findAndHookMethod(Class<?> clazz, String methodName,
                                         Object... parameterTypesAndCallback) {
        Class<?>[] types = types(clazz.getClassLoader(), parameterTypesAndCallback);
        try {
            XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types), callback(parameterTypesAndCallback));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        }
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) {
        findAndHookMethod(load(className, classLoader), methodName, parameterTypesAndCallback);
    }

    public static void findAndHookConstructor(String className, ClassLoader classLoader,
                                              Object... parameterTypesAndCallback) {
        Class<?> clazz = load(className, classLoader);
        Class<?>[] types = types(classLoader, parameterTypesAndCallback);
        try {
            XposedBridge.hookMethod(clazz.getDeclaredConstructor(types), callback(parameterTypesAndCallback));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(className + "#<init>" + Arrays.toString(types));
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(obj.getClass(), obj, methodName, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return field(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            field(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static Class<?> load(String className, ClassLoader classLoader) {
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            // Xposed's helpers throw their own ClassNotFoundError here, not NoClassDefFoundError.
            throw new NoClassDefFoundError(className);
        }
    }

    /**
     * Casts the last argument unchecked, so a missing callback fails with ClassCastException here,
     * where Xposed throws IllegalArgumentException.
     */
    private static XC_MethodHook callback(Object[] parameterTypesAndCallback) {
        return (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1];
    }

    /** The parameter types before the callback, given as classes or class names. */
    private static Class<?>[] types(ClassLoader classLoader, Object[] parameterTypesAndCallback) {
        Class<?>[] types = new Class<?>[parameterTypesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            Object type = parameterTypesAndCallback[i];
            types[i] = type instanceof Class ? (Class<?>) type : load((String) type, classLoader);
        }
        return types;
    }

    private static Field field(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    /**
     * Walking up from the class, calls the first declared method whose parameters accept the
     * arguments, without ranking; Xposed picks the best match. The target's exception is rethrown
     * as it is, where Xposed wraps it in InvocationTargetError.
     */
    private static Object invoke(Class<?> clazz, Object obj, String methodName, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj, args);
                    } catch (InvocationTargetException e) {
                        throw XposedBridge.<RuntimeException>sneaky(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalAccessError(e.getMessage());
                    }
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(args));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object arg = args[i];
            if (!types[i].isPrimitive()) {
                if (arg != null && !types[i].isInstance(arg)) {
                    return false;
                }
                continue;
            }
            if (arg == null) {
                return false;
            }
            Class<?> boxed = MethodType.methodType(types[i]).wrap().returnType();
            int from = WIDENING.indexOf(arg.getClass());
            if (!boxed.isInstance(arg) && (from < 0 || WIDENING.indexOf(boxed) <= from)) {
                return false;
            }
        }
        return true;
    }
}
