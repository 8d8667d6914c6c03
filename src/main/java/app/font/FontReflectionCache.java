package app.font;

import java.lang.reflect.Method;

/** Shared lock with a lazily looked-up reflective method and a flag recording the lookup. */
public class FontReflectionCache {
    /**
     * The static fields below are not synchronized on their own; callers share this monitor.
     */
    public static final Object LOCK = new Object();
    public static Method reflectMethod;
    public static boolean reflectionChecked;
}
