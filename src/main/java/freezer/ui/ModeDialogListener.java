/*
 * Handles a pick in the freeze-mode dialog. It shows the chosen mode on the row and stores it on
 * the matching app in the shared view model. It records that app's position in selectedIndex, then
 * saves a package-to-mode policy built from the whole list.
 */
package freezer.ui;

import android.content.DialogInterface;

import app.icons.AppEntry;
import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Objects;

public class ModeDialogListener implements DialogInterface.OnClickListener {
    public final AppListAdapter adapter;
    public final AppListAdapter.AppViewHolder holder;

    public ModeDialogListener(AppListAdapter adapter, AppListAdapter.AppViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the picked item, and the dialog lists freezeModes in order, so it
        // is also the mode value.
        holder.mode.setText(AppListAdapter.freezeModes[which]);
        //编辑里面的数据
        AppListViewModel model = adapter.viewModel;
        // The row's subtitle holds the package name, which onBindViewHolder sets.
        String pkg = (String) holder.subtitle.getText();
        int i1 = 0;
        for (AppEntry app : model.apps.getValue()) {
            if (app.packageName.equals(pkg)) {
                app.mode = which;
                // If a package appears twice, selectedIndex ends on the last match.
                model.selectedIndex = i1;
            }
            i1++;
        }
        AppListViewModel viewModel = adapter.viewModel;
        Objects.requireNonNull(viewModel);
        HashMap<String, Integer> policy = new HashMap<>();
        // The policy covers every app in the list, not just the one that changed.
        for (AppEntry app : viewModel.apps.getValue()) {
            policy.put(app.packageName, app.mode);
        }
        ConfigUtils.savePolicy(policy);
    }
}
