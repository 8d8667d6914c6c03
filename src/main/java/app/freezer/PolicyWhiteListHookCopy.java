/*
 * Before a kill-policy call it derives the shared hooked flag from whether the policy code is in
 * killReasonCodes. While that flag is set and greezeService and context exist, it adds the package
 * of every frozen uid to the policy's whitelist. Nothing is done after the call.
 */
package app.freezer;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

public
class PolicyWhiteListHookCopy extends XC_MethodHook
{
    public
        final SystemKillHook hookState;

    public PolicyWhiteListHookCopy(SystemKillHook st)
    {
        hookState = st;
    }

    @Override
    public
    void afterHookedMethod(MethodHookParam param) throws Throwable {
		// Only delegates to the superclass; the work happens before the call.
		super.afterHookedMethod(param);
	}

    @Override
    public
    void beforeHookedMethod(MethodHookParam param) throws Throwable {
		super.beforeHookedMethod(param);

		// With disableKill off, hooked keeps whatever value it last had.
		if(!hookState.disableKill)
			return;

		int policy = (Integer)XposedHelpers.callMethod(param.args[0], "getPolicy");
		if(SystemKillHook.killReasonCodes.contains(policy))
			hookState.hooked.set(true);
		else
			hookState.hooked.set(false);

		// A null whitelist becomes an empty list for the adds below; that list reaches the policy
		// only through setWhiteList, when the flag is set.
		List<String> whitelist = (List<String>)XposedHelpers.callMethod(param.args[0], "getWhiteList");
		if(whitelist == null) {
			whitelist = new ArrayList<>();
		}

		if(hookState.hooked.get() && hookState.greezeService != null && hookState.context != null) {
			// Names come from getNameForUid, which can yield null for an unknown uid; that null is
			// left out.
			int[] uids = (int[]) XposedHelpers.callMethod(hookState.greezeService, "getFrozenUids", 9999);
			for(int uid : uids) {
				String pkg = hookState.context.getPackageManager().getNameForUid(uid);	
				if(pkg != null)
					whitelist.add(pkg);
			}

			XposedHelpers.callMethod(param.args[0], "setWhiteList", whitelist);
		}

		Log.d("SystemKill", "enter stage 1");
	}
}
