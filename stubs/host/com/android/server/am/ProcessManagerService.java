package com.android.server.am;

import android.app.ActivityManager;
import android.content.Context;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import miui.process.ProcessConfig;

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

    /** Kills every process whose package is not in the config's whitelist. */
    public boolean kill(ProcessConfig config) {
        return XposedBridge.<Boolean>runHooked(this, new Object[] {config}, a -> {
            List<String> whiteList = ((ProcessConfig) a[0]).getWhiteList();
            for (ProcessRecord app : mProcesses) {
                if (whiteList == null || !whiteList.contains(packageOf(app))) {
                    killProcess(app, "policy " + ((ProcessConfig) a[0]).getPolicy());
                }
            }
            return true;
        });
    }

    public boolean autoKillApp(ProcessConfig config) {
        return XposedBridge.<Boolean>runHooked(this, new Object[] {config}, a -> {
            killPackage(((ProcessConfig) a[0]).getKillingPackage(), "auto kill");
            return true;
        });
    }

    public void killPackage(String packageName, String reason) {
        for (ProcessRecord app : mProcesses) {
            if (packageName.equals(packageOf(app))) {
                killProcess(app, reason);
            }
        }
    }

    /** Kills through this firmware's killOnce: its own, or ProcessCleanerBase's where it has none. */
    void killProcess(ProcessRecord app, String reason) {
        try {
            getClass().getDeclaredMethod("killOnce", ProcessRecord.class, String.class, int.class, boolean.class);
            killOnce(app, reason, 0, true);
        } catch (NoSuchMethodException e) {
            new ProcessCleanerBase(this).killOnce(app, reason, 0, null, mContext);
        }
    }

    public void killOnce(ProcessRecord app, String reason, int minOomAdj, boolean force) {
        XposedBridge.runHooked(this, new Object[] {app, reason, minOomAdj, force}, a -> {
            removeProcess((ProcessRecord) a[0]);
            return null;
        });
    }

    private String packageOf(ProcessRecord app) {
        return mContext.getPackageManager().getNameForUid(app.uid);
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
