package app.freezer;

/** Told around each freeze and thaw that the freezer makes. */
public interface FreezeListener extends ActionHandler {
    /**
     * Called before uid is frozen; onThaw is called when it is thawed.
     */
    void onPreFreeze(int uid);

    /** stat is whether the freeze succeeded. */
    void onFreezeChange(int uid, boolean stat, Freezer freezer);

    void onThaw(int uid);
}
