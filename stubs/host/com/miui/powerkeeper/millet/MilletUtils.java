package com.miui.powerkeeper.millet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for PowerKeeper's MilletUtils (host class). */
public class MilletUtils {
    /** Packages that show a download notification now; the host posts and removes them. */
    public static final Set<String> downloadNotifications = ConcurrentHashMap.newKeySet();

    public static boolean hasDownloadNotification(String packageName, int uid) {
        return downloadNotifications.contains(packageName);
    }
}
