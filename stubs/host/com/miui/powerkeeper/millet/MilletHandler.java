package com.miui.powerkeeper.millet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.controller.FrozenAppController;

import de.robv.android.xposed.XposedBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for PowerKeeper's MilletHandler (host class): its freezer's message handler. */
public class MilletHandler extends Handler {
    /** The messages that PowerKeeper's own handling got. */
    public final List<Integer> handled = new CopyOnWriteArrayList<>();

    public MilletHandler(Looper looper, FrozenAppController controller, MilletPolicy policy,
                         PowerKeeperManager manager, Context context) {
        super(looper);
        XposedBridge.runHooked(this, new Object[] {looper, controller, policy, manager, context}, a -> null);
    }

    @Override
    public void handleMessage(Message msg) {
        XposedBridge.runHooked(this, new Object[] {msg}, a -> handled.add(((Message) a[0]).what));
    }
}
