package com.miui.powerkeeper.utils;

import android.content.Context;

import com.miui.powerkeeper.event.EventsAggregator;

import de.robv.android.xposed.XposedBridge;

import miui.process.ForegroundInfo;

/** Stand-in for PowerKeeper's ProcessObserver (host class): tracks the app in the foreground. */
public class ProcessObserver {
    private volatile int mForegroundUid = -1;

    public ProcessObserver(Context context, EventsAggregator aggregator) {
        XposedBridge.runHooked(this, new Object[] {context, aggregator}, a -> null);
    }

    /** The system reports a foreground change: the state is kept, then the listeners are told. */
    public void onForegroundInfoChanged(ForegroundInfo info) {
        mForegroundUid = info.mForegroundUid;
        notifyForegroundListener(info);
    }

    public boolean isUidForeground(int uid) {
        return uid == mForegroundUid;
    }

    public void notifyForegroundListener(ForegroundInfo info) {
        XposedBridge.runHooked(this, new Object[] {info}, a -> null);
    }
}
