package de.robv.android.xposed.callbacks;

/** Stand-in for the Xposed API (not served): what the framework hands a module per package. */
public abstract class XC_LoadPackage {
    /**
     * Only packageName and classLoader are kept; the Xposed class also carries processName and
     * appInfo.
     */
    public static final class LoadPackageParam {
        public String packageName;
        /** The host's class loader, which holds the host's own classes. */
        public ClassLoader classLoader;
    }
}
