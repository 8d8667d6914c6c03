package com.android.server.am;

import android.app.ActivityManager;
import android.content.Context;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Shadows;

/**
 * Stand-in for MIUI's ProcessManagerService (host class in system_server): the running
 * processes, which it reports to ActivityManager, and the adj that each boosted process runs at.
 */
public class ProcessManagerService {
    private static ProcessManagerService sService;
    public final Context mContext;
    public final List<ProcessRecord> mProcesses = new CopyOnWriteArrayList<>();
    public final Map<String, Integer> boostedAdj = new ConcurrentHashMap<>();

    public ProcessManagerService(Context context) {
        mContext = context;
        sService = this;
    }

    /** The published service, as a client gets it by name. */
    public static ProcessManagerService getService() {
        return sService;
    }

    public void addProcess(ProcessRecord app) {
        mProcesses.add(app);
        publish();
    }

    void removeProcess(ProcessRecord app) {
        mProcesses.remove(app);
        publish();
    }

    private void publish() {
        List<ActivityManager.RunningAppProcessInfo> infos = new ArrayList<>();
        for (ProcessRecord app : mProcesses) {
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo(app.processName, app.pid, null);
            info.uid = app.uid;
            infos.add(info);
        }
        Shadows.shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(infos);
    }

    /** Boosts the process to targetAdj for timeout ms. */
    public void adjBoost(String processName, int targetAdj, long timeout, int userId) {
        XposedBridge.runHooked(this, new Object[] {processName, targetAdj, timeout, userId}, a -> {
            doAdjBoost((String) a[0], (Integer) a[1], (Long) a[2], (Integer) a[3]);
            return null;
        });
    }

    private void doAdjBoost(String processName, int targetAdj, long timeout, int userId) {
        boostedAdj.put(processName, targetAdj);
    }

    private void doAdjDeboost(String processName, long timeout, int userId) {
        boostedAdj.remove(processName);
    }
}
