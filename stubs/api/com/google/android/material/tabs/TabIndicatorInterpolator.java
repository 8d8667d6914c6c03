package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for the material library's TabIndicatorInterpolator (not served): places a tab
 * layout's selection indicator under a tab, or between two tabs while the selection moves.
 */
public class TabIndicatorInterpolator {

    /** The horizontal extent of the tab, or an empty rect when there is no tab. */
    public static RectF calculateIndicatorWidthForTab(TabLayout tabs, View tab) {
        if (tab == null) {
            return new RectF();
        }
        // Always the full tab bounds; the library narrows them to the content unless full width is
        // set.
        return new RectF(tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom());
    }

    /** Moves the indicator linearly from the start tab to the end tab. */
    public void updateIndicatorForOffset(TabLayout tabs, View startTitle, View endTitle,
                                         float fraction, Drawable tabIndicator) {
        RectF start = calculateIndicatorWidthForTab(tabs, startTitle);
        RectF end = calculateIndicatorWidthForTab(tabs, endTitle);
        tabIndicator.setBounds(
                (int) (start.left + (end.left - start.left) * fraction),
                tabIndicator.getBounds().top,
                (int) (start.right + (end.right - start.right) * fraction),
                tabIndicator.getBounds().bottom);
    }
}
