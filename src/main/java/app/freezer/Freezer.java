package app.freezer;

/** Freezes one app; decon freezes it with the unlimited timeout. */
public interface Freezer {
    /**
     * One uid covers every process of the app, since Android runs an app's processes under its one
     * uid.
     */
    boolean freeze(int uid, boolean decon);
}
