/*
 * After the hooked method returns, this stores a Context and two other objects from its arguments
 * in static fields of PowerKeeperHooks and then starts the EventGenerator. It posts message 6 to
 * the main handler. It registers a ModuleBrdReceiver for the module's own actions and for screen
 * and connectivity changes. It starts a repeating tick on the fast handler that sends message 0 to
 * the main handler.
 */
package com.github.f19f.milletts.impls;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.github.f19f.milletts.utils.ConfigUtils;

import de.robv.android.xposed.XC_MethodHook;

import app.freezer.PowerKeeperHooks;

public class ContextHook extends XC_MethodHook {
    public final EventGenerator generator;

    public ContextHook(EventGenerator eventGenerator) {
        super();
        generator = eventGenerator;
    }

    @Override
    public void afterHookedMethod(MethodHookParam param) throws Throwable {
        super.afterHookedMethod(param);

        // This is stored first because the receiver registration below goes through this same
        // static field.
        PowerKeeperHooks.appContext = (Context)param.args[4];

        Message message = new Message();
        message.what = 6;
        generator.mainHandler.sendMessage(message);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConfigUtils.RELOAD);
        filter.addAction(ConfigUtils.RESTART);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ConfigUtils.UIDS);
        filter.addAction(ConfigUtils.STATUS);
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Only senders that hold PERMISSION reach the receiver. With a null scheduler, onReceive
        // runs on the main thread of the hooked process.
        PowerKeeperHooks.appContext.registerReceiver(generator.new ModuleBrdReceiver(), filter, ConfigUtils.PERMISSION, null);

        // Periodic tick: first after 1 second, then 10 seconds after each run
        generator.fastHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message tick = new Message();
                tick.what = 0;
                generator.mainHandler.sendMessage(tick);
                generator.fastHandler.postDelayed(this, 10000);
            }
        }, 1000);

        PowerKeeperHooks.milletPolicy = param.args[2];
        PowerKeeperHooks.frozenAppController = param.args[1];
    }
}
