/*
 * Robolectric tests for the main activity's frame and first page. They cover switching among the
 * four pages by the navigation bar and by the pager, and the about page with and without active
 * hooks. They also cover the update check, both when it fails and when ListLoader is fed a
 * response directly, and the donate item. Results are read from toasts, dialogs, started intents
 * and view text. Where text arrives later, an await loop polls for it before the checks.
 */
package com.github.f19f.milletts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.ListLoader;
import bindings.AboutBinding;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
    @Test
    public void navigationAndSwipingSwitchTheFourPagesAndTheirMenuItems() throws Throwable {
        open(true);
        assertEquals(4, activity.binding.viewPager.getAdapter().getItemCount());
        assertItems(0, false, false, true);
        Menu navigation = activity.binding.navigation.getMenu();
        // Pages 1 and 3 are reached through the navigation menu, whose item action goes to the
        // selection listener; page 2 is reached by setting the pager directly.
        navigation.performIdentifierAction(navigation.getItem(1).getItemId(), 0);
        host.settle();
        assertItems(1, true, true, false);
        activity.binding.viewPager.setCurrentItem(2);
        host.settle();
        assertItems(2, true, false, false);
        navigation.performIdentifierAction(navigation.getItem(3).getItemId(), 0);
        host.settle();
        assertItems(3, false, false, false);
    }

    @Test
    public void aboutPageShowsTheHooksStatus() throws Throwable {
        open(true);
        // The about page is the pager's fragment f0; its view is bound again here to reach the
        // text fields.
        AboutBinding about = AboutBinding.bind(activity.getSupportFragmentManager().findFragmentByTag("f0").requireView());
        // The model text fills in later, so the test waits for it before checking the other
        // fields.
        await(() -> about.modelText.getText().length() > 0);
        assertEquals("1.0.14-9570283", about.versionText.getText().toString());
        assertTrue(about.statusText.getText().toString().startsWith("激活"));
        assertEquals("Test Phone", about.modelText.getText().toString());
        assertEquals("4.2.00", about.powerkeeperVersionText.getText().toString());
        assertEquals(R.drawable.checked, Shadows.shadowOf(about.statusIcon.getDrawable()).getCreatedFromResId());
        // After scrolling to the bottom of the mount text, that text must show in full: the
        // visible rect is as tall as the view.
        about.root.scrollTo(0, about.mountText.getBottom());
        Rect shown = new Rect();
        assertTrue(about.mountText.getLocalVisibleRect(shown) && shown.height() == about.mountText.getHeight());
    }

    @Test
    public void aboutPageFallsBackWithoutTheHooks() throws Throwable {
        // With PowerKeeper started but the activity opened without the hooks, the status shows the
        // inactive text while the model and version are still read.
        host.startPowerKeeper();
        open(false);
        TextView status = activity.findViewById(R.id.status_text);
        await(() -> status.getText().length() > 0);
        assertEquals("未激活或者不支持", status.getText().toString());
        assertEquals("Test Phone", ((TextView) activity.findViewById(R.id.model_text)).getText().toString());
        assertEquals("4.2.00", ((TextView) activity.findViewById(R.id.powerkeeper_version_text)).getText().toString());
    }

    @Test
    public void checkForUpdateOfflineToastsTheNetworkError() throws Throwable {
        open(false);
        tapMenu(activity.firstPageItem);
        // The check's result arrives later, so the test polls the latest toast instead of
        // asserting once.
        await(() -> "网络出错啦".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateResponseOpensTheDialogAboveTheAppsVersion() throws Throwable {
        open(false);
        URL url = new URL("https://updates.example/version.json");
        // ListLoader runs directly on a response body. A latest of 74 gives the up-to-date toast
        // while 75 opens a dialog, so 75 is above the app's version and 74 is not.
        new ListLoader(activity, "{\"latest\":74}", url, 0).run();
        assertEquals("已经是最新版了", ShadowToast.getTextOfLatestToast());
        new ListLoader(activity, "{\"latest\":75,\"versions\":{\"75\":{\"versionname\":\"1.0.15\","
                + "\"changes\":\"faster\",\"path\":\"/download/1.0.15\"}}}", url, 0).run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("1.0.15") && message.contains("faster"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://updates.example/download/1.0.15", opened.getDataString());
    }

    @Test
    public void donateThanksThenOpensAlipayOnlyWhenInstalled() throws Throwable {
        open(false);
        // With the payment app absent, the thanks toast still shows and is followed by a
        // not-installed toast. Once the package is installed, the next tap starts an activity in
        // that package.
        tapMenu(activity.firstPageExtraItem);
        assertTrue(ShadowToast.showedToast("感谢您的捐赠!"));
        assertEquals("您未安装支付宝哦！", ShadowToast.getTextOfLatestToast());

        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        Shadows.shadowOf(activity.getPackageManager()).installPackage(alipay);
        tapMenu(activity.firstPageExtraItem);
        assertEquals("com.eg.android.AlipayGphone", Shadows.shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
