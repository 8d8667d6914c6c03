package com.miui.powerkeeper;

/** Stand-in for PowerKeeper's PowerKeeperManager (host class): only its type is used. */
public class PowerKeeperManager {
}
