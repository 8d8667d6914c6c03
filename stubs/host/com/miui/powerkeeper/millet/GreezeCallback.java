package com.miui.powerkeeper.millet;

import de.robv.android.xposed.XposedBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for PowerKeeper's GreezeCallback (host class): the freezer reports network use. */
public class GreezeCallback {
    /** Uids whose network reports PowerKeeper itself got. */
    public final List<Integer> reported = new CopyOnWriteArrayList<>();

    public void reportNet(int uid, long time) {
        XposedBridge.runHooked(this, new Object[] {uid, time}, a -> reported.add((Integer) a[0]));
    }
}
