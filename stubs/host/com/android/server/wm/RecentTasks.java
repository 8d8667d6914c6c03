package com.android.server.wm;

import de.robv.android.xposed.XposedBridge;

/** Stand-in for system_server's RecentTasks (host class): which tasks may be trimmed. */
public class RecentTasks {
    public boolean isTrimmable(Task task) {
        return XposedBridge.<Boolean>runHooked(this, new Object[] {task}, a -> !((Task) a[0]).visible);
    }
}
