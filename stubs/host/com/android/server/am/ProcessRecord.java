package com.android.server.am;

/** Stand-in for system_server's ProcessRecord (host class): one running process. */
public class ProcessRecord {
    public final int pid;
    public final int uid;
    public final String processName;

    public ProcessRecord(int pid, int uid, String processName) {
        this.pid = pid;
        this.uid = uid;
        this.processName = processName;
    }
}
