package views;

import android.view.View;
import android.view.ViewGroup;

/** Finds a view by id below the root's children, for the hand-written bindings. */
public final class ViewFinder {
    /** Null when the root is no ViewGroup or no child holds the id. */
    public static View findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            // findViewById also matches the child itself; root's own id is never checked, and the
            // first matching child in order wins.
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
