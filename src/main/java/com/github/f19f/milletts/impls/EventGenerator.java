/*
 * Turns broadcasts into numbered Messages on a main Handler supplied by the caller. A private
 * HandlerThread backs a second, fast Handler for timed work. ModuleBrdReceiver maps each
 * recognised action to a message code and copies a screen flag or a uid into the Bundle where one
 * is needed. The restart action kills the current process instead. ContextHook registers the
 * receiver and posts the periodic tick on fastHandler.
 */
package com.github.f19f.milletts.impls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.Objects;

public class EventGenerator {
    public int uidLast;

    public final Handler mainHandler;
    public final Handler fastHandler;

    public int uidNow;

    public EventGenerator(Handler handler) {
        mainHandler = handler;
        // The thread is started here and never quit, so fastHandler's looper stays alive for the
        // life of the process.
        HandlerThread fastThread = new HandlerThread("FastThread");
        fastThread.start();
        fastHandler = new Handler(fastThread.getLooper());
    }

    /**
     * Both screen actions share message code 2, told apart only by the boolean "on" in the Bundle.
     */
    public void sendScreenState(boolean state) {
        Message m = new Message();
        m.what = 2;
        Bundle bundle = new Bundle();
        bundle.putBoolean("on", state);
        m.setData(bundle);
        mainHandler.sendMessage(m);
    }

    public class ModuleBrdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull turns an intent with no action into a NullPointerException. Actions
            // not listed match no case and are ignored.
            switch (Objects.requireNonNull(intent.getAction())) {
                case ConfigUtils.RELOAD: {
                    Message m = new Message();
                    m.what = 3;
                    mainHandler.sendMessage(m);
                    break;
                }
                case ConfigUtils.RESTART:
                    // This kills the process that hosts the receiver at once, so nothing after it
                    // runs.
                    Process.killProcess(Process.myPid());
                    break;
                case Intent.ACTION_SCREEN_ON:
                    sendScreenState(true);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    sendScreenState(false);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    Message m = new Message();
                    m.what = 7;
                    mainHandler.sendMessage(m);
                    break;
                }
                case ConfigUtils.UIDS: {
                    // A missing "uid" extra becomes 0. The uid is forwarded unchanged under the
                    // same key in message 8.
                    int uid = intent.getIntExtra("uid", 0);
                    Message m = new Message();
                    m.what = 8;
                    Bundle bundle = new Bundle();
                    bundle.putInt("uid", uid);
                    m.setData(bundle);
                    mainHandler.sendMessage(m);
                    break;
                }
                case ConfigUtils.STATUS: {
                    // Same as the UIDS case, but with code 9, so the handler can tell a status
                    // request from a uid request.
                    int uid = intent.getIntExtra("uid", 0);
                    Message m = new Message();
                    m.what = 9;
                    Bundle bundle = new Bundle();
                    bundle.putInt("uid", uid);
                    m.setData(bundle);
                    mainHandler.sendMessage(m);
                    break;
                }
            }
        }
    }
}
