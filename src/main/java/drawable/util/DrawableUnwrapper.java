package drawable.util;

import android.graphics.drawable.Drawable;

public final class DrawableUnwrapper {
    @SuppressWarnings("unchecked")
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        // A WrappedDrawable yields its inner drawable; anything else, including null, is returned
        // as is, cast unchecked to T.
        if (drawable instanceof WrappedDrawable) {
            return (T) ((WrappedDrawable)drawable).getWrapped();
        } else {
            return (T) drawable;
        }
    }
}
