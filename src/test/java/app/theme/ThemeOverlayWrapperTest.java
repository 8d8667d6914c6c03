/*
 * Checks ThemeOverlayWrapper.wrap against an AppCompat-themed context: which theme attribute takes
 * effect, that a context is wrapped only once, and that a null attribute set passes the context
 * through.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.github.f19f.milletts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayWrapperTest {
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat);

    /**
     * Reads the colour that attr resolves to in the context's theme, following references to their
     * final value.
     */
    private static int color(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void wrapsOnceWithOverlayAndReappliesViewTheme() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/Overlay")
                .addAttribute(android.R.attr.theme, "@style/ViewTheme")
                .addAttribute(R.attr.theme, "@style/AppViewTheme")
                .build();
        // With both theme attributes set, the wrapper's theme id is the overlay style, and the
        // accent colour comes out green. With only the app theme attribute (below) it comes out
        // blue, so android:theme takes precedence.
        Context wrapped = ThemeOverlayWrapper.wrap(context, attrs, 0, 0);
        assertEquals(R.style.Overlay, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertEquals(0xFFFF0000, color(wrapped, R.attr.colorPrimary));
        assertEquals(0xFF00FF00, color(wrapped, R.attr.colorAccent));
        // Wrapping an already-wrapped context returns it unchanged, so overlays are not stacked
        // twice.
        assertSame(wrapped, ThemeOverlayWrapper.wrap(wrapped, attrs, 0, 0));

        AttributeSet appTheme = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/Overlay")
                .addAttribute(R.attr.theme, "@style/AppViewTheme")
                .build();
        assertEquals(0xFF0000FF, color(ThemeOverlayWrapper.wrap(context, appTheme, 0, 0), R.attr.colorAccent));
        // With no attributes there is nothing to apply, and the original context comes back.
        assertSame(context, ThemeOverlayWrapper.wrap(context, null, 0, 0));
    }
}
