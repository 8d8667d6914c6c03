package app.freezer;

/** A part of the hooks that a setting turns on or off by name (PowerKeeperHooks.handlersByName). */
public interface ActionHandler {
    /**
     * Called when the part's setting turns it on; onDisable is called when the setting turns it
     * off.
     */
    void onEnable();

    void onDisable();
}
