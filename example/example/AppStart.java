package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.freezer.AppInfo;
import com.github.f19f.milletts.MainActivity;
import com.github.f19f.milletts.utils.ConfigUtils;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The start of the app: MainActivity under Robolectric, with the hook entry loaded into the
 * stand-in phone in the same process; each page is opened, printed and saved as a PNG in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    final Host host = new Host();
    MainActivity activity;

    @Test
    public void run() throws Throwable {
        AppInfo.appInfoCache = null;
        ConfigUtils.context = host.context;
        ShadowSystemProperties.override("ro.product.vendor.model", "Example Phone");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V130");
        host.bootPhone();
        host.installApp("com.example.chat", 10100, false, false, "com.example.chat", ":push");
        host.installApp("com.example.music", 10101, false, false, "com.example.music");
        host.installApp("com.example.settings", 10102, true, false, "com.example.settings");
        host.foreground(10101);
        host.foreground(10102);
        host.settle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int page = 0; page < 4; page++) {
            show(page);
        }
    }

    void show(int page) throws Exception {
        activity.binding.viewPager.setCurrentItem(page, false);
        for (int i = 0; i < 20; i++) {
            host.settle();
            Thread.sleep(100);
        }
        System.out.println("== page " + page + " (" + activity.binding.navigation.getMenu().getItem(page).getTitle() + ")");
        print(((ViewGroup) activity.binding.viewPager.getChildAt(0)).getChildAt(0), "  ");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/app-page-" + page + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    /** Prints the texts shown on the page, in order. */
    void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            String inner = view instanceof RecyclerView ? indent : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), inner);
            }
        }
    }
}
