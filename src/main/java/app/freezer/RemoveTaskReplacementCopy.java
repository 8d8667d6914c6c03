/*
 * Stands in for a remove-task method and keeps tasks of frozen apps alive: the task argument is
 * turned into a package name, the package into a uid, and the original removal is skipped,
 * returning null, only when disableKill and the hooked flag are set and greezeService says that
 * uid is frozen. A missing helper class or context, a null package name, an unknown package and
 * any unblocked uid all run the original.
 */
package app.freezer;

import android.content.pm.PackageManager;
import android.util.Log;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public
class RemoveTaskReplacementCopy extends XC_MethodReplacement
{
    public
        final SystemKillHook hookState;
	
	public RemoveTaskReplacementCopy(SystemKillHook st)
	{
		hookState = st;
	}

	@Override
	public Object replaceHookedMethod(MethodHookParam methodHookParam) throws Throwable {
        // Both fields are needed for the lookups below; if either is null the task is removed as
        // usual.
        if(hookState.windowProcessUtilsClass != null && hookState.context != null)
		{
			String pkg = (String) XposedHelpers.callStaticMethod(hookState.windowProcessUtilsClass, "getTaskPackageNameLocked", methodHookParam.args[0]);
			// A null package name gives no uid to check, so the task is removed.
			if(pkg == null) {
				return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);
			}

			// A package that is gone (being uninstalled, or another user's) has no frozen uid to
			// keep, so the original removal proceeds.
			int uid;
			try {
				uid = hookState.context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA).uid;
			} catch (PackageManager.NameNotFoundException e) {
				return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);
			}

			// With greezeService null while blocking is on, neither branch returns or logs and the
			// original removal runs.
			if(hookState.disableKill && hookState.hooked.get() && hookState.greezeService != null)
			{
				if((Boolean)XposedHelpers.callMethod(hookState.greezeService, "isUidFrozen", uid)) {
					Log.d("SystemKill", "avoid remove task for frozen " + pkg);
					return null;
				}
			}
			else {
				// Logs only when blocking is off or the flag is clear.
				Log.d("SystemKill", "remove " + pkg);
			}
		}

		return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);
	}
}
