/*
 * One class serves two roles, and the fields' types depend on the role. As an Observer, owner is
 * an AppListAdapter and items is a list of apps. On each change it copies the mode of the app last
 * picked in the mode dialog to the first item with that package whose mode differs, then refreshes
 * that row. As a preference click listener, owner is a SettingsFragment and items is a
 * FreezeSettingsViewModel, and it opens a confirm dialog whose positive button resets the
 * configuration.
 */
package freezer.ui;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;

public final class ResetPreferenceHandler implements Observer, Preference.OnPreferenceClickListener {
    public final Object owner;
    /**
     * This field is untyped and each callback casts it, so pairing it with the wrong role fails
     * with ClassCastException.
     */
    public final Object items;

    public ResetPreferenceHandler(Object owner, Object items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onChanged(Object object) {
        AppListAdapter owner = (AppListAdapter) this.owner;
        java.util.List<app.icons.AppEntry> items = (java.util.List<app.icons.AppEntry>) this.items;
        java.util.List<app.icons.AppEntry> apps = (java.util.List<app.icons.AppEntry>) object;
        // getApps may block while the app list loads for the first time.
        java.util.List<app.icons.AppEntry> modelApps = (java.util.List<app.icons.AppEntry>) owner.viewModel.getApps().getValue();
        // Nothing to copy while selectedIndex is outside the current list, for example before any
        // mode was picked and the list is empty.
        if (owner.viewModel.selectedIndex >= modelApps.size())
            return;
        // ModeDialogListener sets selectedIndex to the list position of the app whose mode was
        // last picked.
        app.icons.AppEntry visibleApp = modelApps.get(owner.viewModel.selectedIndex);
        int i1 = 0;
        // For example, if the picked app has mode 2 and items holds the same package with mode 0,
        // that entry becomes 2; entries already at 2 are skipped.
        while (i1 < items.size()) {
            // Package names are compared by equals, so an entry loaded again still matches.
            if (!((app.icons.AppEntry) items.get(i1)).packageName.equals(visibleApp.packageName)
                    || ((app.icons.AppEntry) items.get(i1)).mode == visibleApp.mode) {
                i1++;
                continue;
            }
            ((app.icons.AppEntry) items.get(i1)).mode = visibleApp.mode;

            // Only a row that is currently visible is redrawn; a filtered-out entry keeps the new
            // mode and shows it when it is bound again.
            int i2 = owner.visibleApps.indexOf(items.get(i1));
            if (i2 >= 0)
                owner.notifyItemRangeChanged(i2, 1, null);
            // Stops after the first entry it updates.
            break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsFragment owner = (SettingsFragment) this.owner;
        FreezeSettingsViewModel items = (FreezeSettingsViewModel) this.items;
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
        builder.setTitle("确认");
        builder.setMessage("确定要重置配置");
        ResetConfirmListener log = new freezer.ui.ResetConfirmListener(items);
        // The positive button resets settings and modes through ResetConfirmListener.
        builder.setPositiveButton("确定", log);
        ResetCancelListener log1 = new ResetCancelListener(owner);
        builder.setNegativeButton("取消", log1);
        builder.show();
        // Returning true marks the click as handled.
        return true;
    }
}
