/*
 * Preference click handler that sends a BRD_RESTART broadcast through the app context, shows a
 * toast on the settings fragment, and returns true to mark the click handled.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.Objects;

import freezer.ui.SettingsFragment;

public final class RestartPreferenceListener implements Preference.OnPreferenceClickListener {
    public final Object target;

    public RestartPreferenceListener(java.lang.Object target) {
        this.target = target;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // target must be a SettingsFragment; any other type throws ClassCastException.
        SettingsFragment target = (SettingsFragment) this.target;
        Objects.requireNonNull(target);
        Intent intent = new Intent("BRD_RESTART");
        ConfigUtils.context.sendBroadcast(intent);
        Toast.makeText(target.getContext(), "切换应用后电量和性能会重启", Toast.LENGTH_SHORT).show();
        return true;
    }
}
