/*
 * Helpers that resolve a theme attribute, and that read TypedArray values from a primary index
 * with a fallback index for a value that may be set under two attribute names.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeAttributes {
    /**
     * Returns attr itself, not the resolved id, when the theme resolves it to a resource, and
     * resId otherwise.
     */
    public static int resolveResourceOr(Context context, int attr, int resId) {
        final TypedValue value = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return attr;
        } else {
            return resId;
        }
    }

    public static boolean getBoolean(TypedArray a, int index, int fallbackIndex, boolean def) {
        // The fallback is only the default, so index wins whenever it holds a value.
        return a.getBoolean(index, a.getBoolean(fallbackIndex, def));
    }

    public static int getResourceId(TypedArray a, int index, int fallbackIndex, int def) {
        return a.getResourceId(index, a.getResourceId(fallbackIndex, def));
    }

    public static String getString(TypedArray a, int index, int fallbackIndex) {
        String result = a.getString(index);
        if (result == null) {
            result = a.getString(fallbackIndex);
        }
        return result;
    }

    public static CharSequence[] getTextArray(TypedArray a, int index, int fallbackIndex) {
        CharSequence[] result = a.getTextArray(index);
        if (result == null) {
            result = a.getTextArray(fallbackIndex);
        }
        return result;
    }
}
