/*
 * Builds the freezer settings from the stored config, keeping only keys that appear in defaults,
 * and publishes the result through the settings LiveData. For each default key the stored value
 * wins and the default fills any gap. For example, stored {"enabled": false, "x": true} gives
 * enabled false, drops x and leaves every other key at its default.
 */
package freezer.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewModel holding the freezer settings.
 */
public class FreezeSettingsViewModel extends ViewModel {

    /**
     * This is an anonymous HashMap subclass whose instance initializer fills it. Its key set
     * decides which settings exist at all, since the constructor walks only these keys.
     */
    public Map<String, Boolean> defaults = new HashMap() {
        {
            put("enabled", true);
            put("disable_thawall", true);
            put("frozen_charge", false);
            put("stop_screenoff", false);
            put("disable_kill", true);
            put("adj_boost", true);
            put("clean_alarm", false);
            put("speed_mode", true);
            put("def_freeze", true);

            put("disable_frozen_brd", false);
            put("thaw_when_call_ins", true);
        }
    };

    public MutableLiveData<Map<String, Boolean>> settings = new MutableLiveData<>();

    public FreezeSettingsViewModel() {
        //set settings to exist or defaults.
        HashMap<String, Boolean> map = new HashMap<>();
        Map<String, Boolean> settings = ConfigUtils.loadConfig();
        for (String key : defaults.keySet()) {
            if (!settings.containsKey(key)) {
                map.put(key, defaults.get(key));
            } else {
                map.put(key, settings.get(key));
            }
        }
        // setValue publishes at once; it is only allowed on the main thread, so the model must be
        // created there.
        this.settings.setValue(map);
    }

}
