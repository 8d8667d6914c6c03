/*
 * Runs the hook side through a scripted sequence of events on the host phone. After each step it
 * prints which uids are frozen and which uids the process manager still lists. The steps cover
 * foreground switches, periodic rounds moved on by host.advance, and policy and config saves
 * through ConfigUtils. They also cover network and connectivity events, a thaw by another caller,
 * and hooked system_server and Telecom methods reached reflectively through XposedHelpers. Each
 * step starts from the state the previous ones left, so reordering changes the printed results.
 */
package example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.github.f19f.milletts.utils.ConfigUtils;

import de.robv.android.xposed.XposedHelpers;

import host.Host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the hook half: the module's entry is loaded into the stand-in system_server and
 * PowerKeeper, apps run, host events are raised, and the frozen set (and, in system_server, the
 * running apps) is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
public class HookHalfStart {
    final Host host = new Host();

    /**
     * Settles first, so the printed state includes the step's effects. The running column is read
     * reflectively from the process manager's mProcesses list and each entry's uid field, and kept
     * in a TreeSet so the uids print sorted.
     */
    void show(String event) {
        host.settle();
        Set<Integer> running = new TreeSet<>();
        for (Object app : (List<?>) XposedHelpers.getObjectField(host.processManager, "mProcesses")) {
            running.add((Integer) XposedHelpers.getObjectField(app, "uid"));
        }
        // Padding to 58 and 22 characters lines up the columns; a longer event text pushes the
        // rest of the row to the right.
        System.out.println(String.format("%-58s frozen: %-22s running: %s", event,
                Arrays.toString(host.frozen()), running));
    }

    @Test
    public void run() throws Throwable {
        host.bootPhone();
        host.installApp("com.example.chat", 10100, false, false, "com.example.chat", ":push");
        host.installApp("com.example.music", 10101, false, false, "com.example.music");
        host.installApp("com.example.settings", 10102, true, false, "com.example.settings");
        // Keyboard carries the input-method flag and settings the system flag; the round at 10 s
        // shows how each is treated.
        host.installApp("com.example.keyboard", 10103, false, true, "com.example.keyboard");
        show("phone booted, module loaded into system_server and PowerKeeper");

        host.foreground(10100);
        show("foreground: chat");
        host.foreground(10101);
        show("foreground: music (chat left, policy 0)");
        host.foreground(10102);
        show("foreground: settings (music left)");
        // Moving the clock 10 s lets one periodic round run.
        host.advance(10_000);
        show("periodic round (keyboard: input method, settings: system)");

        Map<String, Integer> policy = new HashMap<>();
        policy.put("com.example.music", 4);
        // The saved map makes the hooks reload their policy; music gets policy 4, and chat, left
        // out, stays at 0.
        ConfigUtils.savePolicy(policy);
        show("app saves policy music=4, reload");
        // reportNet is called on a new GreezeCallback with a uid and 0L, the same entry the
        // PowerKeeper tests use for network reports.
        XposedHelpers.callMethod(host.create("com.miui.powerkeeper.millet.GreezeCallback"), "reportNet", 10101, 0L);
        show("network report: music (policy 4 thaws)");
        XposedHelpers.callMethod(host.create("com.miui.powerkeeper.millet.GreezeCallback"), "reportNet", 10100, 0L);
        show("network report: chat (policy 0 stays)");
        host.advance(10_000);
        show("periodic round");
        // CONNECTIVITY_ACTION sent on the host context reaches the hooks' receiver in this
        // process. The 12 s advance that follows passes the 5 s hold.
        host.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        show("connectivity change (legacy-mode freezes thaw)");
        host.advance(12_000);
        show("periodic rounds after the 5 s hold");
        // thawUids on the FreezeBinder singleton, with a reason the hooks do not use themselves,
        // counts as another party's thaw; the 1 s advance then lets chat be judged again.
        Object binder = XposedHelpers.callStaticMethod(host.cls("com.miui.powerkeeper.millet.FreezeBinder"), "getInstance");
        XposedHelpers.callMethod(binder, "thawUids", new int[] {10100}, "other party");
        show("another party thaws chat");
        host.advance(1_000);
        show("1 s later, chat judged again");

        // kill is invoked on the hooked process manager; the running column afterwards shows which
        // processes it removed and which frozen ones stayed.
        XposedHelpers.callMethod(host.processManager, "kill", host.create("miui.process.ProcessConfig", 3));
        show("system_server: LockScreenClean kill (frozen spared)");
        host.installApp("com.example.settings", 10102, true, false, "com.example.settings");
        // removeTaskLocked is called statically with a task built for chat's package; the label
        // expects chat, which is frozen, to remain running.
        XposedHelpers.callStaticMethod(host.cls("com.android.server.wm.WindowProcessUtils"), "removeTaskLocked",
                host.create("com.android.server.wm.Task", "com.example.chat"),
                host.create("com.android.server.wm.ActivityTaskManagerService"));
        show("system_server: remove chat's task (frozen, kept)");
        // One queue and one record serve both deliveries. disable_frozen_brd is saved and settled
        // before delivery, so the hooks already hold it.
        Object queue = host.create("com.android.server.am.BroadcastQueue", host.context);
        Object record = host.create("com.android.server.am.BroadcastRecord", new Intent("example"));
        Map<String, Boolean> brd = new HashMap<>();
        brd.put("disable_frozen_brd", true);
        ConfigUtils.saveConfig(brd);
        host.settle();
        // Each receiver prints when it gets the broadcast, so the output shows which of chat and
        // settings received it.
        for (int uid : new int[] {10100, 10102}) {
            XposedHelpers.callMethod(queue, "deliverToRegisteredReceiverLocked", record,
                    host.create("com.android.server.am.BroadcastFilter", uid, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            System.out.println("  broadcast delivered to " + uid);
                        }
                    }), false, 0);
        }
        show("system_server: broadcast to chat (frozen) and settings");
        // addCall on the started Telecom object takes the incoming-call path, which the label
        // expects to thaw every app.
        XposedHelpers.callMethod(host.startTelecom(), "addCall", "10086");
        show("Telecom: incoming call thaws all");
        host.advance(10_000);
        show("periodic round");
        // boostedAdj maps process names to the adj values the boost handler set; printing it shows
        // the boosts left after the round.
        System.out.println("  adj boosts: " + XposedHelpers.getObjectField(host.processManager, "boostedAdj"));

        Map<String, Boolean> config = new HashMap<>();
        config.put("enabled", false);
        // enabled false turns the module off; the round after it shows what the hooks leave
        // frozen.
        ConfigUtils.saveConfig(config);
        host.advance(10_000);
        show("app turns the module off, periodic round");
    }
}
