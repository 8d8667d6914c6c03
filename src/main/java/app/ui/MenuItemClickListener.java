/*
 * Handles MainActivity menu clicks by type. Type 0 opens a donation flow in an external payment
 * app when that app is installed; any other type starts the network fetch by running
 * MainThreadPoster task 0 on a background executor. Every path returns true, marking the click as
 * handled.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.f19f.milletts.MainActivity;

import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final int type;
    public final MainActivity activity;

    public MenuItemClickListener(final MainActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        MainActivity target;
        switch (type) {
            default:
                target = activity;
                Objects.requireNonNull(target);
                // A new single-thread executor for each click keeps the network task off the main
                // thread; shutdown lets the queued task finish and only refuses new submissions.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new MainThreadPoster(target, 0));
                executor.shutdown();
                return true;
            case 0:
                target = activity;
                Objects.requireNonNull(target);
                Toast.makeText(target, "感谢您的捐赠!", Toast.LENGTH_SHORT).show();
                boolean installed = false;
                PackageManager pm = target.getPackageManager();
                // getPackageInfo throws NameNotFoundException for a missing package, so installed
                // stays false and the user gets a toast instead of a launch.
                try {
                    PackageInfo pi = pm.getPackageInfo("com.eg.android.AlipayGphone", 0);
                    if (pi != null) {
                        installed = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (!installed) {
                    Toast.makeText(target, "您未安装支付宝哦！", Toast.LENGTH_SHORT).show();
                    return true;
                }
                try {
                    // URI_INTENT_SCHEME makes the intent fragment set the intent's scheme and
                    // target package; a parse failure shows an error toast instead.
                    Intent intent = Intent.parseUri("intent://platformapi/startapp?saId=10000007&" +
                            "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FQR_CODE_ID%3F_s" +
                            "%3Dweb-other&_t=1472443966571#Intent;" +
                            "scheme=alipayqr;package=com.eg.android.AlipayGphone;end", Intent.URI_INTENT_SCHEME);
                    target.startActivity(intent);
                    return true;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Toast.makeText(target,"出错啦",Toast.LENGTH_SHORT).show();
                    return true;
                }
        }
    }
}
