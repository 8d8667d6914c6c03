package app.icons;

import android.graphics.drawable.Drawable;

/** One installed app as the lists show it; mode is its freeze policy. */
public class AppEntry {
    public final String label;
    public final String packageName;
    public final Drawable icon;
    /**
     * Not final, so a new policy can be set on the shared entry and every list holding it sees the
     * change.
     */
    public int mode;
    public final boolean system;
    public final int uid;

    public AppEntry(String label, String packageName, Drawable icon, int mode, boolean system, int uid) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.mode = mode;
        this.system = system;
        this.uid = uid;
    }
}
