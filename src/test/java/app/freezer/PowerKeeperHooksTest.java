/*
 * Exercises PowerKeeperHooks inside a host PowerKeeper process. boot brings up the system, loads
 * the module for PowerKeeper, installs the four apps and starts PowerKeeper, so the hooks are in
 * place before any test runs. Tests drive foreground changes, periodic rounds, broadcasts and
 * reflective calls into PowerKeeper's classes. They then read back the frozen set, the greeze
 * object's fields and the hooks' static state. Policy and config changes go through ConfigUtils as
 * the app does, and are checked only after host.settle.
 */
package app.freezer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;

import com.github.f19f.milletts.utils.ConfigUtils;

import de.robv.android.xposed.XposedHelpers;

import host.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PowerKeeperHooksTest {
    /**
     * The uids match the installs in boot: two user apps, a system app (first flag) and an input
     * method (second flag).
     */
    static final int USER = 10100;
    static final int OTHER = 10101;
    static final int SYSTEM = 10102;
    static final int IME = 10103;
    final Host host = new Host();
    FreezeEventHandler events;

    @Before
    public void boot() throws Throwable {
        host.bootSystem();
        // loadModule comes before startPowerKeeper, so the hooks exist when PowerKeeper starts.
        host.loadModule(Host.POWERKEEPER);
        host.installApp("com.example.user", USER, false, false, "com.example.user", ":push");
        host.installApp("com.example.other", OTHER, false, false, "com.example.other");
        host.installApp("com.example.system", SYSTEM, true, false, "com.example.system");
        host.installApp("com.example.ime", IME, false, true, "com.example.ime");
        host.startPowerKeeper();
        host.settle();
        // The hooks' static freezeObserver is cast to FreezeEventHandler once, for its policy and
        // frozen-uid state.
        events = (FreezeEventHandler) PowerKeeperHooks.freezeObserver;
    }

    void policy(Object... packagesAndPolicies) {
        Map<String, Integer> map = new HashMap<>();
        // Reads arguments as package and policy pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
        for (int i = 0; i < packagesAndPolicies.length; i += 2) {
            map.put((String) packagesAndPolicies[i], (Integer) packagesAndPolicies[i + 1]);
        }
        ConfigUtils.savePolicy(map);
        host.settle();
    }

    void config(String key, boolean value) {
        config(host, key, value);
    }

    /** The app changes one setting; the hooks reload it. */
    static void config(Host host, String key, boolean value) {
        // Starting from the saved config means only this key changes, and the other keys keep
        // their saved values.
        Map<String, Boolean> map = ConfigUtils.loadConfig();
        map.put(key, value);
        ConfigUtils.saveConfig(map);
        host.settle();
    }

    /** Lets the next periodic round (every 10 s) run. */
    void round() {
        host.advance(10_000);
    }

    /**
     * Reads one field of the host's greeze object reflectively, such as its frozen map keyed by
     * uid or its audioGpsUids set.
     */
    Object greeze(String field) {
        return XposedHelpers.getObjectField(host.greeze, field);
    }

    @Test
    public void foregroundSwitchThawsNewAppAndFreezesTheOneLeftBySpeedMode() {
        // speed_mode is on by default, so leaving an app freezes it at once and returning thaws
        // it. USER is frozen when OTHER comes forward, and then the roles swap.
        host.foreground(USER);
        host.settle();
        host.foreground(OTHER);
        host.settle();
        assertArrayEquals(new int[] {USER}, host.frozen());
        host.foreground(USER);
        host.settle();
        assertArrayEquals(new int[] {OTHER}, host.frozen());

        // With speed_mode off, leaving OTHER no longer freezes it, and OTHER was thawed on coming
        // forward, so nothing stays frozen.
        config("speed_mode", false);
        host.foreground(OTHER);
        host.settle();
        assertArrayEquals(new int[0], host.frozen());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void periodicRoundJudgesEachRunningAppByItsPolicy() throws Exception {
        // With SYSTEM in front, both user apps are in the background. Policy 2 keeps OTHER
        // unfrozen, so the round freezes only USER.
        host.foreground(SYSTEM);
        policy("com.example.other", 2);
        round();
        assertArrayEquals(new int[] {USER}, host.frozen());

        // A running download keeps USER thawed. OTHER at policy 5 and SYSTEM at policy 3 are
        // frozen, and SYSTEM gets a -1 entry in greeze's frozen map.
        host.foreground(IME);
        host.downloadNotification("com.example.user", true);
        policy("com.example.other", 5, "com.example.system", 3);
        round();
        assertArrayEquals(new int[] {OTHER, SYSTEM}, host.frozen());
        assertEquals(-1L, (long) ((Map<Integer, Long>) greeze("frozen")).get(SYSTEM));

        // Once the download ends USER is frozen too; its entry in the frozen map is 0, unlike
        // SYSTEM's -1.
        host.downloadNotification("com.example.user", false);
        round();
        assertArrayEquals(new int[] {USER, OTHER, SYSTEM}, host.frozen());
        assertEquals(0L, (long) ((Map<Integer, Long>) greeze("frozen")).get(USER));

        // The freezer service is gone: rounds go on, and the tracked frozen set is kept.
        XposedHelpers.setObjectField(XposedHelpers.callStaticMethod(
                host.cls("com.miui.powerkeeper.millet.FreezeBinder"), "getInstance"), "mService", null);
        // With FreezeBinder's mService cleared, the round must not throw, and events.frozenUids
        // still holds all three uids.
        round();
        assertEquals(Set.of(USER, OTHER, SYSTEM), Set.copyOf(events.frozenUids));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withDefFreezeOffPowerKeeperDecidesAndDisablingThawsAll() {
        // def_freeze off leaves the choice to PowerKeeper's own policy: OTHER, added to
        // noFreezeUids, stays thawed, while USER freezes.
        host.foreground(SYSTEM);
        config("def_freeze", false);
        ((Set<Integer>) XposedHelpers.getObjectField(host.policy, "noFreezeUids")).add(OTHER);
        round();
        assertArrayEquals(new int[] {USER}, host.frozen());
        // USER is marked not allowFrozenNow and OTHER leaves noFreezeUids, so the next round thaws
        // USER and freezes OTHER.
        XposedHelpers.setObjectField(XposedHelpers.callMethod(host.controller, "getAppControlStateLocked", USER),
                "allowFrozenNow", false);
        ((Set<Integer>) XposedHelpers.getObjectField(host.policy, "noFreezeUids")).remove(OTHER);
        round();
        assertArrayEquals(new int[] {OTHER}, host.frozen());

        // Disabling the module thaws every app in the following round.
        config("enabled", false);
        round();
        assertArrayEquals(new int[0], host.frozen());
    }

    @Test
    public void screenOffBudgetLimitsRoundsWithStopScreenoff() {
        // stop_screenoff caps rounds while the screen is off. After 100 s the two user apps are
        // frozen, and once greeze.thawAll clears them, nothing is refrozen until the screen comes
        // back on.
        host.foreground(SYSTEM);
        config("stop_screenoff", true);
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        host.advance(100_000);
        assertArrayEquals(new int[] {USER, OTHER}, host.frozen());
        XposedHelpers.callMethod(host.greeze, "thawAll", "test");
        round();
        assertArrayEquals(new int[0], host.frozen());
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        round();
        assertArrayEquals(new int[] {USER, OTHER}, host.frozen());
    }

    @Test
    public void networkReportThawsPolicy4And5AndConnectivityChangeHoldsLegacyFreezesThawed() {
        // OTHER at policy 4 is thawed by its network report, while USER, with no policy set, stays
        // frozen; both reports land in the callback's reported list.
        host.foreground(SYSTEM);
        policy("com.example.other", 4);
        round();
        assertArrayEquals(new int[] {USER, OTHER}, host.frozen());
        Object callback = host.create("com.miui.powerkeeper.millet.GreezeCallback");
        XposedHelpers.callMethod(callback, "reportNet", USER, 1L);
        XposedHelpers.callMethod(callback, "reportNet", OTHER, 1L);
        host.settle();
        assertArrayEquals(new int[] {USER}, host.frozen());
        assertEquals(2, ((List<?>) XposedHelpers.getObjectField(callback, "reported")).size());

        round();
        assertArrayEquals(new int[] {USER, OTHER}, host.frozen());
        // A connectivity change thaws OTHER and holds it thawed; only the second round after it
        // freezes OTHER again.
        host.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertArrayEquals(new int[] {USER}, host.frozen());
        round(); // its tick comes 1 s later, within the 5 s hold
        assertArrayEquals(new int[] {USER}, host.frozen());
        round();
        assertArrayEquals(new int[] {USER, OTHER}, host.frozen());
    }

    @Test
    public void thawByAnotherPartyIsJudgedAgainOneSecondLater() {
        // Both thaws through FreezeBinder act at once, but 1 s later only USER is frozen again.
        // The reason string alone separates the two calls.
        host.foreground(SYSTEM);
        round();
        host.advance(2_000); // away from the next round's tick
        Object binder = XposedHelpers.callStaticMethod(host.cls("com.miui.powerkeeper.millet.FreezeBinder"), "getInstance");
        XposedHelpers.callMethod(binder, "thawUids", new int[] {USER}, "screen unlock");
        XposedHelpers.callMethod(binder, "thawUids", new int[] {OTHER}, "MilletFreezeImpl test");
        host.settle();
        assertArrayEquals(new int[0], host.frozen());
        host.advance(1_000);
        assertArrayEquals(new int[] {USER}, host.frozen());
    }

    /**
     * Walks the application's sent broadcasts from newest to oldest, so the latest one with the
     * action is returned; it fails if none was sent.
     */
    Intent lastBroadcast(String action) {
        List<Intent> sent = Shadows.shadowOf((android.app.Application) host.context).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void constructionCapturesContextAndReloadAppliesTheAppsChoices() {
        // Construction keeps PowerKeeper's context, controller, policy and process observer in
        // static fields and initializes the event handler. It also sends a framework config with
        // disable_kill true and writes a package list to the alarm allow-list setting for the
        // current user (-2).
        assertEquals(Host.POWERKEEPER, PowerKeeperHooks.appContext.getPackageName());
        assertSame(host.controller, PowerKeeperHooks.frozenAppController);
        assertSame(host.policy, PowerKeeperHooks.milletPolicy);
        assertSame(host.observer, PowerKeeperHooks.processObserver);
        assertTrue(events.initialized);
        assertTrue(lastBroadcast("BRD_SET_FRAMEWORK_CONFIG").getBooleanExtra("disable_kill", false));
        assertEquals("com.tencent.mobileqq,com.tencent.mm",
                Settings.System.getStringForUser(host.context.getContentResolver(), "cloud_aurogon_alarm_allow_list", -2));

        // The config is saved without a settle, and the settle inside policy() applies both
        // changes. The boost handler turns off, the allow list is emptied, and a new framework
        // config broadcast carries disable_kill false.
        Map<String, Boolean> config = new HashMap<>();
        config.put("adj_boost", false);
        config.put("clean_alarm", true);
        config.put("disable_kill", false);
        ConfigUtils.saveConfig(config);
        policy("com.example.user", 3);
        assertEquals(3, events.getPolicy("com.example.user"));
        assertFalse(((BoostController) PowerKeeperHooks.handlersByName.get("adj_boost")).enabled);
        assertEquals("", Settings.System.getStringForUser(host.context.getContentResolver(), "cloud_aurogon_alarm_allow_list", -2));
        assertFalse(lastBroadcast("BRD_SET_FRAMEWORK_CONFIG").getBooleanExtra("disable_kill", true));
    }

    @Test
    public void answersTheAppsRequestsAndRestarts() throws Exception {
        // After a round freezes the two user apps, requestFrozenUids is answered with exactly
        // those uids, and frozenUidsReady is set.
        host.foreground(SYSTEM);
        round();
        ConfigUtils.initialize();
        ConfigUtils.requestFrozenUids();
        host.settle();
        assertTrue(ConfigUtils.frozenUidsReady);
        assertEquals(Set.of(USER, OTHER), Set.copyOf(ConfigUtils.getFrozenUids()));

        // The STATUS broadcast with this uid is answered with device details; the overridden model
        // property shows that productName comes from it.
        ShadowSystemProperties.override("ro.product.vendor.model", "Test Phone");
        host.context.sendBroadcast(new Intent(ConfigUtils.STATUS).putExtra("uid", Process.myUid()));
        host.settle();
        assertTrue(ConfigUtils.statusReceived);
        assertEquals("Test Phone", ConfigUtils.productName);

        // A RESTART sent from another package's context is ignored; the same broadcast from
        // PowerKeeper's own context kills this process.
        host.context.createPackageContext("com.example.other", 0).sendBroadcast(new Intent(ConfigUtils.RESTART));
        host.settle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        host.context.sendBroadcast(new Intent(ConfigUtils.RESTART));
        host.settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void hooksOnPowerKeeperMembers() {
        // Policy 2 makes PowerKeeper's isAllowFreeze false for USER, while OTHER, with no policy
        // set, stays allowed.
        policy("com.example.user", 2);
        assertFalse((Boolean) XposedHelpers.callMethod(host.policy, "isAllowFreeze", USER));
        assertTrue((Boolean) XposedHelpers.callMethod(host.policy, "isAllowFreeze", OTHER));

        // Message 0x10 reaches the millet handler by default. With frozen_charge on, the message
        // is swallowed, handled keeps a single entry, and the controller's strategy is disabled
        // and set to 1.
        List<?> handled = (List<?>) XposedHelpers.getObjectField(host.milletHandler, "handled");
        ((android.os.Handler) host.milletHandler).sendEmptyMessage(0x10);
        host.settle();
        assertEquals(List.of(0x10), handled);
        config("frozen_charge", true);
        ((android.os.Handler) host.milletHandler).sendEmptyMessage(0x10);
        host.settle();
        assertEquals(1, handled.size());
        assertFalse((Boolean) XposedHelpers.getObjectField(host.controller, "strategyEnabled"));
        assertEquals(1, XposedHelpers.getObjectField(host.controller, "strategy"));

        host.foreground(SYSTEM);
        round();
        Object binder = XposedHelpers.callStaticMethod(host.cls("com.miui.powerkeeper.millet.FreezeBinder"), "getInstance");
        // By default the binder's thawAll with reason test is blocked, leaving OTHER frozen; with
        // disable_thawall off, it thaws every app.
        XposedHelpers.callMethod(binder, "thawAll", "test", false);
        assertArrayEquals(new int[] {OTHER}, host.frozen());
        config("disable_thawall", false);
        XposedHelpers.callMethod(binder, "thawAll", "test", false);
        assertArrayEquals(new int[0], host.frozen());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listenersBoostAndBlockWakelocksAroundFreezes() {
        // boostedAdj maps process names to adj values. A freeze sets 400 for the main process and
        // 600 for :push and blocks wakelocks; coming to the foreground sets both to 900 and
        // unblocks them.
        Map<String, Integer> adj = (Map<String, Integer>) XposedHelpers.getObjectField(host.processManager, "boostedAdj");
        Object state = XposedHelpers.callMethod(host.controller, "getAppControlStateLocked", USER);
        host.foreground(SYSTEM);
        round();
        assertEquals(400, (int) adj.get("com.example.user"));
        assertEquals(600, (int) adj.get("com.example.user:push"));
        assertTrue((Boolean) XposedHelpers.getObjectField(state, "wakelocksBlocked"));

        host.foreground(USER);
        host.settle();
        assertEquals(900, (int) adj.get("com.example.user"));
        assertEquals(900, (int) adj.get("com.example.user:push"));
        assertFalse((Boolean) XposedHelpers.getObjectField(state, "wakelocksBlocked"));

        ((Set<Integer>) greeze("audioGpsUids")).add(USER);
        // A uid in audioGpsUids is not frozen on leaving the foreground, so USER keeps 900 and its
        // wakelocks stay allowed.
        host.foreground(SYSTEM);
        host.settle();
        assertArrayEquals(new int[] {OTHER}, host.frozen());
        assertEquals(900, (int) adj.get("com.example.user"));
        assertFalse((Boolean) XposedHelpers.getObjectField(state, "wakelocksBlocked"));

        ((Set<Integer>) greeze("audioGpsUids")).remove(USER);
        // Once USER leaves audioGpsUids, the round freezes it with a -1 entry and its adj drops
        // back to 400; turning adj_boost off resets it to 900.
        round();
        assertEquals(-1L, (long) ((Map<Integer, Long>) greeze("frozen")).get(USER));
        assertEquals(400, (int) adj.get("com.example.user"));

        config("adj_boost", false);
        assertEquals(900, (int) adj.get("com.example.user"));
    }
}
