/*
 * Runs before a kill-policy call and sets or clears the shared hooked flag from the policy code;
 * the kill hooks read that flag later. While the flag is set and greezeService and context exist,
 * it appends the package name of each uid from getFrozenUids to the policy's whitelist and writes
 * the list back.
 */
package app.freezer;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

public
class PolicyWhiteListHook extends XC_MethodHook
{
    public
        final SystemKillHook state;

    public PolicyWhiteListHook(SystemKillHook st)
    {
        state = st;
    }

    @Override
    public
    void beforeHookedMethod(MethodHookParam param) throws Throwable {
		super.beforeHookedMethod(param);

		// With blocking off the flag is not touched and keeps its last value.
		if(!state.disableKill)
			return;

		int policy = (Integer)XposedHelpers.callMethod(param.args[0], "getPolicy");
		// Any other policy code clears the flag, so it stays set only until the next policy
		// arrives.
		if(SystemKillHook.killReasonCodes.contains(policy))
			state.hooked.set(true);
		else
			state.hooked.set(false);

		List<String> whitelist = (List<String>)XposedHelpers.callMethod(param.args[0], "getWhiteList");
		if(whitelist == null) {
			whitelist = new ArrayList<>();
		}

		if(state.hooked.get() && state.greezeService != null && state.context != null) {
			int[] uids = (int[]) XposedHelpers.callMethod(state.greezeService, "getFrozenUids", 9999);
			for(int uid : uids) {
				String pkg = state.context.getPackageManager().getNameForUid(uid);	
				if(pkg != null)
					whitelist.add(pkg);
			}

			XposedHelpers.callMethod(param.args[0], "setWhiteList", whitelist);
		}

		Log.d("SystemKill", "enter stage 1");
	}
}
