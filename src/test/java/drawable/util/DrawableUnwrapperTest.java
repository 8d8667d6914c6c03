/*
 * Checks that DrawableUnwrapper.unwrap returns the inner drawable of a WrappedDrawable and returns
 * any other drawable unchanged.
 */
package drawable.util;

import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.WrappedDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawableUnwrapperTest {
    /**
     * A bare ColorDrawable that implements WrappedDrawable by holding its inner drawable in a
     * field.
     */
    static class Wrapper extends ColorDrawable implements WrappedDrawable {
        Drawable inner;

        @Override
        public Drawable getWrappedDrawable() {
            return inner;
        }

        @Override
        public void setWrappedDrawable(Drawable drawable) {
            inner = drawable;
        }
    }

    @Test
    public void unwrapsWrappedAndPassesOthers() {
        Drawable inner = new ColorDrawable();
        Wrapper wrapper = new Wrapper();
        wrapper.setWrappedDrawable(inner);
        assertSame(inner, DrawableUnwrapper.unwrap(wrapper));
        assertSame(inner, DrawableUnwrapper.unwrap(inner));
    }
}
