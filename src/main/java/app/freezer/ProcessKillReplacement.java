/*
 * Replaces a process-kill method outright and runs the original through invokeOriginalMethod
 * itself. It returns null without killing when disableKill and the hooked flag are set and
 * greezeService reports the record's uid frozen.
 */
package app.freezer;

import android.util.Log;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public
class ProcessKillReplacement extends XC_MethodReplacement
{
	public
        final SystemKillHook hookState;

	public ProcessKillReplacement(SystemKillHook st)
	{
		hookState = st;
	}

	@Override
	public Object replaceHookedMethod(MethodHookParam param) throws Throwable {
		Object record = param.args[0];
		String reason = (String)param.args[1];
		String processName = (String) XposedHelpers.getObjectField(record, "processName");
		int uid = (Integer) XposedHelpers.getObjectField(record, "uid");
		int minOomAdj = (int)param.args[2];

		if(hookState.disableKill && hookState.hooked.get() && hookState.greezeService != null) {
			if((Boolean)XposedHelpers.callMethod(hookState.greezeService, "isUidFrozen", uid)) {
				Log.d("SystemKill", "avoid auto kill frozen process " + processName + " reason=" + reason);
				return null;
			}
			else {
				// A thawed uid while blocking is on runs the original without the kill log below.
				return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
			}
		}
		// Reached with blocking off, the flag clear or greezeService null; level and reason are
		// logged before the original runs.
		Log.d("SystemKill", "killing " + processName + " level=" + minOomAdj + " reason=" + reason);
		return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
	}
}
