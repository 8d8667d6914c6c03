/*
 * Checks TabIndicatorAnimator's two modes by moving a ShapeDrawable indicator between a tab
 * spanning x 0 to 100 and one spanning 200 to 300, then reading back its bounds and alpha.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabIndicatorAnimatorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TabLayout tabs = new TabLayout(context);
    private final View left = tab(0, 100);
    private final View right = tab(200, 300);
    private final ShapeDrawable indicator = new ShapeDrawable();

    private View tab(int l, int r) {
        View view = new View(context);
        view.layout(l, 0, r, 40);
        return view;
    }

    /**
     * Bounds are reset before each move so results don't depend on the previous call; alpha is not
     * reset and carries over between moves.
     */
    private Rect move(int mode, View from, View to, float fraction) {
        indicator.setBounds(0, 30, 0, 34);
        new TabIndicatorAnimator(mode).updateIndicatorForOffset(tabs, from, to, fraction, indicator);
        return indicator.getBounds();
    }

    @Test
    public void stretchModeLeadsWithTheEdgeInTheDirectionOfTravel() {
        // Mode 0 at the halfway point spans 59 to 241 in either direction, wider than either tab,
        // and at fraction 1 it sits exactly on the target tab; top and bottom (30, 34) never
        // change.
        assertEquals(new Rect(59, 30, 241, 34), move(0, left, right, 0.5f));
        assertEquals(new Rect(59, 30, 241, 34), move(0, right, left, 0.5f));
        assertEquals(new Rect(200, 30, 300, 34), move(0, left, right, 1f));
    }

    @Test
    public void fadeModeFadesOutOnStartTabThenInOnEndTab() {
        // Mode 1 keeps the start tab's bounds in the first half and the end tab's in the second.
        // Alpha 127 is half of 255 rounded down at both 0.25 and 0.75, and it is full at the end.
        assertEquals(new Rect(0, 30, 100, 34), move(1, left, right, 0.25f));
        assertEquals(127, indicator.getAlpha());
        assertEquals(new Rect(200, 30, 300, 34), move(1, left, right, 0.75f));
        assertEquals(127, indicator.getAlpha());
        move(1, left, right, 1f);
        assertEquals(255, indicator.getAlpha());
    }
}
