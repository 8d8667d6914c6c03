package com.github.f19f.milletts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import app.freezer.AppInfo;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Host host = new Host();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Throwable {
        AppInfo.appInfoCache = null;
        AppInfo.pidToUid = null;
        AppInfo.activeUids = null;
        com.github.f19f.milletts.utils.ConfigUtils.context = host.context;
        host.bootPhone();
        host.installApp("com.example.chat", 10100, false, false, "com.example.chat");
        host.installApp("com.example.settings", 10102, true, false, "com.example.settings");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        host.settle();
    }

    @Test
    public void mainWindowSwitchesPagesAndTheirMenuItems() {
        assertEquals(4, activity.binding.viewPager.getAdapter().getItemCount());
        assertTrue(activity.firstPageItem.isVisible());
        assertFalse(activity.listPagesItem.isVisible());
        MenuItem apps = activity.binding.navigation.getMenu().getItem(1);
        activity.binding.navigation.getMenu().performIdentifierAction(apps.getItemId(), 0);
        host.settle();
        assertEquals(1, activity.binding.viewPager.getCurrentItem());
        assertTrue(activity.selectionItem.isVisible());
        assertTrue(activity.listPagesItem.isVisible());
        assertFalse(activity.firstPageItem.isVisible());
    }
}
