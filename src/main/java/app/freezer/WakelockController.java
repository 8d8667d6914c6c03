/*
 * Blocks an app's wakelocks before each freeze attempt and resumes them on thaw or after a failed
 * freeze, tracking this in AppInfo.sleeping. blockedUids holds uids whose freeze failed.
 * onPreFreeze skips those uids, and a later successful freeze of one is redone as a thaw followed
 * by a freeze with decon true. blockedUids must be assigned before any callback, because every
 * callback except onPreFreeze's later steps locks it.
 */
package app.freezer;

import de.robv.android.xposed.XposedHelpers;

import java.util.Set;

public class WakelockController implements FreezeListener {
    public Set<Integer> blockedUids;

    @Override
    public void onFreezeChange(int uid, boolean stat, Freezer fb) {
        synchronized (blockedUids) {
            if (!stat) {
                blockedUids.add(uid);
                Object acs = getAppControlState(uid);
                XposedHelpers.callMethod(acs, "resumeAllWakelocks");
                AppInfo ai = AppInfo.getInstance(uid, PowerKeeperHooks.appContext);
                ai.setSleeping(false);
            } else {
                if (blockedUids.contains(uid)) {
                    // thaw and freeze again with an unlimited timeout
                    FreezeBinderProxy fb_proxy = (FreezeBinderProxy)fb;
                    // The thaw re-enters onThaw, which removes the uid from blockedUids, so the
                    // nested freeze blocks wakelocks again and its own success event does not
                    // retry a second time.
                    fb_proxy.thaw(uid);
                    fb_proxy.freeze(uid, true);
                }
            }
        }
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {

    }

    @Override
    public void onPreFreeze(int uid) {
        synchronized (blockedUids) {
            if (blockedUids.contains(uid)) {
                return;
            }
        }
        AppInfo ai = AppInfo.getInstance(uid, PowerKeeperHooks.appContext);
        // sleeping keeps blocking idempotent, and it is set before the block call.
        if (ai.sleeping) {
            return;
        }
        Object acs = getAppControlState(uid);
        ai.setSleeping(true);
        XposedHelpers.callMethod(acs, "blockAllWakelocks");
    }

    public Object getAppControlState(int uid) {
        return XposedHelpers.callMethod(PowerKeeperHooks.frozenAppController, "getAppControlStateLocked", uid);
    }

    @Override
    public void onThaw(int uid) {
        synchronized (blockedUids) {
            blockedUids.remove(uid);
        }
        AppInfo ai = AppInfo.getInstance(uid, PowerKeeperHooks.appContext);
        if (!ai.sleeping) {
            return;
        }
        Object acs = getAppControlState(uid);
        XposedHelpers.callMethod(acs, "resumeAllWakelocks");
        ai.setSleeping(false);
    }
}
