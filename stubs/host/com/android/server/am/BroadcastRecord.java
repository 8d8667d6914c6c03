package com.android.server.am;

import android.content.Intent;

/** Stand-in for system_server's BroadcastRecord (host class): one broadcast being sent. */
public class BroadcastRecord {
    public final Intent intent;

    public BroadcastRecord(Intent intent) {
        this.intent = intent;
    }
}
