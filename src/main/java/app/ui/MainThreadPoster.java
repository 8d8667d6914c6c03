/*
 * Runs one app task chosen by taskId against a target object, so a single Runnable class can be
 * handed to a view, an executor or the main thread. Task 0 fetches text over HTTP and posts a
 * ListLoader with the body to the activity's root view. Task 1 fills the about screen from cached
 * ConfigUtils state, or from system properties and package info when no status was received. The
 * other tasks finish the app list load, run a wrapped Runnable, re-evaluate a uid, or clear an
 * app's suspended flag.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.Toast;

import bindings.AboutBinding;
import app.freezer.AppInfo;
import app.freezer.FreezeEventHandler;
import freezer.ui.AppListFragment;

import com.github.f19f.milletts.MainActivity;
import com.github.f19f.milletts.R;
import com.github.f19f.milletts.utils.ConfigUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

/**
 * The type of target must match taskId: a MainActivity for 0, AboutBinding for 1, AppListFragment
 * for 2, a Runnable for 3, FreezeEventHandler for 4, and AppInfo for any other value. A
 * mismatch throws ClassCastException.
 */
public final class MainThreadPoster implements Runnable {
    public final int taskId;
    public final Object target;

    public MainThreadPoster(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Task 0 does blocking network I/O, so it must run off the main thread, as
     * MenuItemClickListener arranges through an executor.
     */
    @Override
    public final void run() {
        boolean booleanValue;
        String str;
        switch (this.taskId) {
            case 0:
                final MainActivity activity = (MainActivity) this.target;
                Objects.requireNonNull(activity);
                URL url;
                try {
                    url = new URL("https://updates.example/version.json");
                    // An IOException from opening, connecting or reading goes to the catch below,
                    // which shows a toast and skips the ListLoader post.
                    final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.connect();
                    // Stays null unless the response code is 200, so ListLoader can
                    // receive a null body.
                    str = null;
                    if (httpURLConnection.getResponseCode() == 200) {
                        final InputStream inputStream = httpURLConnection.getInputStream();
                        // Lines are joined with no separator, so line breaks in the body are
                        // dropped.
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        final StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }
                        bufferedReader.close();
                        str = sb.toString();
                    }
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                    // Shown from the main thread: this worker thread runs no looper.
                    activity.runOnUiThread(() -> Toast.makeText(activity, "网络出错啦", Toast.LENGTH_SHORT).show());
                    return;
                }
                // Hands the body, the URL and 0 to ListLoader, which runs on the main thread
                // through the view's queue.
                activity.rootView.post(new ListLoader(activity, str, url, 0));
                return;
            case 1:
                AboutBinding aboutBinding = (AboutBinding) this.target;
                PackageInfo packageInfo = null;
                // With status received, every field comes from cached ConfigUtils values;
                // otherwise the code below queries the system directly and marks what it cannot
                // learn as unknown.
                if (ConfigUtils.statusReceived) {
                    aboutBinding.statusIcon.setImageResource(R.drawable.checked);
                    if (ConfigUtils.cgroupRight) {
                        aboutBinding.statusText.setText("已经激活");
                    } else {
                        aboutBinding.statusText.setText("激活但不保证冻结");
                    }
                    aboutBinding.modelText.setText(ConfigUtils.productName);
                    aboutBinding.miuiVersionText.setText(ConfigUtils.miuiVersion);
                    aboutBinding.powerkeeperVersionText.setText(ConfigUtils.powerkeeperVersion);
                    if (ConfigUtils.greezerEnabled) {
                        aboutBinding.greezerText.setText("是");
                    } else {
                        aboutBinding.greezerText.setText("否");
                    }
                    if (ConfigUtils.milletKernel) {
                        aboutBinding.milletKernelText.setText("可用");
                    } else {
                        aboutBinding.milletKernelText.setText("不可用");
                    }
                    // cgroupV1 is checked before greezerEnabled, so when both are true the v1
                    // label is shown.
                    if (ConfigUtils.cgroupV1) {
                        aboutBinding.cgroupText.setText("cgroup v1");
                    } else if (ConfigUtils.greezerEnabled) {
                        aboutBinding.cgroupText.setText("cgroup v2");
                    } else {
                        aboutBinding.cgroupText.setText("v2或不可用");
                    }
                    if (ConfigUtils.cgroupRight) {
                        aboutBinding.mountText.setText("正常");
                    } else {
                        aboutBinding.mountText.setText("与MIUI13的正常挂载不符");
                    }
                    return;
                }
                aboutBinding.statusIcon.setImageResource(R.drawable.unchecked);
                aboutBinding.statusText.setText("未激活或者不支持");
                // Properties are read with an empty default, so a missing property shows as empty
                // text.
                aboutBinding.miuiVersionText.setText(ConfigUtils.getSystemProperty("ro.miui.ui.version.name", ""));
                // The property is read through a reflected static method only when the class was
                // found; any invocation failure counts as false.
                if (ConfigUtils.systemPropertiesClass != null) {
                    try {
                        booleanValue = (boolean) ConfigUtils.getBooleanMethod.invoke(null, "persist.sys.gz.enable", false);
                    } catch (IllegalAccessException IllegalAccess) {
                        IllegalAccess.printStackTrace();
                        booleanValue = false;
                    } catch (InvocationTargetException InvocationTargetException) {
                        InvocationTargetException.printStackTrace();
                        booleanValue = false;
                    }
                } else {
                    booleanValue = false;
                }
                if (booleanValue) {
                    aboutBinding.greezerText.setText("是");
                } else {
                    aboutBinding.greezerText.setText("否");
                }
                TextView textView = aboutBinding.powerkeeperVersionText;
                try {
                    // A missing package throws NameNotFoundException, which leaves packageInfo
                    // null and the version text empty.
                    packageInfo = ConfigUtils.context.getPackageManager().getPackageInfo("com.miui.powerkeeper", 0);
                } catch (PackageManager.NameNotFoundException NameNotFound) {
                    NameNotFound.printStackTrace();
                }
                textView.setText(packageInfo == null ? "" : packageInfo.versionName);
                aboutBinding.milletKernelText.setText("未知");
                aboutBinding.cgroupText.setText("未知");
                aboutBinding.modelText.setText(ConfigUtils.getSystemProperty("ro.product.vendor.model", ""));
                aboutBinding.mountText.setText("未知");
                return;
            case 2:
                AppListFragment fragment = (AppListFragment) this.target;
                // Stops the refresh indicator and disables pull-to-refresh before attaching the
                // fragment's adapter to show the list.
                fragment.binding.swipeRefresh.setRefreshing(false);
                fragment.binding.swipeRefresh.setEnabled(false);
                fragment.binding.recyclerView.setAdapter(fragment.adapter);
                return;
            case 3:
                ((Runnable) this.target).run();
                return;
            case 4:
                FreezeEventHandler handler = (FreezeEventHandler) this.target;
                // Passes the handler's own uidLast back into its evaluateUid.
                handler.evaluateUid(handler.uidLast);
                return;
            default:
                AppInfo appInfo = (AppInfo) this.target;
                boolean booleanValue2 = Boolean.FALSE;
                // Clears the suspended flag while holding the monitor of its current value.
                synchronized (appInfo.suspended) {
                    appInfo.suspended = booleanValue2;
                }
                return;
        }
    }
}
