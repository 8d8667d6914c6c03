/*
 * Xposed calls handleLoadPackage for each loaded package. Inside com.miui.powerkeeper it
 * constructs PowerKeeperHooks, and inside system_server, whose package name is "android", it
 * constructs SystemKillHook. Every other package is ignored, and neither hook object is kept here.
 */
package com.github.f19f.milletts;

import app.freezer.PowerKeeperHooks;
import app.freezer.SystemKillHook;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** The module's entry (assets/xposed_init): hooks PowerKeeper and system_server. */
public class MainHook implements IXposedHookLoadPackage {
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        switch (lpparam.packageName) {
            case "com.miui.powerkeeper":
                new PowerKeeperHooks(lpparam);
                break;
            case "android":
                new SystemKillHook(lpparam);
                break;
            default:
                break;
        }
    }
}
