/*
 * Replaces a uid-taking method. The uid comes from the first argument and is resolved through the
 * AppInfo cache using PowerKeeperHooks.appContext. Apps whose package policy is
 * POLICY_PERSONAL_ASSIST get false without the original running, and any other app gets the
 * original's result.
 */
package app.freezer;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;

public class FreezeBlockHook extends XC_MethodReplacement {
    public final FreezeEventHandler owner;

    public FreezeBlockHook(FreezeEventHandler owner){
        this.owner = owner;
    }

    @Override
    public Object replaceHookedMethod(MethodHookParam param) throws Throwable {
        int uid = (int)param.args[0];
        AppInfo appInfo = AppInfo.getInstance(uid,PowerKeeperHooks.appContext);

        if (this.owner.getPolicy(appInfo.packageName) == FreezeEventHandler.POLICY_PERSONAL_ASSIST) {
            return false;
        }
        return XposedBridge.invokeOriginalMethod(param.method,param.thisObject,param.args);
    }
}
