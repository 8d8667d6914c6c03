/*
 * Exercises the hooks that change how the system kills, thaws and delivers to frozen apps, calling
 * hooked system classes directly by reflection on a Host phone. Every test starts from boot(),
 * which leaves FROZEN frozen and THAWED running. Each test then calls the hooked methods and
 * checks the outcome through running(), host.frozen() or fields read off the hooked objects.
 * Switches are flipped partway through with config(), so most tests check the behaviour before and
 * after a switch.
 */
package app.freezer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.github.f19f.milletts.utils.ConfigUtils;

import de.robv.android.xposed.XposedHelpers;

import host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SystemKillHookTest {
    /**
     * Uids of the two test apps; after boot FROZEN has two processes (main and :push) and THAWED
     * has one.
     */
    static final int FROZEN = 10200;
    static final int THAWED = 10201;
    /**
     * Clean-type codes passed as the first argument of ProcessConfig.
     */
    static final int LOCK_SCREEN_CLEAN = 3;
    static final int ONE_KEY_CLEAN = 1;
    Host host;

    /** Boots the phone with both halves loaded; FROZEN is frozen, THAWED (policy 2) is not. */
    void boot(boolean compactFirmware) throws Throwable {
        // compactFirmware picks the firmware variant Host boots: false for the PmsKillOnce one and
        // true for the ProcessCleaner one, as the two killsSpareFrozenApps tests name them.
        host = new Host(compactFirmware);
        host.bootPhone();
        host.installApp("com.example.frozen", FROZEN, false, false, "com.example.frozen", ":push");
        host.installApp("com.example.thawed", THAWED, false, false, "com.example.thawed");
        Map<String, Integer> policy = new HashMap<>();
        policy.put("com.example.thawed", 2);
        // Saved before advancing the clock, so the ten simulated seconds run with THAWED's policy
        // in place; the assert then fixes the starting state each caller relies on.
        ConfigUtils.savePolicy(policy);
        host.advance(10_000);
        assertArrayEquals(new int[] {FROZEN}, host.frozen());
    }

    void config(String key, boolean value) {
        // Delegates to the shared helper in PowerKeeperHooksTest so both test classes set switches
        // the same way.
        PowerKeeperHooksTest.config(host, key, value);
    }

    Set<Integer> running() {
        // A TreeSet gives a sorted result without duplicates: an app with several live processes
        // appears once, so a uid stays in the set until its last process is gone.
        Set<Integer> uids = new java.util.TreeSet<>();
        for (Object app : (List<?>) XposedHelpers.getObjectField(host.processManager, "mProcesses")) {
            uids.add((Integer) XposedHelpers.getObjectField(app, "uid"));
        }
        return uids;
    }

    /**
     * Returns the first process of uid in list order, or null when none is running; callers pass
     * the result straight to killOnce.
     */
    Object process(int uid) {
        for (Object app : (List<?>) XposedHelpers.getObjectField(host.processManager, "mProcesses")) {
            if ((Integer) XposedHelpers.getObjectField(app, "uid") == uid) {
                return app;
            }
        }
        return null;
    }

    void killsSpareFrozenApps(boolean compactFirmware) throws Throwable {
        boot(compactFirmware);
        // A lock-screen clean must spare the frozen app: the hook adds its package to the config's
        // white list, and only FROZEN's processes survive.
        Object config = host.create("miui.process.ProcessConfig", LOCK_SCREEN_CLEAN);
        XposedHelpers.callMethod(host.processManager, "kill", config);
        assertEquals(List.of("com.example.frozen"), XposedHelpers.callMethod(config, "getWhiteList"));
        assertEquals(Set.of(FROZEN), running());

        // THAWED was killed above, so it is installed again before the task-removal checks.
        host.installApp("com.example.thawed", THAWED, false, false, "com.example.thawed");
        Object utils = host.cls("com.android.server.wm.WindowProcessUtils");
        Object atms = host.create("com.android.server.wm.ActivityTaskManagerService");
        Object frozenTask = host.create("com.android.server.wm.Task", "com.example.frozen");
        Object thawedTask = host.create("com.android.server.wm.Task", "com.example.thawed");
        // Removing a task ends the thawed app's processes but not the frozen one's, and
        // RecentTasks refuses to trim the frozen task.
        XposedHelpers.callStaticMethod((Class<?>) utils, "removeTaskLocked", frozenTask, atms);
        XposedHelpers.callStaticMethod((Class<?>) utils, "removeTaskLocked", thawedTask, atms);
        assertEquals(Set.of(FROZEN), running());
        Object recents = host.create("com.android.server.wm.RecentTasks");
        assertFalse((Boolean) XposedHelpers.callMethod(recents, "isTrimmable", frozenTask));
        assertTrue((Boolean) XposedHelpers.callMethod(recents, "isTrimmable", thawedTask));

        // A one-key clean is not spared and ends both apps.
        XposedHelpers.callMethod(host.processManager, "kill", host.create("miui.process.ProcessConfig", ONE_KEY_CLEAN));
        assertEquals(Set.of(), running());

        // A package being uninstalled: its task is trimmable and removed, and its processes end.
        host.installApp("com.example.thawed", THAWED, false, false, "com.example.thawed");
        Shadows.shadowOf(host.context.getPackageManager()).removePackage("com.example.thawed");
        assertTrue((Boolean) XposedHelpers.callMethod(recents, "isTrimmable", thawedTask));
        XposedHelpers.callStaticMethod((Class<?>) utils, "removeTaskLocked", thawedTask, atms);
        assertEquals(Set.of(), running());
    }

    @Test
    public void killsSpareFrozenAppsOnPmsKillOnceFirmware() throws Throwable {
        killsSpareFrozenApps(false);
    }

    @Test
    public void killsSpareFrozenAppsOnProcessCleanerFirmware() throws Throwable {
        killsSpareFrozenApps(true);
    }

    @Test
    public void killOnceAndAutoKillLeaveFrozenAppsAliveWhileDisableKillIsOn() throws Throwable {
        boot(false);
        // Clears THAWED so it can be installed again below with a second process, :a.
        XposedHelpers.callMethod(host.processManager, "kill", host.create("miui.process.ProcessConfig", LOCK_SCREEN_CLEAN));
        host.installApp("com.example.thawed", THAWED, false, false, "com.example.thawed", ":a");
        // With disable_kill on, killOnce leaves both uids listed; for THAWED this holds as long as
        // either of its two processes survives, since running() counts uids.
        XposedHelpers.callMethod(host.processManager, "killOnce", process(FROZEN), "test", 0, true);
        XposedHelpers.callMethod(host.processManager, "killOnce", process(THAWED), "test", 0, true);
        assertEquals(Set.of(FROZEN, THAWED), running());
        // Only the module's PowerKeeper half may set the framework config; another app's is ignored.
        host.context.createPackageContext("com.example.thawed", 0).sendBroadcast(new Intent("BRD_SET_FRAMEWORK_CONFIG"));
        host.settle();
        // autoKillApp refuses the frozen app and returns false, while the thawed app is still
        // killed.
        assertFalse((Boolean) XposedHelpers.callMethod(host.processManager, "autoKillApp",
                host.create("miui.process.ProcessConfig", 0, "com.example.frozen", FROZEN)));
        XposedHelpers.callMethod(host.processManager, "autoKillApp",
                host.create("miui.process.ProcessConfig", 0, "com.example.thawed", THAWED));
        assertEquals(Set.of(FROZEN), running());

        config("disable_kill", false);
        // With the switch off, each call ends the first remaining FROZEN process, and FROZEN has
        // two (main and :push), so two calls are needed to empty the list.
        XposedHelpers.callMethod(host.processManager, "killOnce", process(FROZEN), "test", 0, true);
        XposedHelpers.callMethod(host.processManager, "killOnce", process(FROZEN), "test", 0, true);
        assertEquals(Set.of(), running());
    }

    @Test
    public void callsAndInstallsThawAllWhileThawWhenCallInsIsOn() throws Throwable {
        boot(false);
        Object calls = host.startTelecom();
        // An incoming call thaws every app at once, without any clock advance.
        XposedHelpers.callMethod(calls, "addCall", "10086");
        assertArrayEquals(new int[0], host.frozen());
        // Ten seconds later, with the call still recorded, committing an install also leaves
        // nothing frozen, and the commit itself still goes through.
        host.advance(10_000);
        Object session = host.create("com.android.server.pm.PackageInstallerSession");
        XposedHelpers.callMethod(session, "commit", null, false);
        assertArrayEquals(new int[0], host.frozen());
        assertTrue((Boolean) XposedHelpers.getObjectField(session, "committed"));

        // With the switch off, a new call and another commit leave FROZEN frozen; the call is
        // still recorded, so the list holds two.
        config("thaw_when_call_ins", false);
        host.advance(10_000);
        XposedHelpers.callMethod(calls, "addCall", "10010");
        XposedHelpers.callMethod(session, "commit", null, false);
        assertArrayEquals(new int[] {FROZEN}, host.frozen());
        assertEquals(2, ((List<?>) XposedHelpers.getObjectField(calls, "calls")).size());
    }

    @Test
    public void broadcastsToFrozenAppsAreDroppedWhileDisableFrozenBrdIsOn() throws Throwable {
        boot(false);
        List<Integer> received = new ArrayList<>();
        Object queue = host.create("com.android.server.am.BroadcastQueue", host.context);
        Object record = host.create("com.android.server.am.BroadcastRecord", new Intent("test"));
        // One filter per uid, whose receiver appends that uid to received in delivery order; uid
        // is a fresh local each pass, so each receiver keeps its own value.
        Object[] filters = new Object[2];
        int[] uids = {FROZEN, THAWED};
        for (int i = 0; i < 2; i++) {
            int uid = uids[i];
            filters[i] = host.create("com.android.server.am.BroadcastFilter", uid, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(uid);
                }
            });
        }
        for (Object filter : filters) {
            XposedHelpers.callMethod(queue, "deliverToRegisteredReceiverLocked", record, filter, false, 0);
        }
        // By default both receivers get the broadcast.
        assertEquals(List.of(FROZEN, THAWED), received);

        // Once the switch is on, delivery to the frozen app is dropped and only THAWED is
        // appended, giving FROZEN, THAWED, THAWED.
        config("disable_frozen_brd", true);
        for (Object filter : filters) {
            XposedHelpers.callMethod(queue, "deliverToRegisteredReceiverLocked", record, filter, false, 0);
        }
        assertEquals(List.of(FROZEN, THAWED, THAWED), received);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void freezerControlCodesFromThePowerKeeperHalf() throws Throwable {
        boot(false);
        // Read once; the asserts below rely on these being the freezer's live set objects, so they
        // see later changes.
        Set<Integer> monitored = (Set<Integer>) XposedHelpers.getObjectField(host.greeze, "monitoredNetUids");
        Set<Integer> windows = (Set<Integer>) XposedHelpers.getObjectField(host.greeze, "windowFrozenUids");
        assertTrue(windows.contains(FROZEN));
        Map<String, Integer> policy = new HashMap<>();
        // Policy 5 makes the freezer freeze THAWED too, but puts its uid under network monitoring
        // rather than into the window-frozen set that holds FROZEN.
        policy.put("com.example.thawed", 5);
        ConfigUtils.savePolicy(policy);
        host.advance(10_000);
        assertArrayEquals(new int[] {FROZEN, THAWED}, host.frozen());
        assertEquals(Set.of(THAWED), monitored);
        assertFalse(windows.contains(THAWED));
        assertNotNull(XposedHelpers.getObjectField(host.greeze, "mWindowManager"));

        // Calls from the PowerKeeper side through FreezeBinder: a thaw followed by freezeUids with
        // the value -3 leaves THAWED thawed and drops it from network monitoring, while FROZEN
        // stays frozen.
        Object binder = XposedHelpers.callStaticMethod(host.cls("com.miui.powerkeeper.millet.FreezeBinder"), "getInstance");
        XposedHelpers.callMethod(binder, "thawUid", THAWED, "test");
        XposedHelpers.callMethod(binder, "freezeUids", new int[] {THAWED}, -3L, "test", false);
        assertEquals(Set.of(), monitored);
        assertArrayEquals(new int[] {FROZEN}, host.frozen());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adjBoostRoutesByTimeout() throws Throwable {
        boot(false);
        // Maps process names to boosted adj values; after boot the main process has 400 and :push
        // has 600.
        Map<String, Integer> adj = (Map<String, Integer>) XposedHelpers.getObjectField(host.processManager, "boostedAdj");
        assertEquals(400, (int) adj.get("com.example.frozen"));
        assertEquals(600, (int) adj.get("com.example.frozen:push"));
        // Bringing FROZEN to the foreground removes the main process's entry.
        host.foreground(FROZEN);
        host.settle();
        assertFalse(adj.containsKey("com.example.frozen"));
        // A direct adjBoost call with 700 and 5000L puts the entry back, now at 700.
        XposedHelpers.callStaticMethod(host.cls("miui.process.ProcessManager"), "adjBoost", "com.example.frozen", 700, 5000L, 0);
        assertEquals(700, (int) adj.get("com.example.frozen"));
    }
}
