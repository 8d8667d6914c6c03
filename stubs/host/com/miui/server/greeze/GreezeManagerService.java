package com.miui.server.greeze;

import android.content.Context;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for MIUI's GreezeManagerService (host class in system_server): the system freezer.
 * It keeps the set of frozen uids; an app that plays audio or uses GPS is not frozen when the
 * caller asks for that check.
 */
public class GreezeManagerService {
    private static GreezeManagerService sService;
    /** Told of frozen apps so that it stops drawing their windows; null while detached. */
    public Object mWindowManager = new Object();
    /** Each frozen uid with the timeout it was frozen with. */
    public final Map<Integer, Long> frozen = new ConcurrentHashMap<>();
    /** Uids whose windows the window manager was told are frozen. */
    public final Set<Integer> windowFrozenUids = ConcurrentHashMap.newKeySet();
    public final Set<Integer> audioGpsUids = ConcurrentHashMap.newKeySet();
    public final Set<Integer> monitoredNetUids = ConcurrentHashMap.newKeySet();

    public GreezeManagerService(Context context) {
        XposedBridge.runHooked(this, new Object[] {context}, a -> null);
    }

    /** Creates the service and publishes it, as system_server does at boot. */
    public static void startService(Context context) {
        XposedBridge.runHooked(null, new Object[] {context},
                a -> sService = new GreezeManagerService((Context) a[0]));
    }

    /** The published service, as a client gets it by name. */
    public static GreezeManagerService getService() {
        return sService;
    }

    public List<Integer> freezeUids(int[] uids, long timeout, int fromWho, String reason,
                                    boolean checkAudioGps) {
        return XposedBridge.runHooked(this, new Object[] {uids, timeout, fromWho, reason, checkAudioGps},
                a -> {
                    List<Integer> done = new ArrayList<>();
                    if (a[0] == null) {
                        return done;
                    }
                    for (int uid : (int[]) a[0]) {
                        if ((Boolean) a[4] && audioGpsUids.contains(uid)) {
                            continue;
                        }
                        frozen.put(uid, (Long) a[1]);
                        if (mWindowManager != null) {
                            windowFrozenUids.add(uid);
                        }
                        done.add(uid);
                    }
                    return done;
                });
    }

    public List<Integer> thawUids(int[] uids, int fromWho, String reason) {
        List<Integer> done = new ArrayList<>();
        for (int uid : uids) {
            windowFrozenUids.remove(uid);
            if (frozen.remove(uid) != null) {
                done.add(uid);
            }
        }
        return done;
    }

    public boolean thawAll(String reason) {
        frozen.clear();
        windowFrozenUids.clear();
        return true;
    }

    public boolean isUidFrozen(int uid) {
        return frozen.containsKey(uid);
    }

    public int[] getFrozenUids(int module) {
        return frozen.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    public void monitorNet(int uid) {
        XposedBridge.runHooked(this, new Object[] {uid}, a -> monitoredNetUids.add((Integer) a[0]));
    }

    public void clearMonitorNet(int uid) {
        monitoredNetUids.remove(uid);
    }
}
