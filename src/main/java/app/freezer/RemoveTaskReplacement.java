/*
 * Replaces a remove-task method: it maps the task argument to a package through
 * getTaskPackageNameLocked on windowProcessUtilsClass, resolves that package's uid, and returns
 * null without removing when kill blocking is on with the hooked flag set and greezeService
 * reports the uid frozen. Every other case runs the original method.
 */
package app.freezer;

import android.content.pm.PackageManager;
import android.util.Log;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public
class RemoveTaskReplacement extends XC_MethodReplacement
{
    public
        final SystemKillHook state;
	
	public RemoveTaskReplacement(SystemKillHook state)
	{
		this.state = state;
	}

	@Override
	public Object replaceHookedMethod(MethodHookParam methodHookParam) throws Throwable {
        // Without the helper class or a context no package lookup is possible, so the call goes
        // straight to the original removal.
        if(state.windowProcessUtilsClass != null && state.context != null)
		{
			String pkg = (String) XposedHelpers.callStaticMethod(state.windowProcessUtilsClass, "getTaskPackageNameLocked", methodHookParam.args[0]);
			// A task with no package name cannot be matched to a uid and is removed as usual.
			if(pkg == null) {
				return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);
			}

			// A package that is gone (being uninstalled, or another user's) has no frozen uid to
			// keep, so the original removal proceeds.
			int uid;
			try {
				// Only the uid is read from the returned ApplicationInfo.
				uid = state.context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA).uid;
			} catch (PackageManager.NameNotFoundException e) {
				return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);
			}

			
			if(state.disableKill && state.hooked.get() && state.greezeService != null)
			{
				if((Boolean)XposedHelpers.callMethod(state.greezeService, "isUidFrozen", uid)) {
					Log.d("SystemKill", "avoid remove task for frozen " + pkg);
					return null;
				}
			}
			else {
				// The removal is logged only with blocking off or the flag clear; a thawed uid
				// while blocking is on is removed without a log line.
				Log.d("SystemKill", "remove " + pkg);
			}
		}

		return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);
	}
}
