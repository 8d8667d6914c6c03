/*
 * Base class for app tests: each test gets its own Host, and open() can boot it with three
 * installed apps before starting MainActivity. The helpers drive the UI and settle the Host after
 * each step so posted work runs. page() switches the pager and waits until its list fills, shown()
 * reads that list, and assertItems() checks which page and menu items are showing.
 */
package com.github.f19f.milletts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemImpl;

import app.icons.AppEntry;
import freezer.ui.AppListFragment;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

/** The app under Robolectric, with the hook entry loaded into the stand-in phone when asked. */
public abstract class AppHarness {
    /**
     * Uids of the apps open(true) installs; SETTINGS is the only one installed with the first flag
     * set.
     */
    static final int CHAT = 10100;
    static final int MUSIC = 10101;
    static final int SETTINGS = 10102;
    /**
     * JUnit creates a new instance for each test, so each test starts from a fresh Host.
     */
    final Host host = new Host();
    MainActivity activity;

    @Before
    public void start() throws Throwable {
        // Set before any test opens the activity, so the app reads a fixed device model.
        ShadowSystemProperties.override("ro.product.vendor.model", "Test Phone");
    }

    void open(boolean withHooks) throws Throwable {
        if (withHooks) {
            host.bootPhone();
            host.installApp("com.example.chat", CHAT, false, false, "com.example.chat");
            host.installApp("com.example.music", MUSIC, false, false, "com.example.music");
            host.installApp("com.example.settings", SETTINGS, true, false, "com.example.settings");
        }
        // setup() takes the activity through creation to resume; settling afterwards runs the work
        // it posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.settle();
    }

    /** Runs the loopers until the condition holds, for work that background threads do. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, before the final assert fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps an item of the options menu. */
    void tapMenu(MenuItem item) {
        ((MenuItemImpl) item).invoke();
        host.settle();
    }

    /** Opens a page and waits until its list is filled. */
    AppListFragment page(int position) throws InterruptedException {
        activity.binding.viewPager.setCurrentItem(position, false);
        host.settle();
        // The page fragment is looked up under the tag "f" plus its position; if no fragment has
        // that tag, page is null and the wait throws a NullPointerException.
        AppListFragment page = (AppListFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        // A page whose list is really empty never passes this wait.
        await(() -> page.adapter != null && page.adapter.getItemCount() > 0);
        return page;
    }

    /** The packages a list page shows, in order. */
    static List<String> shown(AppListFragment page) {
        List<String> packages = new ArrayList<>();
        for (AppEntry app : page.adapter.visibleApps) {
            packages.add(app.packageName);
        }
        return packages;
    }

    void assertItems(int page, boolean list, boolean selection, boolean first) {
        assertEquals(page, activity.binding.viewPager.getCurrentItem());
        // The bottom navigation item at the same position must be checked, so the pager and the
        // navigation agree.
        assertTrue(activity.binding.navigation.getMenu().getItem(page).isChecked());
        assertEquals(list, activity.listPagesItem.isVisible());
        assertEquals(selection, activity.selectionItem.isVisible());
        // The two first-page items are expected to show and hide together.
        assertEquals(first, activity.firstPageItem.isVisible());
        assertEquals(first, activity.firstPageExtraItem.isVisible());
    }

}
