package com.miui.powerkeeper.millet;

import com.miui.server.greeze.GreezeManagerService;

import de.robv.android.xposed.XposedBridge;

import java.util.List;

/**
 * Stand-in for PowerKeeper's FreezeBinder (host class): PowerKeeper's client of the system
 * freezer, GreezeManagerService, to which it hands every call.
 */
public class FreezeBinder {
    static final int FROM_POWERKEEPER = 1;
    private static FreezeBinder sInstance;
    private final GreezeManagerService mService = GreezeManagerService.getService();

    public static synchronized FreezeBinder getInstance() {
        if (sInstance == null) {
            sInstance = new FreezeBinder();
        }
        return sInstance;
    }

    public List<Integer> freezeUids(int[] uids, long timeout, String reason, boolean checkAudioGps) {
        return mService.freezeUids(uids, timeout, FROM_POWERKEEPER, reason, checkAudioGps);
    }

    public boolean thawUid(int uid, String reason) {
        return !mService.thawUids(new int[] {uid}, FROM_POWERKEEPER, reason).isEmpty();
    }

    public void thawUids(int[] uids, String reason) {
        XposedBridge.runHooked(this, new Object[] {uids, reason},
                a -> mService.thawUids((int[]) a[0], FROM_POWERKEEPER, (String) a[1]));
    }

    public boolean thawAll(String reason, boolean clearMonitor) {
        return XposedBridge.<Boolean>runHooked(this, new Object[] {reason, clearMonitor},
                a -> mService.thawAll((String) a[0]));
    }

    public int[] getFrozenUids(int module) {
        return mService.getFrozenUids(module);
    }
}
