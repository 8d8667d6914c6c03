package com.android.server.am;

import android.content.Context;

import de.robv.android.xposed.XposedBridge;

/** Stand-in for system_server's BroadcastQueue (host class): delivers to registered receivers. */
public class BroadcastQueue {
    private final Context mContext;

    public BroadcastQueue(Context context) {
        mContext = context;
    }

    public void deliverToRegisteredReceiverLocked(BroadcastRecord r, BroadcastFilter filter,
                                                  boolean ordered, int index) {
        // The receiver runs at once, on the caller's thread; system_server hands the broadcast to
        // the app's process instead.
        XposedBridge.runHooked(this, new Object[] {r, filter, ordered, index}, a -> {
            ((BroadcastFilter) a[1]).receiver.onReceive(mContext, ((BroadcastRecord) a[0]).intent);
            return null;
        });
    }
}
