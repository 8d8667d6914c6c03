package app.icons;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the installed apps once and keeps them, so every list shares the same entries; each
 * entry's mode comes from the saved policy.
 */
public final class InstalledAppsLoader {
    /** Every installed app, system apps included. */
    public static final List<AppEntry> allApps = new ArrayList<>();
    /**
     * Holds the same objects as allApps; removeAll matches by identity, since AppEntry keeps
     * Object's equals.
     */
    public static final List<AppEntry> systemApps = new ArrayList<>();

    /** The installed apps, without system apps unless asked; refresh reads the new installs. */
    public static List<AppEntry> getApps(boolean withSystem, boolean refresh) {
        // One lock on allApps covers both loading and copying, since lists may ask from several
        // threads.
        synchronized (allApps) {
            if (allApps.isEmpty() || refresh) {
                load();
            }
            // A copy, so callers may sort or filter it without touching the shared list.
            List<AppEntry> apps = new ArrayList<>(allApps);
            if (!withSystem) {
                apps.removeAll(systemApps);
            }
            return apps;
        }
    }

    private static void load() {
        PackageManager pm = ConfigUtils.context.getPackageManager();
        // Seeded with the entries loaded already, so a refresh only adds new installs and keeps
        // every entry, even for apps removed since.
        Set<String> known = new HashSet<>();
        for (AppEntry app : allApps) {
            known.add(app.packageName);
        }
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // add returns false for a package seen before, so each package gets exactly one entry.
            if (!known.add(info.packageName)) {
                continue;
            }
            // Before the policy is loaded, or for an app with no entry, mode is 0.
            Integer mode = ConfigUtils.policyMap == null ? null : ConfigUtils.policyMap.get(info.packageName);
            AppEntry app = new AppEntry(pm.getApplicationLabel(info).toString(), info.packageName,
                    pm.getApplicationIcon(info), mode == null ? 0 : mode,
                    (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0, info.uid);
            allApps.add(app);
            if (app.system) {
                systemApps.add(app);
            }
        }
    }
}
