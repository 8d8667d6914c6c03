package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Xposed API's XSharedPreferences (not served): reads another package's
 * shared_prefs file, as that package wrote it, from its data directory.
 */
public final class XSharedPreferences {
    private final File file;
    private Map<String, ?> map = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        file = new File(dataDir(packageName), "shared_prefs/" + prefFileName + ".xml");
        reload();
    }

    private static File dataDir(String packageName) {
        try {
            return new File(ActivityThread.currentApplication().getPackageManager()
                    .getApplicationInfo(packageName, 0).dataDir);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return new File(Environment.getDataDirectory(), "data/" + packageName);
        }
    }

    public File getFile() {
        return file;
    }

    public synchronized void reload() {
        if (!file.canRead()) {
            map = new HashMap<>();
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            map = XmlUtils.readMapXml(in);
        } catch (Exception e) {
            XposedBridge.log("XSharedPreferences: cannot read " + file + ": " + e);
            map = new HashMap<>();
        }
    }

    /**
     * Only getAll gives the values here; the Xposed class implements SharedPreferences, so typed
     * getters such as getBoolean exist there too.
     */
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(map);
    }
}
