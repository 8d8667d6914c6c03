package com.miui.powerkeeper.controller;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for PowerKeeper's FrozenAppController (host class): per-app control state. */
public class FrozenAppController {
    private final Map<Integer, AppControlState> mStates = new HashMap<>();
    /** The last frozen strategy set, as its three arguments. */
    public boolean strategyEnabled = true;
    public int strategy;
    public boolean strategyForced;

    public synchronized AppControlState getAppControlStateLocked(int uid) {
        return mStates.computeIfAbsent(uid, AppControlState::new);
    }

    public void setChangeFrozenStrategy(boolean enabled, int strategy, boolean forced) {
        strategyEnabled = enabled;
        this.strategy = strategy;
        strategyForced = forced;
    }

    public static class AppControlState {
        public final int uid;
        public volatile boolean allowFrozenNow = true;
        public volatile boolean wakelocksBlocked;

        AppControlState(int uid) {
            this.uid = uid;
        }

        public boolean isAllowFrozenNow() {
            return allowFrozenNow;
        }

        public void blockAllWakelocks() {
            wakelocksBlocked = true;
        }

        public void resumeAllWakelocks() {
            wakelocksBlocked = false;
        }
    }
}
