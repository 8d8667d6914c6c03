package com.android.server.telecom;

import de.robv.android.xposed.XposedBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Telecom's CallsManager (host class, loaded from Telecom.apk): the calls. */
public class CallsManager {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public void addCall(String number) {
        // This takes the number as a String; Telecom's addCall takes a Call.
        XposedBridge.runHooked(this, new Object[] {number}, a -> calls.add((String) a[0]));
    }
}
