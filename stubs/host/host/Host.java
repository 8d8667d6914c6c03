package host;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import app.freezer.AppInfo;
import app.icons.InstalledAppsLoader;
import com.github.f19f.milletts.utils.ConfigUtils;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part (stand-in for the phone and the hook framework): one class loader holds the
 * stand-in host classes of system_server and PowerKeeper; the module's entry, named in
 * assets/xposed_init, is loaded into them as the framework does; apps are installed with running
 * processes and host events are raised. Runs under Robolectric.
 */
public final class Host {
    public static final String POWERKEEPER = "com.miui.powerkeeper";
    public final Context context = RuntimeEnvironment.getApplication();
    public final ClassLoader loader;
    public Object greeze;
    public Object processManager;
    public Object observer;
    public Object controller;
    public Object policy;
    public Object milletHandler;
    private int nextPid = 3000;
    private int foregroundUid = -1;

    public Host() {
        this(false);
    }

    /** compactFirmware: the firmware kind whose ProcessCleanerBase kills instead of PMS.killOnce. */
    public Host(boolean compactFirmware) {
        // The phone starts with fresh processes: the module's per-process state from an earlier
        // run in this JVM is cleared, and the app's context is set as the app's start sets it.
        AppInfo.appInfoCache = null;
        AppInfo.pidToUid = null;
        AppInfo.activeUids = null;
        ConfigUtils.context = context;
        ConfigUtils.statusReceived = false;
        InstalledAppsLoader.allApps.clear();
        InstalledAppsLoader.systemApps.clear();
        loader = new HostClassLoader(Host.class.getClassLoader(), "system_server", compactFirmware);
    }

    /** The phone boots: the module is loaded into system_server, its services start, PowerKeeper starts. */
    public void bootPhone() throws Throwable {
        loadModule("android");
        bootSystem();
        loadModule(POWERKEEPER);
        startPowerKeeper();
    }

    /** Telecom starts: its CallsManager, loaded by Telecom's own class loader. */
    public Object startTelecom() throws ClassNotFoundException, ReflectiveOperationException {
        ClassLoader telecom = new HostClassLoader(Host.class.getClassLoader(),
                "dalvik.system.PathClassLoader[/system/priv-app/Telecom/Telecom.apk]", false);
        return telecom.loadClass("com.android.server.telecom.CallsManager").getConstructor().newInstance();
    }

    public Class<?> cls(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new host object, by the first constructor that takes these many arguments. */
    public Object create(String className, Object... args) {
        for (Constructor<?> c : cls(className).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                try {
                    return c.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(className);
    }

    /** Loads the module's entry into the host package, as the hook framework does. */
    public void loadModule(String packageName) throws Throwable {
        String entry;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getAssets().open("xposed_init")))) {
            // Only the first line is read; Xposed loads every class listed in xposed_init, one per
            // line, skipping blank lines and '#' lines.
            entry = in.readLine().trim();
        }
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        // Every package gets this same loader, and the entry class comes from Host's own loader;
        // Xposed hands each package its own class loader.
        param.classLoader = loader;
        ((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance())
                .handleLoadPackage(param);
    }

    /** system_server's boot: the freezer and the process manager start. */
    public void bootSystem() {
        XposedHelpers.callStaticMethod(cls("com.miui.server.greeze.GreezeManagerService"), "startService", context);
        greeze = XposedHelpers.callStaticMethod(cls("com.miui.server.greeze.GreezeManagerService"), "getService");
        processManager = create("com.android.server.am.ProcessManagerService", context);
    }

    /**
     * PowerKeeper's start: it is installed with its version, and its process observer and its
     * freezer's handler are built with its own context.
     */
    public void startPowerKeeper() throws PackageManager.NameNotFoundException {
        PackageInfo info = packageInfo(POWERKEEPER, android.os.Process.SYSTEM_UID, true);
        info.versionName = "4.2.00";
        info.applicationInfo.nonLocalizedLabel = "电量和性能";
        // Its system uid holds every permission, the module's own among them.
        info.requestedPermissions = new String[] {ConfigUtils.PERMISSION};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        // Its own context, with the phone's system services (one ActivityManager for all).
        Context context = new ContextWrapper(this.context.createPackageContext(POWERKEEPER, 0)) {
            @Override
            public Object getSystemService(String name) {
                return Host.this.context.getSystemService(name);
            }
        };
        observer = create("com.miui.powerkeeper.utils.ProcessObserver", context,
                create("com.miui.powerkeeper.event.EventsAggregator"));
        controller = create("com.miui.powerkeeper.controller.FrozenAppController");
        policy = create("com.miui.powerkeeper.millet.MilletPolicy");
        milletHandler = create("com.miui.powerkeeper.millet.MilletHandler", Looper.getMainLooper(),
                controller, policy, create("com.miui.powerkeeper.PowerKeeperManager"), context);
    }

    /** Installs an app and starts its processes; a process name starting with ':' is a sub-process. */
    public int installApp(String packageName, int uid, boolean system, boolean inputMethod,
                          String... processes) {
        PackageInfo info = packageInfo(packageName, uid, system);
        if (inputMethod) {
            ServiceInfo ime = new ServiceInfo();
            ime.packageName = packageName;
            ime.name = packageName + ".Ime";
            ime.permission = "android.permission.BIND_INPUT_METHOD";
            info.services = new ServiceInfo[] {ime};
        }
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        Shadows.shadowOf(context.getPackageManager()).setNameForUid(uid, packageName);
        for (String process : processes) {
            String name = process.startsWith(":") ? packageName + process : process;
            XposedHelpers.callMethod(processManager, "addProcess",
                    create("com.android.server.am.ProcessRecord", nextPid++, uid, name));
        }
        return uid;
    }

    /** An app's package, labelled after the last part of its name. */
    private static PackageInfo packageInfo(String packageName, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        String label = packageName.substring(packageName.lastIndexOf('.') + 1);
        info.applicationInfo.nonLocalizedLabel = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return info;
    }

    /** The system reports that this app came to the foreground. */
    public void foreground(int uid) {
        XposedHelpers.callMethod(observer, "onForegroundInfoChanged",
                create("miui.process.ForegroundInfo", uid, foregroundUid));
        foregroundUid = uid;
    }

    /** A download notification of this app is shown or removed. */
    @SuppressWarnings("unchecked")
    public void downloadNotification(String packageName, boolean shown) throws ReflectiveOperationException {
        java.util.Set<String> shownNow = (java.util.Set<String>) cls("com.miui.powerkeeper.millet.MilletUtils")
                .getField("downloadNotifications").get(null);
        if (shown) {
            shownNow.add(packageName);
        } else {
            shownNow.remove(packageName);
        }
    }

    public int[] frozen() {
        return (int[]) XposedHelpers.callMethod(greeze, "getFrozenUids", 9999);
    }

    /** Runs what every looper has due now, until all are idle. */
    public void settle() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A thread that only prepared a looper (as a Toast off the main thread does) never
                // loops; only the main thread and handler threads run their loopers.
                if (looper == Looper.getMainLooper()
                        || looper.getThread() instanceof android.os.HandlerThread && looper.getThread().isAlive()) {
                    Shadows.shadowOf(looper).idle();
                }
            }
        }
    }

    /** Lets this much time pass, running what falls due on every looper. */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 1000) {
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }
}
