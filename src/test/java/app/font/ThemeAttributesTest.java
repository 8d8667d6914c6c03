/*
 * Checks ThemeAttributes lookups against TypedArrays read from test styles. For the four ATTRS, a
 * value at the first index wins, otherwise the fallback index is used, and otherwise the default:
 * the given true for booleans, null for strings. The last test checks that resolveResourceOr gives
 * the attribute id back when the theme resolves it, and the given default otherwise.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.appcompat.view.ContextThemeWrapper;

import com.github.f19f.milletts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeAttributesTest {
    // Indices 0/1 are a boolean and its fallback, 2/3 a string and its fallback.
    private static final int[] ATTRS = {android.R.attr.enabled, android.R.attr.checked,
            android.R.attr.title, android.R.attr.summary};
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the ATTRS from the given style in ATTRS order, so indices 0 to 3 line up with the
     * constants above.
     */
    private TypedArray styled(int style) {
        return context.obtainStyledAttributes(style, ATTRS);
    }

    @Test
    public void firstIndexWinsThenFallbackThenDefault() {
        TypedArray first = styled(R.style.AttrsFirst);
        // AttrsFirst sets the first index of each pair, so its values win over the fallbacks and
        // over the true default.
        assertFalse(ThemeAttributes.getBoolean(first, 0, 1, true));
        assertEquals("first", ThemeAttributes.getString(first, 2, 3));
        TypedArray fallback = styled(R.style.AttrsFallback);
        assertFalse(ThemeAttributes.getBoolean(fallback, 0, 1, true));
        assertEquals("fallback", ThemeAttributes.getString(fallback, 2, 3));
        TypedArray none = styled(R.style.AttrsNone);
        // AttrsNone sets neither index, so the default true comes back and the string is null.
        assertTrue(ThemeAttributes.getBoolean(none, 0, 1, true));
        assertNull(ThemeAttributes.getString(none, 2, 3));
    }

    @Test
    public void resolveResourceOrGivesAttrOnlyWhenThemeResolvesIt() {
        // Theme.AppCompat defines colorPrimary but not materialThemeOverlay, so only the first
        // lookup resolves and the second returns the default unchanged.
        Context themed = new ContextThemeWrapper(context, R.style.Theme_AppCompat);
        assertEquals(R.attr.colorPrimary,
                ThemeAttributes.resolveResourceOr(themed, R.attr.colorPrimary, 7));
        assertEquals(7, ThemeAttributes.resolveResourceOr(themed, R.attr.materialThemeOverlay, 7));
    }
}
