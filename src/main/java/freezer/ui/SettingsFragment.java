/*
 * Builds the settings screen from R.xml.settings and keeps it in step with an activity-scoped
 * FreezeSettingsViewModel. When a switch changes, the current settings map is copied, the key is
 * set, and the new map is published and saved through ConfigUtils. The observer then pushes every
 * value back into the switches. Reset and restart get their own click handlers.
 */
package freezer.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.RestartPreferenceListener;
import com.github.f19f.milletts.R;
import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

/** Page 3: one switch per setting, saved for the hooks, and the reset and restart entries. */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // Scoped to the activity, so the model survives this page fragment being recreated by the
        // pager.
        FreezeSettingsViewModel viewModel = new ViewModelProvider(requireActivity()).get(FreezeSettingsViewModel.class);
        for (String key : viewModel.defaults.keySet()) {
            // Every key in defaults must have a switch in the XML, or findPreference returns null
            // and setting the listener throws.
            SwitchPreferenceCompat item = findPreference(key);
            item.setOnPreferenceChangeListener((preference, value) -> {
                // settings.getValue() must be non-null here; a copy is changed so the map
                // observers already received stays as it was.
                Map<String, Boolean> settings = new HashMap<>(viewModel.settings.getValue());
                settings.put(key, (Boolean) value);
                viewModel.settings.setValue(settings);
                ConfigUtils.saveConfig(settings);
                return true;
            });
        }
        // Every key in the published map needs a switch, and a null value would throw on unboxing.
        viewModel.settings.observe(this, settings -> {
            for (String key : settings.keySet()) {
                ((SwitchPreferenceCompat) findPreference(key)).setChecked(settings.get(key));
            }
        });
        findPreference("reset").setOnPreferenceClickListener(new ResetPreferenceHandler(this, viewModel));
        findPreference("restart").setOnPreferenceClickListener(new RestartPreferenceListener(this));
    }
}
