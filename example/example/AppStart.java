/*
 * Drives the module's app end to end under Robolectric with native graphics, with the hook side
 * running in the same process. run boots the host phone, installs three apps and brings music and
 * then settings to the foreground before MainActivity is built, so the lists have app state to
 * show. It then walks pages 0 to 3 through show, which prints each page's visible texts via print
 * and draws the window into a PNG. Last, jobs clicks through the list, search, refresh and
 * settings actions and prints what each changed, both in ConfigUtils and in the hooks'
 * FreezeEventHandler. The Host and activity fields are shared by every step, and settle loops
 * separate the actions.
 */
package example;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.freezer.FreezeEventHandler;
import app.freezer.PowerKeeperHooks;
import app.icons.AppEntry;
import com.github.f19f.milletts.MainActivity;
import com.github.f19f.milletts.utils.ConfigUtils;
import freezer.ui.AppListFragment;
import freezer.ui.RefreshableAppListFragment;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The start of the app: MainActivity under Robolectric, with the hook entry loaded into the
 * stand-in phone in the same process; each page is opened, printed and saved as a PNG in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * One Host for the whole run; the app and the hooks see the same phone state through it.
     */
    final Host host = new Host();
    MainActivity activity;

    @Test
    public void run() throws Throwable {
        // Both properties are set before bootPhone and before the activity is built, so every
        // later read sees these values.
        ShadowSystemProperties.override("ro.product.vendor.model", "Example Phone");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V130");
        host.bootPhone();
        // The first flag marks a system app, as with settings below, and the second marks an input
        // method. The trailing names are the app's processes, so chat runs a main process and a
        // :push process.
        host.installApp("com.example.chat", 10100, false, false, "com.example.chat", ":push");
        host.installApp("com.example.music", 10101, false, false, "com.example.music");
        host.installApp("com.example.settings", 10102, true, false, "com.example.settings");
        // Settings comes forward after music, so music is the app left behind. settle lets the
        // resulting events finish before the UI starts.
        host.foreground(10101);
        host.foreground(10102);
        host.settle();
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // wired the pager before show selects pages.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int page = 0; page < 4; page++) {
            show(page);
        }
        jobs();
    }

    /**
     * Twenty host.settle calls with 50 ms sleeps, about one second in all, give work posted from
     * other threads time to land. One example is the executor that MainActivity starts; a single
     * settle could leave the lists unloaded.
     */
    void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            host.settle();
            Thread.sleep(50);
        }
    }

    /**
     * Gives the package names in visibleApps order, which jobs uses as adapter positions. It
     * throws ClassCastException if page is not an AppListFragment.
     */
    static List<String> shown(Fragment page) {
        List<String> packages = new ArrayList<>();
        for (AppEntry app : ((AppListFragment) page).adapter.visibleApps) {
            packages.add(app.packageName);
        }
        return packages;
    }

    /** The app's jobs, each with what it changed. */
    void jobs() throws Exception {
        // ViewPager2 tags each page fragment with "f" followed by its item id, and the lookups
        // below take that id to be the page index.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // smoothScroll false jumps straight to the all-apps page; the settle that follows lets the
        // fragment and its list load before the lookup.
        activity.binding.viewPager.setCurrentItem(1, false);
        settle();
        AppListFragment apps = (AppListFragment) fragments.findFragmentByTag("f1");
        // If chat is not visible, indexOf gives -1, no view holder is found and the click fails
        // with NullPointerException. The row click opens a list dialog, and item 3 is clicked in
        // it.
        apps.binding.recyclerView.findViewHolderForAdapterPosition(shown(apps).indexOf("com.example.chat"))
                .itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        settle();
        // Prints the app's saved entry next to the hooks' policy for the same package, to show the
        // choice reached the hook side.
        System.out.println("== chat set to mode 3: saved policy " + ConfigUtils.policyMap.get("com.example.chat")
                + ", hooks' policy " + ((FreezeEventHandler) PowerKeeperHooks.freezeObserver).getPolicy("com.example.chat"));
        ((MenuItemImpl) activity.selectionItem).invoke();
        // The first invoke of the system-apps item shows system apps, so settings, installed as a
        // system app, appears; the second invoke hides it again.
        System.out.println("== show system apps: " + shown(apps));
        ((MenuItemImpl) activity.selectionItem).invoke();
        System.out.println("== hide system apps: " + shown(apps));
        ((MenuItemImpl) activity.listPagesItem).invoke();
        ((EditText) activity.binding.searchView.getChildAt(0)).setText("MUS");
        // listPagesItem opens the search, and the text goes into the search view's first child,
        // cast to EditText; the print shows what an upper-case query leaves in the list.
        System.out.println("== search \"MUS\": " + shown(apps));
        activity.binding.searchView.closeSearch();
        // closeSearch lets SearchCloseListener act; the print shows the list after that.
        System.out.println("== search closed: " + shown(apps));

        activity.binding.viewPager.setCurrentItem(2, false);
        settle();
        // Foregrounding chat and then music while the frozen page is showing changes the freeze
        // state behind it; onRefresh reloads the list, as a pull gesture would.
        host.foreground(10100);
        host.foreground(10101);
        RefreshableAppListFragment frozen = (RefreshableAppListFragment) fragments.findFragmentByTag("f2");
        frozen.onRefresh();
        settle();
        System.out.println("== frozen page after pull to refresh: " + shown(frozen));

        activity.binding.viewPager.setCurrentItem(3, false);
        settle();
        // Clicking the speed_mode switch runs the change listener from SettingsFragment, which
        // publishes and saves the new map.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) fragments.findFragmentByTag("f3");
        ((SwitchPreferenceCompat) settings.findPreference("speed_mode")).performClick();
        settle();
        // Prints the saved value and the value the hooks hold, to show the change reached both.
        System.out.println("== speed_mode switched: saved " + ConfigUtils.loadConfig().get("speed_mode")
                + ", hooks' config " + ((FreezeEventHandler) PowerKeeperHooks.freezeObserver).config.get("speed_mode"));
        // The reset entry opens a confirm dialog whose positive button is then pressed; the print
        // shows speed_mode and the raw policy SharedPreferences afterwards.
        settings.findPreference("reset").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println("== reset confirmed: speed_mode " + ConfigUtils.loadConfig().get("speed_mode")
                + ", saved policy " + host.context.getSharedPreferences("policy", 0).getAll());
        // The app and the hooks share this process, so ShadowProcess.wasKilled on its own pid
        // shows whether the restart ended the hook side.
        settings.findPreference("restart").performClick();
        settle();
        System.out.println("== restart: toast \"" + ShadowToast.getTextOfLatestToast()
                + "\", PowerKeeper ended " + ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    void show(int page) throws Exception {
        activity.binding.viewPager.setCurrentItem(page, false);
        // Twenty settles with 100 ms sleeps give each page about two seconds to load before
        // anything is printed.
        for (int i = 0; i < 20; i++) {
            host.settle();
            Thread.sleep(100);
        }
        // The title comes from the navigation item at the same index, matching the navigation
        // listener, which uses item order as the page index.
        System.out.println("== page " + page + " (" + activity.binding.navigation.getMenu().getItem(page).getTitle() + ")");
        // The ViewPager2's first child is its inner RecyclerView, and that view's first child is
        // taken as the page view to print.
        print(((ViewGroup) activity.binding.viewPager.getChildAt(0)).getChildAt(0), "  ");
        View root = activity.getWindow().getDecorView();
        // Draws the whole window at its laid-out size. NATIVE graphics mode makes this produce
        // real pixels. A zero width or height would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException; each page overwrites its own app-page-N.png.
        File file = new File("target/app-page-" + page + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    /** Prints the texts shown on the page, in order. */
    void print(View view, String indent) {
        // A null child, and any view that is invisible or gone, is skipped together with its
        // subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts print as well; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Recurses depth first in child order with the same indent, so nesting does not show in
        // the output.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
