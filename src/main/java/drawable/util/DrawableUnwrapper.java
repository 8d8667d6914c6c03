/*
 * Returns the drawable inside an androidx WrappedDrawable, or the given drawable as it is; a null
 * argument comes back as null.
 */
package drawable.util;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.WrappedDrawable;

public final class DrawableUnwrapper {
    /**
     * The cast to T is unchecked, so a wrong T fails with ClassCastException where the caller
     * assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        if (drawable instanceof WrappedDrawable) {
            return (T) ((WrappedDrawable)drawable).getWrappedDrawable();
        } else {
            return (T) drawable;
        }
    }
}
