/*
 * Installs, on construction for the loaded package, the hooks the freezer needs inside the
 * power-management process and publishes shared objects through static fields. A
 * FreezeEventHandler becomes freezeObserver and backs the process-observer, freeze-permission,
 * message and thaw-all hooks. An EventGenerator bound to a Handler on its own thread backs the
 * foreground, network and thaw-notify hooks. A FreezeBinderProxy becomes freezeManager with boost
 * and wakelock observers attached. Because the fields are static, a second construction replaces
 * the earlier map, observer and manager.
 */
package app.freezer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.github.f19f.milletts.impls.ContextHook;
import com.github.f19f.milletts.impls.EventGenerator;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PowerKeeperHooks
{

    public static Context appContext;

    public static Object frozenAppController;
    public static Object milletPolicy;
    public static Object processObserver;

    public static HookDispatcher freezeObserver;
    public static Freezer freezeManager;
    /**
     * Maps an action name to its handler; the constructor replaces the map and registers only
     * adj_boost.
     */
    public static Map<String, ActionHandler> handlersByName;

    public PowerKeeperHooks(XC_LoadPackage.LoadPackageParam lpparam)
    {
        handlersByName = new HashMap<>();

        // freeze lifecycle hooks
        FreezeEventHandler eventHandler = new FreezeEventHandler();
        // freezeObserver must be set before the Handler is built below, which uses it as its
        // message callback.
        freezeObserver = eventHandler;
        eventHandler.lpparam = lpparam;
        // A ClassNotFoundException or NoSuchMethodException here stops the remaining hooks of this
        // block only; the event-generator and binder setup below still run.
        try
        {
            // capture running context for observer
            XposedHelpers.findAndHookConstructor(
                "com.miui.powerkeeper.utils.ProcessObserver",
                lpparam.classLoader,
                new Object[]{
                    Context.class,
                    lpparam.classLoader.loadClass(
                        "com.miui.powerkeeper.event.EventsAggregator"),
                    new ContextCaptureHook(eventHandler)
                });

            // isUidForeground(int)
            eventHandler.freezeCheckMethod =
                lpparam.classLoader.loadClass(
                        "com.miui.powerkeeper.utils.ProcessObserver")
                    .getDeclaredMethod("isUidForeground", int.class);

            // hasDownloadNotification(String, int)
            eventHandler.downloadCheckMethod =
                lpparam.classLoader.loadClass(
                        "com.miui.powerkeeper.millet.MilletUtils")
                    .getDeclaredMethod("hasDownloadNotification",
                        String.class, int.class);

            // isAllowFreeze(int)
            XposedHelpers.findAndHookMethod(
                "com.miui.powerkeeper.millet.MilletPolicy",
                lpparam.classLoader,
                "isAllowFreeze", new Object[]{
                    int.class,
                    new FreezeBlockHook(eventHandler)
                });

            // handleMessage(Message)
            XposedHelpers.findAndHookMethod(
                "com.miui.powerkeeper.millet.MilletHandler",
                lpparam.classLoader,
                "handleMessage",
                new Object[]{
                    Message.class,
                    new ChargeStrategyHook(eventHandler)
                });

            // thawAll(String, boolean)
            XposedHelpers.findAndHookMethod(
                "com.miui.powerkeeper.millet.FreezeBinder",
                lpparam.classLoader,
                "thawAll", new Object[]{
                    String.class,
                    boolean.class,
                    new ThawAllHook(eventHandler)
                });
        }
        catch (ClassNotFoundException | NoSuchMethodException e)
        {
            // Failures are only printed, so method fields on eventHandler can stay null if a
            // lookup before them failed.
            e.printStackTrace();
        }

        // event generator thread
        HandlerThread worker = new HandlerThread("mainHandler");
        // The thread must run before getLooper, which returns null for a thread that was never
        // started.
        worker.start();
        // Messages sent to mainHandler are handled by freezeObserver's callback on the worker
        // thread, not on the sender's thread.
        Handler mainHandler =
            new Handler(worker.getLooper(), freezeObserver);

        // Every hook in the next block shares this one generator, which is given mainHandler.
        EventGenerator eventGen =
            new EventGenerator(mainHandler);

        // event generator hooks (best-effort)
        ClassLoader cl = lpparam.classLoader;
        // All class and field lookups come before any hook in this block, so a missing class or
        // field stops the block before any of its hooks is installed.
        try
        {
            Class<?> foregroundInfoCls =
                cl.loadClass("miui.process.ForegroundInfo");

            // Both uid fields go to UidChangeHook as Field objects, the last-foreground field
            // before the current one.
            Field fgUid =
                foregroundInfoCls.getDeclaredField("mForegroundUid");

            Field lastFgUid =
                foregroundInfoCls.getDeclaredField("mLastForegroundUid");

            // These three classes are loaded only to name parameter types of the MilletHandler
            // constructor hooked below.
            Class<?> frozenControllerCls =
                lpparam.classLoader.loadClass(
                    "com.miui.powerkeeper.controller.FrozenAppController");

            Class<?> milletPolicyCls =
                lpparam.classLoader.loadClass(
                    "com.miui.powerkeeper.millet.MilletPolicy");

            Class<?> pkManagerCls =
                lpparam.classLoader.loadClass(
                    "com.miui.powerkeeper.PowerKeeperManager");

            // log load
            XposedBridge.log("EventGenerator onLoad");

            // Matches the constructor taking a Looper, FrozenAppController, MilletPolicy,
            // PowerKeeperManager and Context; ContextHook gets eventGen.
            XposedHelpers.findAndHookConstructor(
                "com.miui.powerkeeper.millet.MilletHandler",
                lpparam.classLoader,
                new Object[]{
                    Looper.class,
                    frozenControllerCls,
                    milletPolicyCls,
                    pkManagerCls,
                    Context.class,
                    new ContextHook(eventGen)
                });

            XposedHelpers.findAndHookMethod(
                "com.miui.powerkeeper.utils.ProcessObserver",
                cl,
                "notifyForegroundListener",
                new Object[]{
                    foregroundInfoCls,
                    new UidChangeHook(eventGen, lastFgUid, fgUid)
                });

            XposedHelpers.findAndHookMethod(
                "com.miui.powerkeeper.millet.GreezeCallback",
                cl,
                "reportNet",
                new Object[]{
                    int.class,
                    long.class,
                    new UidGuardHook(eventGen)
                });

            XposedHelpers.findAndHookMethod(
                "com.miui.powerkeeper.millet.FreezeBinder",
                lpparam.classLoader,
                "thawUids",
                new Object[]{
                    int[].class,
                    String.class,
                    new ThawNotifyHook(eventGen)
                });
        }
        catch (ClassNotFoundException | NoSuchFieldException e)
        {
            // Only the two lookup exceptions are caught, matching the lookups at the top of the
            // block.
            e.printStackTrace();
        }

        // binder proxy setup
        FreezeBinderProxy binderProxy = new FreezeBinderProxy(lpparam);
        // freezeManager is published before the observers are added; they join
        // binderProxy.observers boost first, then wakelock.
        freezeManager = binderProxy;
        BoostController boostController = new BoostController();
        boostController.lpparam = lpparam;
        // boostController serves twice: as a binder observer here and as the adj_boost action
        // handler in the map entry below.
        binderProxy.observers.add(boostController);

        WakelockController wakelockController = new WakelockController();
        // The blocked-uid set is assigned empty here before the controller is registered.
        wakelockController.blockedUids = new HashSet<>();
        binderProxy.observers.add(wakelockController);

        // register boost handler
        handlersByName.put("adj_boost", boostController);
    }
}
