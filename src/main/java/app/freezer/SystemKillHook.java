/*
 * Installs Xposed hooks into the Android system server so that frozen uids are shielded from
 * recent-task trimming and from registered-receiver broadcasts, and are thawed on an incoming call
 * or a package install. The constructor first probes which class declares killOnce, registers the
 * matching set of hook objects (each given this instance), then adds hooks common to both layouts.
 * The hooks share state through public fields: the greeze service captured from its constructor,
 * the Context captured from startService, and three switches rewritten by a configuration
 * broadcast. Until those hooks have fired, greezeService and context stay null and the callbacks
 * that need them skip their own logic.
 */
package app.freezer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.github.f19f.milletts.utils.ConfigUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SystemKillHook {


    /**
     * Loaded only in the two supported layouts; when it stays null, the isTrimmable replacement
     * cannot resolve a package name and always defers to the original method.
     */
    public Class windowProcessUtilsClass = null;
    /**
     * All hooks are installed here, in order. The findAndHookMethod calls outside a try block
     * throw an unchecked error when their class or method is absent, which aborts the constructor
     * and leaves every later hook uninstalled.
     */
    public SystemKillHook(XC_LoadPackage.LoadPackageParam param) {
        ClassLoader loader = param.classLoader;
        // 0: killOnce lives in ProcessManagerService, 1: killOnce lives in ProcessCleanerBase, -1: neither found
        int hikilltype = -1;
        // Only the existence of the method matters; the Method object is dropped, and either a
        // missing class or a missing signature leaves the layout at -1.
        try {
            Class processManagerServiceClass = loader.loadClass("com.android.server.am.ProcessManagerService");
            Method killOnce = processManagerServiceClass.getDeclaredMethod("killOnce", loader.loadClass("com.android.server.am.ProcessRecord"), String.class, int.class, boolean.class);
            hikilltype = 0;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // The second probe runs only when the first one failed, so if both classes declare
        // killOnce, layout 0 wins.
        if (hikilltype == -1) {
            try {
                Class processCleanerBaseClass = loader.loadClass("com.android.server.am.ProcessCleanerBase");
                Method killOnce = processCleanerBaseClass.getDeclaredMethod("killOnce", loader.loadClass("com.android.server.am.ProcessRecord"), String.class, int.class, Handler.class, Context.class);
                hikilltype = 1;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        switch (hikilltype) {
            case 0 -> {
                XposedBridge.log("hook for MIUI13 stable");
                try {
                    // Kept so that the isTrimmable replacement can call the static
                    // getTaskPackageNameLocked on it.
                    windowProcessUtilsClass = param.classLoader.loadClass("com.android.server.wm.WindowProcessUtils");
                } catch (ClassNotFoundException e) {
                    XposedBridge.log("error in hook kill windowProceeUtils");
                    e.printStackTrace();
                }
                try {
                    XposedHelpers.findAndHookMethod("com.android.server.am.ProcessManagerService", param.classLoader, "kill", param.classLoader.loadClass("miui.process.ProcessConfig"), new PolicyWhiteListHook(this));
                } catch (ClassNotFoundException e) {
                    XposedBridge.log("error in hook kill top");
                    e.printStackTrace();
                }
                try {
                    XposedHelpers.findAndHookMethod("com.android.server.wm.WindowProcessUtils", param.classLoader, "removeTaskLocked", param.classLoader.loadClass("com.android.server.wm.Task"), param.classLoader.loadClass("com.android.server.wm.ActivityTaskManagerService"), new RemoveTaskReplacement(this));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    XposedHelpers.findAndHookMethod("com.android.server.am.ProcessManagerService", param.classLoader, "killOnce", param.classLoader.loadClass("com.android.server.am.ProcessRecord"), String.class, int.class, boolean.class, new ProcessKillHook(this));
                } catch (ClassNotFoundException e) {
                    XposedBridge.log("error in hook kill");
                    e.printStackTrace();
                }
                // The parameter type is given as a class name string, which XposedHelpers resolves
                // through the same class loader.
                XposedHelpers.findAndHookMethod("com.android.server.am.ProcessManagerService", param.classLoader, "autoKillApp", "miui.process.ProcessConfig", new AppKillHook(this));

            }
            // This layout uses the Copy variants and replaces killOnce with the five-argument
            // signature found by the second probe.
            case 1 -> {
                XposedBridge.log("hook for MIUI13 Compact1");
                try {
                    windowProcessUtilsClass = param.classLoader.loadClass("com.android.server.wm.WindowProcessUtils");
                } catch (ClassNotFoundException e) {
                    XposedBridge.log("error in hook kill windowProceeUtils");
                    e.printStackTrace();
                }
                try {
                    XposedHelpers.findAndHookMethod("com.android.server.am.ProcessManagerService", param.classLoader, "kill", param.classLoader.loadClass("miui.process.ProcessConfig"), new PolicyWhiteListHookCopy(this));
                } catch (ClassNotFoundException e) {
                    XposedBridge.log("error in hook kill top");
                    e.printStackTrace();
                }
                try {
                    XposedHelpers.findAndHookMethod("com.android.server.wm.WindowProcessUtils", param.classLoader, "removeTaskLocked", param.classLoader.loadClass("com.android.server.wm.Task"), param.classLoader.loadClass("com.android.server.wm.ActivityTaskManagerService"), new RemoveTaskReplacementCopy(this));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                try{
                    XposedHelpers.findAndHookMethod("com.android.server.am.ProcessCleanerBase",param.classLoader,"killOnce",
                            param.classLoader.loadClass("com.android.server.am.ProcessRecord"), String.class, int.class, Handler.class, Context.class,
                            new ProcessKillReplacement(this));
                }catch (ClassNotFoundException e) {
                    XposedBridge.log("error in compact1 hook in ProcessClearBase");
                    e.printStackTrace();
                }
            }
            // Only logs; no layout-specific hook is installed, but the common hooks below still
            // run.
            default -> XposedBridge.log("unsupported framework for avoid kill unity");
        }


        try {
            // Replaces isTrimmable outright, so every path must return a Boolean-compatible value,
            // either false or the original method's result.
            XposedHelpers.findAndHookMethod("com.android.server.wm.RecentTasks", param.classLoader, "isTrimmable", param.classLoader.loadClass("com.android.server.wm.Task"), new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

                    // args[0] is the Task whose package is resolved; a null class or a null
                    // package sends the call straight to the original.
                    String packageToKill = windowProcessUtilsClass == null ? null : (String) XposedHelpers.callStaticMethod(windowProcessUtilsClass, "getTaskPackageNameLocked", param.args[0]);
                    if (packageToKill == null || context == null) {
                        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    }
                    int Uid;
                    try {
                        // The package's uid is what the greeze service indexes frozen state by; an
                        // uninstalled package falls back to the original behavior.
                        Uid = context.getPackageManager().getApplicationInfo(packageToKill, PackageManager.GET_META_DATA).uid;
                    } catch (PackageManager.NameNotFoundException e) {
                        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    }

                    // Frozen state is queried only when disableKill is set and the service exists;
                    // returning false keeps a frozen task's entry, while unfrozen tasks get the
                    // original answer.
                    if (disableKill && greezeService != null) {
                        if ((boolean) XposedHelpers.callMethod(greezeService, "isUidFrozen", Uid)) {
                            Log.d("SystemKill", "avoid trim frozen" + packageToKill);
                            return false;

                        } else {
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        }
                    } else {
                        Log.d("SystemKill", "trimInactiveRecentTasks trim " + packageToKill);
                        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    }

                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.d("SystemKill", "not found");
        }
        Log.d("SystemKill", "trim hook done");
        // Hooks loadClass on every class loader, because the telecom code lives in its own APK
        // whose loader only appears later; each load checks the loader's description for that APK
        // name.
        XposedHelpers.findAndHookMethod(ClassLoader.class, "loadClass", String.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param1) throws Throwable {
                if (!telecomHooked.get() && param1.thisObject.toString().contains("Telecom.apk")) {
                    // Set before CallsManager is loaded, so the hook is attempted once only, even
                    // if that load throws.
                    telecomHooked.set(true);
                    ClassLoader classLoader = (ClassLoader) param1.thisObject;

                    Log.d("TombstoneEventHandler", "[framework] CallsManager loaded");
                    Class callsManagerClass = classLoader.loadClass("com.android.server.telecom.CallsManager");
                    // hookAllMethods covers every overload of addCall, so no parameter types need
                    // to be known.
                    XposedBridge.hookAllMethods(callsManagerClass, "addCall", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                            try {

                                // The field defaults to false until the first configuration
                                // broadcast, so no thawing happens before then; the broadcast
                                // itself defaults the extra to true.
                                if (!thawWhenCallIn) {
                                    return;
                                }
                                Log.d("TombstoneEventHandler", "[Framework] add new call.Thaw all now");

                                if (greezeService != null) {
                                    XposedHelpers.callMethod(greezeService, "thawAll", "add new call");
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            }
        });
        // Runs before commit so frozen processes are thawed before the install proceeds; it is
        // gated by the same switch as incoming calls.
        XposedHelpers.findAndHookMethod("com.android.server.pm.PackageInstallerSession", param.classLoader, "commit", IntentSender.class, boolean.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                super.beforeHookedMethod(param);

                if (!thawWhenCallIn) {
                    return;
                }
                Log.d("TombstoneEventHandler", "[Framework] thaw All frozen processes to install new packages");

                if (greezeService != null) {
                    XposedHelpers.callMethod(greezeService, "thawAll", "install new apks");
                }
            }
        });


        try {
            // Replaces delivery so that a frozen receiver is skipped entirely; returning null
            // stands in for the void result.
            XposedHelpers.findAndHookMethod("com.android.server.am.BroadcastQueue", param.classLoader, "deliverToRegisteredReceiverLocked", param.classLoader.loadClass("com.android.server.am.BroadcastRecord"), param.classLoader.loadClass("com.android.server.am.BroadcastFilter"), boolean.class, int.class, new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

                    if (!disableFrozenBroadcast) {
                        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    }
                    // args[1] is the BroadcastFilter; its owningUid identifies the app whose
                    // receiver would run.
                    int owninguid = (int) XposedHelpers.getObjectField(param.args[1], "owningUid");

                    if (greezeService != null) {
                        if ((boolean) XposedHelpers.callMethod(greezeService, "isUidFrozen", owninguid)) {
                            return null;
                        } else {
                            return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                        }
                    } else {
                        return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
                    }


                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        //挂载在Context初始过的GrzeeService上并记录和接收Broadcast来控制开关
        XposedHelpers.findAndHookMethod("com.miui.server.greeze.GreezeManagerService", param.classLoader, "startService", Context.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                super.beforeHookedMethod(param);


            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);


                // Captured here because the isTrimmable replacement needs a PackageManager and
                // returns early while this is null.
                context = (Context) param.args[0];
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("BRD_SET_FRAMEWORK_CONFIG");
                // The permission argument restricts senders to holders of ConfigUtils.PERMISSION;
                // with a null handler, onReceive runs on the main thread.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        switch (intent.getAction()) {
                            case "BRD_SET_FRAMEWORK_CONFIG":
                                // Every broadcast rewrites all three switches, and a missing extra
                                // resets to its default: an intent carrying only disable_kill=true
                                // also sets thawWhenCallIn to true and disableFrozenBroadcast to
                                // false.
                                disableKill = intent.getBooleanExtra("disable_kill", false);
                                thawWhenCallIn = intent.getBooleanExtra("thaw_when_call_ins", true);
                                disableFrozenBroadcast = intent.getBooleanExtra("disable_frozen_brd", false);

                                // Builds a readable list only for the log line; the order follows
                                // HashSet iteration, and a code with no case, such as 19, is
                                // listed as Unknown.
                                ArrayList<String> status = new ArrayList<>();
                                for (int reason : killReasonCodes) {
                                    switch (reason) {
                                        case 13:
                                            status.add("AutoIdleKill");
                                            break;
                                        case 11:
                                            status.add("AutoPowerKill");
                                            break;
                                        case 14:
                                            status.add("AutoSleepClean");
                                            break;
                                        case 16:
                                            status.add("AutoSystemAbnormalClean");
                                            break;
                                        case 12:
                                            status.add("AutoThermalKill");
                                            break;
                                        case 18:
                                            status.add("DisplaySizeChanged");
                                            break;
                                        case 2:
                                            status.add("ForceClean");
                                            break;
                                        case 4:
                                            status.add("GameClean");
                                            break;
                                        case 6:
                                            status.add("GarbageClean");
                                            break;
                                        case 15:
                                            status.add("AutoLockOffClean");
                                            break;
                                        case 17:
                                            status.add("AutoLockOffCleanByPriority");
                                            break;
                                        case 3:
                                            status.add("LockScreenClean");
                                            break;
                                        case 1:
                                            status.add("OneKeyClean");
                                            break;
                                        case 5:
                                            status.add("OptimizationClean");
                                            break;
                                        case 7:
                                            status.add("SwipeUpClean");
                                            break;
                                        case 10:
                                            status.add("UserDefined");
                                            break;
                                        default:
                                            status.add("Unknown");
                                    }


                                }
                                Log.d("SystemKill", "avoid kill reasons: " + status.toString());


                                break;
                            default:

                        }
                    }
                }, intentFilter, ConfigUtils.PERMISSION, null);
            }
        });
        // Only logs each call; the arguments and the result pass through untouched.
        XposedHelpers.findAndHookMethod("com.miui.server.greeze.GreezeManagerService", param.classLoader, "monitorNet", int.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                super.beforeHookedMethod(param);
                Log.d("MonitorNet", "called!");
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
            }
        });

        // Negative timeouts are control codes: -2 starts net monitoring, -3 stops it,
        // -1 freezes with mWindowManager detached for the duration of the call
        XposedHelpers.findAndHookMethod("com.miui.server.greeze.GreezeManagerService", param.classLoader, "freezeUids", int[].class, long.class, int.class, String.class, boolean.class, new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                super.beforeHookedMethod(param);
                // args[1] is the long timeout; the negative values are intercepted as the control
                // codes described above.
                long Op = (long) param.args[1];
                // The lookup is attempted until it succeeds once; if reading the field throws,
                // windowManagerLookupEnabled turns off further attempts for the life of the
                // process.
                if (windowManager == null && windowManagerLookupEnabled.get()) {
                    try {
                        windowManager = XposedHelpers.getObjectField(param.thisObject, "mWindowManager");
                    } catch (Exception e) {
                        windowManagerLookupEnabled.set(false);
                    }
                }
                // Only the first uid is used; nulling args[0] afterwards means the original
                // freezeUids receives a null array instead of the uids.
                if (Op == -2) {
                    int[] uids = (int[]) param.args[0];
                    if (uids.length > 0) {
                        XposedHelpers.callMethod(param.thisObject, "monitorNet", uids[0]);
                        Log.d("MonitorNet", "add " + uids[0]);
                    }
                    param.args[0] = null;
                }
                // Mirrors the -2 case, calling clearMonitorNet for the first uid and again handing
                // the original a null array.
                if (Op == -3) {
                    int[] uids = (int[]) param.args[0];
                    if (uids.length > 0) {
                        XposedHelpers.callMethod(param.thisObject, "clearMonitorNet", uids[0]);
                        Log.d("MonitorNet", "remove " + uids[0]);
                    }
                    param.args[0] = null;
                }
                // The timeout is rewritten to 0L, so the original runs with a zero timeout while
                // the window manager field is detached.
                if (Op == -1) {
                    XposedHelpers.setObjectField(param.thisObject, "mWindowManager", null);
                    param.args[1] = 0L;
                    windowManagerCleared.set(true);
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                // Restores the reference cached in beforeHookedMethod; if it was never cached, the
                // field stays null after the call.
                if (windowManagerCleared.get() && windowManager != null) {
                    XposedHelpers.setObjectField(param.thisObject, "mWindowManager", windowManager);
                }
            }
        });

        // The instance is captured after construction, which is what makes greezeService non-null
        // for every other hook.
        XposedHelpers.findAndHookConstructor("com.miui.server.greeze.GreezeManagerService", param.classLoader, Context.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                super.beforeHookedMethod(param);
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                greezeService = param.thisObject;
            }
        });
        // Reflective handles to doAdjBoost / doAdjDeboost, used by the adjBoost replacement below
        try {
            Class ProcessManagerService = param.classLoader.loadClass("com.android.server.am.ProcessManagerService");
            // The signatures must match the system's declarations exactly; a mismatch leaves both
            // handles null, and adjBoost then always calls the original.
            doAdjBoostMethod = ProcessManagerService.getDeclaredMethod("doAdjBoost", String.class, int.class, long.class, int.class);
            doAdjDeboostMethod = ProcessManagerService.getDeclaredMethod("doAdjDeboost", String.class, long.class, int.class);
            doAdjBoostMethod.setAccessible(true);
            doAdjDeboostMethod.setAccessible(true);


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // args[2] is the long timeout: -1 boosts through doAdjBoost with all four arguments
        // unchanged, 0 deboosts, and any other value runs the original.
        XposedHelpers.findAndHookMethod("com.android.server.am.ProcessManagerService", param.classLoader, "adjBoost", String.class, int.class, long.class, int.class, new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                long Op = (long) param.args[2];
                if (Op == -1 && doAdjBoostMethod != null) {
                    return doAdjBoostMethod.invoke(param.thisObject, param.args[0], param.args[1], param.args[2], param.args[3]);

                }
                if (Op == 0 && doAdjDeboostMethod != null) {
                    // The boxed Integer 0 is accepted for the long parameter because Method.invoke
                    // applies widening conversion after unboxing.
                    return doAdjDeboostMethod.invoke(param.thisObject, param.args[0], 0, param.args[3]);
                }

                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            }

        });

    }

    // Kill reason codes reported as avoided
    public static final Set<Integer> killReasonCodes = new HashSet<>(Arrays.asList(14, 15, 16, 12, 19, 20, 3, 13, 17, 11, 5));

    /**
     * Null until GreezeManagerService.startService has run.
     */
    public Context context;
    public AtomicBoolean hooked = new AtomicBoolean(false);
    /**
     * Set only by the configuration broadcast; it gates the frozen check in the isTrimmable
     * replacement.
     */
    public boolean disableKill;
    /**
     * Cached from the service's mWindowManager field so that freezeUids can detach it for code -1
     * and restore it afterwards.
     */
    public Object windowManager;
    /**
     * Captured from the GreezeManagerService constructor and called reflectively for isUidFrozen
     * and thawAll.
     */
    public Object greezeService;
    /**
     * When true, registered-receiver broadcasts to frozen uids are dropped.
     */
    public boolean disableFrozenBroadcast;
    /**
     * Gates thawing on both incoming calls and package commits.
     */
    public boolean thawWhenCallIn;
    /**
     * Once set by a -1 call, it makes every later freezeUids call restore mWindowManager
     * afterwards.
     */
    public AtomicBoolean windowManagerCleared = new AtomicBoolean();
    /**
     * Guards the loadClass hook so that CallsManager is hooked once even though loadClass is
     * called constantly.
     */
    public AtomicBoolean telecomHooked = new AtomicBoolean(false);
    /**
     * Turned off after a failed field read so that the reflection is not retried on every
     * freezeUids call.
     */
    public AtomicBoolean windowManagerLookupEnabled = new AtomicBoolean(true);
    /**
     * Both handles are filled in by the constructor before adjBoost is hooked; they stay null if
     * the lookup fails.
     */
    public Method doAdjBoostMethod;
    public Method doAdjDeboostMethod;
}
