package com.android.server.wm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for system_server's ActivityTaskManagerService (host class): the recent tasks. */
public class ActivityTaskManagerService {
    public final List<Task> mTasks = new CopyOnWriteArrayList<>();
}
