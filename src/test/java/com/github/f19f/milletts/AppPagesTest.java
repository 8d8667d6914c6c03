/*
 * Robolectric tests for the apps page, the frozen page and the settings page. Each test opens the
 * activity through the shared harness and drives the views as a user would: it taps rows and
 * dialog entries, toggles menu items, types search text, switches pages and clicks preferences.
 * After each step it checks what the list shows, what ConfigUtils and the shared preferences hold,
 * and what the hooks' FreezeEventHandler now sees. Together these checks follow one change from a
 * tap through storage to the hooks. A check after an action comes only after host.settle() or an
 * await loop.
 */
package com.github.f19f.milletts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.freezer.FreezeEventHandler;
import app.freezer.PowerKeeperHooks;
import app.icons.AppEntry;
import app.icons.InstalledAppsLoader;
import com.github.f19f.milletts.utils.ConfigUtils;
import freezer.ui.AppListFragment;
import freezer.ui.RefreshableAppListFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPagesTest extends AppHarness {

    /**
     * Gives the hooks' observer as a FreezeEventHandler, so the tests can read its getPolicy and
     * config and see whether a change reached the hooks side rather than only storage.
     */
    FreezeEventHandler events() {
        return (FreezeEventHandler) PowerKeeperHooks.freezeObserver;
    }

    @Test
    public void choosingAModeShowsItSavesItAndTheHooksFreezeByIt() throws Throwable {
        // Seeds a saved mode for a package before opening, so the assert below can check that the
        // list's save drops it.
        ConfigUtils.savePolicy(new java.util.HashMap<>(java.util.Map.of("com.example.gone", 3)));
        open(true);
        AppListFragment apps = page(1);
        RecyclerView list = apps.binding.recyclerView;
        // Looks up the row by package name in the order shown; if the package were missing,
        // indexOf would give -1 and the holder lookup would give null.
        int row = shown(apps).indexOf("com.example.music");
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        assertEquals("Music", ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        // An app with no saved mode shows the default label.
        assertEquals("默认", ((TextView) holder.itemView.findViewById(R.id.mode)).getText().toString());

        holder.itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry (position 2, id 2); the asserts below show that it is the
        // no-freeze label and is stored as mode 2.
        dialog.getListView().performItemClick(null, 2, 2);
        host.settle();
        assertEquals("不冻结", ((TextView) holder.itemView.findViewById(R.id.mode)).getText().toString());
        assertEquals(2, (int) ConfigUtils.policyMap.get("com.example.music"));
        // The saved policy is the list's whole snapshot: a package that is gone is dropped.
        assertFalse(host.context.getSharedPreferences("policy", 0).contains("com.example.gone"));
        // The hooks' handler reports the same 2, which shows the mode was passed on and not only
        // saved.
        assertEquals(2, events().getPolicy("com.example.music"));
        // Music comes to the front and is then left for settings; with mode 2 the hooks must leave
        // it running, so frozen() is empty.
        host.foreground(MUSIC);
        host.foreground(SETTINGS);
        host.settle();
        assertArrayEquals(new int[0], host.frozen());
    }

    @Test
    public void showSystemAppsTogglesThemOnTheAllAppsPage() throws Throwable {
        open(true);
        AppListFragment apps = page(1);
        // The system app is hidden at first, a tap shows it and checks the item, and a second tap
        // hides it again.
        assertFalse(shown(apps).contains("com.example.settings"));
        tapMenu(activity.selectionItem);
        assertTrue(shown(apps).contains("com.example.settings"));
        assertTrue(activity.selectionItem.isChecked());
        tapMenu(activity.selectionItem);
        assertFalse(shown(apps).contains("com.example.settings"));
    }

    @Test
    public void searchFiltersByLabelOrPackageIgnoringCase() throws Throwable {
        open(true);
        AppListFragment apps = page(1);
        int all = shown(apps).size();
        // The query field is the search view's first child, which is the EditText the search view
        // adds in its constructor.
        tapMenu(activity.listPagesItem);
        EditText query = (EditText) activity.binding.searchView.getChildAt(0);
        // Matching ignores case and looks at the label or the package. "MUS" matches the label
        // Music, and "example.CHAT" matches only the chat package.
        query.setText("MUS");
        assertEquals(List.of("com.example.music"), shown(apps));
        query.setText("example.CHAT");
        assertEquals(List.of("com.example.chat"), shown(apps));
        query.setText("");
        assertEquals(all, shown(apps).size());
        query.setText("chat");
        // closeSearch empties the field while the bar is still open, so the listener gets an empty
        // query and every row comes back.
        activity.binding.searchView.closeSearch();
        assertEquals(all, shown(apps).size());
    }

    @Test
    public void frozenPageFollowsTheHooksOnRefreshAndWhilePaused() throws Throwable {
        open(true);
        // Chat goes to the front and then behind settings, so the hooks should freeze it. Fragment
        // tag f2 is the pager's fragment at position 2.
        host.foreground(CHAT);
        host.foreground(SETTINGS);
        activity.binding.viewPager.setCurrentItem(2, false);
        host.settle();
        RefreshableAppListFragment frozen =
                (RefreshableAppListFragment) activity.getSupportFragmentManager().findFragmentByTag("f2");
        // onRefresh is called only once the page's adapter exists.
        await(() -> frozen.adapter != null);
        frozen.onRefresh();
        await(() -> shown(frozen).equals(List.of("com.example.chat")));

        // Music is now sent to the back and chat brought forward again, so after a refresh only
        // music should be listed.
        host.foreground(MUSIC);
        host.foreground(CHAT);
        frozen.onRefresh();
        await(() -> shown(frozen).equals(List.of("com.example.music")));

        // With another page showing, chat goes to the back; time is moved on a second per poll
        // until the frozen list holds two apps without any refresh call.
        activity.binding.viewPager.setCurrentItem(3, false);
        host.foreground(SETTINGS);
        await(() -> {
            host.advance(1_000);
            return shown(frozen).size() == 2;
        });
    }

    /**
     * Moves to page 3 and waits until its preferences exist, with reset found, before returning
     * the screen.
     */
    PreferenceFragmentCompat settings() throws InterruptedException {
        activity.binding.viewPager.setCurrentItem(3, false);
        host.settle();
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("f3");
        await(() -> settings.findPreference("reset") != null);
        return settings;
    }

    @Test
    public void switchChangeIsSavedAndReachesTheHooks() throws Throwable {
        open(true);
        SwitchPreferenceCompat speedMode = settings().findPreference("speed_mode");
        // speed_mode starts on; one click turns it off both in the saved config and in the config
        // the hooks hold.
        assertTrue(speedMode.isChecked());
        speedMode.performClick();
        host.settle();
        assertFalse(ConfigUtils.loadConfig().get("speed_mode"));
        assertFalse(events().config.get("speed_mode"));
    }

    @Test
    public void resetAsksThenRestoresDefaultsAndModes() throws Throwable {
        open(true);
        PreferenceFragmentCompat settings = settings();
        ((SwitchPreferenceCompat) settings.findPreference("enabled")).performClick();
        ConfigUtils.savePolicy(new java.util.HashMap<>(java.util.Map.of("com.example.chat", 3)));
        for (AppEntry app : InstalledAppsLoader.getApps(true, false)) {
            app.mode = 3;
        }

        settings.findPreference("reset").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling changes nothing: enabled stays off and chat keeps mode 3.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertFalse(ConfigUtils.loadConfig().get("enabled"));
        assertEquals(3, (int) ConfigUtils.policyMap.get("com.example.chat"));

        settings.findPreference("reset").performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sets enabled back to true in storage and on screen, empties the policy
        // preferences and puts each app's mode back to 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(ConfigUtils.loadConfig().get("enabled"));
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("enabled")).isChecked());
        assertTrue(host.context.getSharedPreferences("policy", 0).getAll().isEmpty());
        for (AppEntry app : InstalledAppsLoader.getApps(true, false)) {
            assertEquals(0, app.mode);
        }
    }

    @Test
    public void restartEndsPowerKeeperAndToasts() throws Throwable {
        open(true);
        // ShadowProcess records killProcess calls instead of ending the run, so wasKilled(myPid)
        // shows that restart asked for a kill.
        settings().findPreference("restart").performClick();
        host.settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("切换应用后电量和性能会重启", ShadowToast.getTextOfLatestToast());
    }
}
