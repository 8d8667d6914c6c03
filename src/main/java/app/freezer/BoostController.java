/*
 * Raises process adj before a uid is frozen and restores it afterwards, calling
 * ProcessManager.adjBoost through lpparam's class loader. The AppInfo restricted flag records
 * whether a boost is in place, so a repeated pre-freeze or release makes no extra calls. The
 * enabled flag gates every path.
 */
package app.freezer;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class BoostController implements FreezeListener {
    public XC_LoadPackage.LoadPackageParam lpparam;
    public boolean enabled = true;

    @Override
    public void onFreezeChange(int uid, boolean stat, Freezer fb) {
        // A false stat is sent when a freeze did not take effect, so the boost applied in
        // onPreFreeze is undone.
        if (!stat) {
            // stat is thawed
            if (enabled) {
                releaseBoost(AppInfo.getInstance(uid, PowerKeeperHooks.appContext));
            }
        }
    }

    @Override
    public void onDisable() {
        // The releases must run before enabled is cleared, because releaseBoost returns at once
        // when disabled.
        synchronized (AppInfo.activeUids) {
            for (AppInfo ai : AppInfo.appInfoCache.values()) {
                if (ai.restricted) {
                    releaseBoost(ai);
                }
            }
        }
        enabled = false;
    }

    @Override
    public void onEnable() {
        enabled = true;
    }

    /**
     * Each process gets adjBoost(name, 900, 0, 0) and then restricted is cleared. If
     * ProcessManager cannot be loaded, the error is logged and restricted stays set.
     */
    public void releaseBoost(AppInfo ai) {
        try {
            if (!enabled) {
                return;
            }
            if (!ai.restricted) {
                return;
            }
            for (String pnames : ai.getProcessNames()) {
                XposedHelpers.callStaticMethod(lpparam.classLoader.loadClass("miui.process.ProcessManager"), "adjBoost", pnames, 900, 0, 0);
            }
            synchronized (ai.restricted) {
                ai.restricted = false;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: an app with processes "pkg" and "pkg:push" gets 400 and 600 respectively, both with
     * -1, and is then flagged restricted. An app that is already restricted is skipped.
     */
    @Override
    public void onPreFreeze(int uid) {
        if (!enabled) {
            return;
        }
        AppInfo ai = AppInfo.getInstance(uid, PowerKeeperHooks.appContext);
        try {
            if (!enabled) {
                return;
            }
            if (ai.restricted) {
                return;
            }
            for (String pnames : ai.getProcessNames()) {
                // the main process gets a lower adj than the other processes
                if (pnames.equals(ai.packageName)) {
                    XposedHelpers.callStaticMethod(lpparam.classLoader.loadClass("miui.process.ProcessManager"), "adjBoost", pnames, 400, -1, 0);
                } else {
                    XposedHelpers.callStaticMethod(lpparam.classLoader.loadClass("miui.process.ProcessManager"), "adjBoost", pnames, 600, -1, 0);
                }
            }
            synchronized (ai.restricted) {
                ai.restricted = true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs before the freezer's own thaw call, because FreezeBinderProxy notifies its
     * listeners first.
     */
    @Override
    public void onThaw(int uid) {
        if (enabled) {
            releaseBoost(AppInfo.getInstance(uid, PowerKeeperHooks.appContext));
        }
    }
}
