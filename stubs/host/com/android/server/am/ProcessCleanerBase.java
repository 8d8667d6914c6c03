package com.android.server.am;

import android.content.Context;
import android.os.Handler;

import de.robv.android.xposed.XposedBridge;

/** Stand-in for MIUI's ProcessCleanerBase (host class): kills on firmware without PMS.killOnce. */
public class ProcessCleanerBase {
    private final ProcessManagerService mService;

    public ProcessCleanerBase(ProcessManagerService service) {
        mService = service;
    }

    public void killOnce(ProcessRecord app, String reason, int minOomAdj, Handler handler, Context context) {
        XposedBridge.runHooked(this, new Object[] {app, reason, minOomAdj, handler, context}, a -> {
            mService.removeProcess((ProcessRecord) a[0]);
            return null;
        });
    }
}
