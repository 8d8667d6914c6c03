package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Xposed framework (not served). Hooks are registered per member; they run when
 * a stand-in host member calls {@link #runHooked}: before-hooks in order, the original unless a
 * before-hook set a result or throwable, then after-hooks in reverse order.
 * {@link #invokeOriginalMethod} runs the original alone.
 */
public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> ORIGINAL = new ThreadLocal<>();
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** The body of a host member, run on the (possibly changed) arguments. */
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    /**
     * Returns nothing and keeps callbacks in registration order, duplicates included; Xposed's
     * hookMethod returns an Unhook handle and keeps callbacks in a set sorted by priority.
     */
    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static void hookAllMethods(Class<?> clazz, String methodName, XC_MethodHook callback) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                hookMethod(method, callback);
            }
        }
    }

    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws NullPointerException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Method m = (Method) method;
        m.setAccessible(true);
        ORIGINAL.set(true);
        try {
            return m.invoke(thisObject, args);
        } finally {
            ORIGINAL.remove();
        }
    }

    /**
     * Called by a stand-in host member (method or constructor) with its arguments and its body:
     * runs the hooks registered for it, or for the member it overrides, around the body.
     */
    @SuppressWarnings("unchecked")
    public static <T> T runHooked(Object thisObject, Object[] args, Original original) {
        if (Boolean.TRUE.equals(ORIGINAL.get())) {
            ORIGINAL.remove();
            return (T) run(original, args);
        }
        StackWalker.StackFrame frame = WALKER.walk(s -> s.skip(1).findFirst()).get();
        Member member = null;
        List<XC_MethodHook> hooks = null;
        Class<?>[] types = frame.getMethodType().parameterArray();
        for (Class<?> c = frame.getDeclaringClass(); c != null && hooks == null; c = c.getSuperclass()) {
            member = find(c, frame.getMethodName(), types);
            hooks = member == null ? null : HOOKS.get(member);
            if (frame.getMethodName().equals("<init>")) {
                break;
            }
        }
        if (hooks == null) {
            return (T) run(original, args);
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        while (ran < hooks.size() && !param.returnEarly) {
            try {
                hooks.get(ran++).beforeHookedMethod(param);
            } catch (Throwable t) {
                // A failing before-hook is only logged, and whatever it set on param stays. Xposed
                // instead clears the result and returnEarly and goes on.
                Log.e("Xposed", "before-hook failed", t);
            }
        }
        if (!param.returnEarly) {
            try {
                param.result = original.run(param.args);
            } catch (Throwable t) {
                param.throwable = t;
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                Log.e("Xposed", "after-hook failed", t);
            }
        }
        if (param.throwable != null) {
            throw XposedBridge.<RuntimeException>sneaky(param.throwable);
        }
        return (T) param.result;
    }

    private static Member find(Class<?> c, String name, Class<?>[] types) {
        try {
            return name.equals("<init>") ? c.getDeclaredConstructor(types) : c.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object run(Original original, Object[] args) {
        try {
            return original.run(args);
        } catch (Throwable t) {
            throw XposedBridge.<RuntimeException>sneaky(t);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
