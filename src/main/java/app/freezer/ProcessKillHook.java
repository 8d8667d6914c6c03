/*
 * Runs before a process-kill call taking a process record, a reason and a minimum oom adj, and
 * cancels the kill when disableKill and the hooked flag are set and greezeService reports the
 * record's uid frozen. All other paths let the kill proceed.
 */
package app.freezer;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

public
class ProcessKillHook extends XC_MethodHook
{
	public
        final SystemKillHook hookState;

	public ProcessKillHook(SystemKillHook state)
	{
		hookState = state;
	}

	@Override
	public void beforeHookedMethod(MethodHookParam param) {
		Object record = param.args[0];
		String reason = (String)param.args[1];
		String processName = (String) XposedHelpers.getObjectField(record, "processName");
		int uid = (Integer) XposedHelpers.getObjectField(record, "uid");
		// args[2] must hold a boxed Integer; the cast unboxes it.
		int minOomAdj = (int)param.args[2];

		if(hookState.disableKill && hookState.hooked.get()) {
			if(hookState.greezeService != null) {
				if((Boolean)XposedHelpers.callMethod(hookState.greezeService, "isUidFrozen", uid)) {
					Log.d("SystemKill", "avoid auto kill frozen process " + processName + " reason=" + reason);
					// A null result skips the original kill.
					param.setResult(null);
					return;
				}
				else {
					Log.d("SystemKill", "allow auto kill thawed process " + processName + " reason=" + reason);
				}
			}
		}
		else {
			// The level is logged only with blocking off or the flag clear; with both set and no
			// greezeService nothing is logged.
			Log.d("SystemKill", "killing " + processName + " level=" + minOomAdj + " reason=" + reason);
		}
	}
}
