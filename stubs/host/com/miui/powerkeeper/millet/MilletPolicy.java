package com.miui.powerkeeper.millet;

import de.robv.android.xposed.XposedBridge;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for PowerKeeper's MilletPolicy (host class): its own say on freezing an app. */
public class MilletPolicy {
    /** Uids that PowerKeeper's own rules keep from freezing. */
    public final Set<Integer> noFreezeUids = ConcurrentHashMap.newKeySet();

    public boolean isAllowFreeze(int uid) {
        return XposedBridge.<Boolean>runHooked(this, new Object[] {uid},
                a -> !noFreezeUids.contains((Integer) a[0]));
    }
}
