/*
 * Holds the About page's views, each looked up once by id from an already inflated root, so
 * callers read fields instead of searching the tree again. bind is the only way to build one. A
 * field is null when the layout lacks its id, since findViewById returns null then, and nothing
 * here checks for that.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.f19f.milletts.R;

/** The views of the About page (layout/about.xml), bound by hand. */
public final class AboutBinding {
    public final View root;
    public final TextView versionText;
    public final ImageView statusIcon;
    public final TextView statusText;
    public final TextView modelText;
    public final TextView miuiVersionText;
    public final TextView powerkeeperVersionText;
    public final TextView greezerText;
    public final TextView milletKernelText;
    public final TextView cgroupText;
    public final TextView mountText;

    private AboutBinding(View root) {
        this.root = root;
        versionText = root.findViewById(R.id.version_text);
        statusIcon = root.findViewById(R.id.status_icon);
        statusText = root.findViewById(R.id.status_text);
        modelText = root.findViewById(R.id.model_text);
        miuiVersionText = root.findViewById(R.id.miui_version_text);
        powerkeeperVersionText = root.findViewById(R.id.powerkeeper_version_text);
        greezerText = root.findViewById(R.id.greezer_text);
        milletKernelText = root.findViewById(R.id.millet_kernel_text);
        cgroupText = root.findViewById(R.id.cgroup_text);
        mountText = root.findViewById(R.id.mount_text);
    }

    /**
     * No inflation happens here; root must already hold the About layout.
     */
    public static AboutBinding bind(View root) {
        return new AboutBinding(root);
    }
}
