/*
 * Vetoes an app kill whose uid greezeService reports frozen, but only while the shared
 * SystemKillHook state has disableKill set, the hooked flag set and a service present. In every
 * other case the original call runs unchanged.
 */
package app.freezer;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

public
class AppKillHook extends XC_MethodHook
{
    public
        final SystemKillHook hookState;

    public AppKillHook(SystemKillHook st)
    {
        hookState = st;
    }

    @Override
	public void beforeHookedMethod(MethodHookParam param) {
		Object killInfo = param.args[0];

		if((Boolean)XposedHelpers.callMethod(killInfo, "isUidInvalid"))
			return;

		int uid = (Integer) XposedHelpers.callMethod(killInfo, "getUid");
		String pkg = (String)XposedHelpers.callMethod(killInfo, "getKillingPackage");
		if(hookState.disableKill && hookState.hooked.get() && hookState.greezeService != null) {
			if((Boolean)XposedHelpers.callMethod(hookState.greezeService, "isUidFrozen", uid)) {
				Log.d("SystemKill", "avoid auto kill frozen app " + pkg);
				// A result set in a before-hook skips the original method, so the caller gets
				// false.
				param.setResult(false);
			}
			else {
				Log.d("SystemKill", "allow auto kill thawed app " + pkg);
			}
		}
	}
}
