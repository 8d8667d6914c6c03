/*
 * When the reset dialog is confirmed, resets all freezer settings and per-app modes. The settings
 * go back to the default map and are saved, an empty policy is saved, and every cached app's mode
 * becomes 0.
 */
package freezer.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LiveData;

import app.icons.AppEntry;
import app.icons.InstalledAppsLoader;
import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ResetConfirmListener implements DialogInterface.OnClickListener {
    public final FreezeSettingsViewModel viewModel;

    public ResetConfirmListener(FreezeSettingsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        FreezeSettingsViewModel items = this.viewModel;

        Map<String, Boolean> defaults = items.defaults;
        // setValue must run on the main thread, which is where dialog clicks arrive.
        items.settings.setValue(defaults);

        LiveData<Map<String, Boolean>> liveData = items.settings;
        // save settings.
        ConfigUtils.saveConfig(liveData != null ? liveData.getValue() : new HashMap());
        // save policy.
        ConfigUtils.savePolicy(new HashMap());
        // Reset the mode of every cached app
        Iterator<AppEntry> iterator = InstalledAppsLoader.allApps.iterator();
        // Mode 0 is index 0 of AppListAdapter.freezeModes; both cached lists, allApps and
        // systemApps, are reset.
        while (iterator.hasNext())
            ((AppEntry) iterator.next()).mode = 0;
        iterator = InstalledAppsLoader.systemApps.iterator();
        while (iterator.hasNext())
            ((AppEntry) iterator.next()).mode = 0;
    }

}
