package com.android.server.wm;

/** Stand-in for system_server's Task (host class): one recent task of an app. */
public class Task {
    public final String packageName;
    public boolean visible;

    public Task(String packageName) {
        this.packageName = packageName;
    }
}
