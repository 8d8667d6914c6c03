package com.android.server.am;

import android.content.BroadcastReceiver;

/** Stand-in for system_server's BroadcastFilter (host class): a registered receiver of an app. */
public class BroadcastFilter {
    public final int owningUid;
    public final BroadcastReceiver receiver;

    public BroadcastFilter(int owningUid, BroadcastReceiver receiver) {
        this.owningUid = owningUid;
        this.receiver = receiver;
    }
}
