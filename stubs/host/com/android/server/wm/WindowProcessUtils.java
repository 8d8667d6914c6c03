package com.android.server.wm;

import com.android.server.am.ProcessManagerService;

import de.robv.android.xposed.XposedBridge;

/** Stand-in for MIUI's WindowProcessUtils (host class): removes a task and kills its app. */
public class WindowProcessUtils {
    public static String getTaskPackageNameLocked(Task task) {
        return task.packageName;
    }

    public static void removeTaskLocked(Task task, ActivityTaskManagerService atms) {
        XposedBridge.runHooked(null, new Object[] {task, atms}, a -> {
            ((ActivityTaskManagerService) a[1]).mTasks.remove(a[0]);
            ProcessManagerService.getService().killPackage(((Task) a[0]).packageName, "remove task");
            return null;
        });
    }
}
