package com.android.server.pm;

import android.content.IntentSender;

import de.robv.android.xposed.XposedBridge;

/** Stand-in for system_server's PackageInstallerSession (host class): one app install. */
public class PackageInstallerSession {
    public boolean committed;

    public void commit(IntentSender statusReceiver, boolean forTransfer) {
        // Only sets committed: nothing is installed and statusReceiver is never told, unlike the
        // platform session.
        XposedBridge.runHooked(this, new Object[] {statusReceiver, forTransfer}, a -> committed = true);
    }
}
