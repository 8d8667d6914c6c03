package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.google.android.material.R;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Wraps a context in the theme overlay given by {@code materialThemeOverlay} and re-applies the
 * {@code android:theme} or {@code app:theme} set on the view on top of it.
 */
public class ThemeOverlayWrapper 
{
  public static final int[] THEME_ATTRS =
      new int[] {
        android.R.attr.theme, R.attr.theme
      };

  public static final int[] OVERLAY_ATTRS = new int[] { R.attr.materialThemeOverlay };

  public static Context wrap(
      @NonNull final Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      @StyleRes int defStyleRes)
  {
    TypedArray ta = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);

    // 0 means no overlay resolved from the attrs or the default style.
    final int themeOverlayResourceId = ta.getResourceId(0, 0);
    ta.recycle();

    // Skips wrapping when no overlay is set, or when the context is already a ContextThemeWrapper
    // carrying the same id. This keeps repeated calls from stacking the same overlay.
    final boolean shouldWrap = themeOverlayResourceId != 0 && !(context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResourceId);

    // Without an overlay, or when it is already applied, return the original context.
    if (!shouldWrap)
    {
      return context;
    }

    ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, themeOverlayResourceId);

    // These are read from the original context, not the wrapper. android:theme takes precedence
    // over app:theme.
    ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int androidThemeResourceId = ta.getResourceId(0, 0);
    int appcompatThemeResourceId = ta.getResourceId(1, 0);
    ta.recycle();

    int resolvedThemeResourceId = androidThemeResourceId != 0 ? androidThemeResourceId : appcompatThemeResourceId;
    if (resolvedThemeResourceId != 0)
    {
      // Applied with force=true after the overlay, so the view's own theme overrides overlapping
      // overlay values.
      wrappedContext.getTheme().applyStyle(resolvedThemeResourceId, true);
    }

    return wrappedContext;
  }
}
