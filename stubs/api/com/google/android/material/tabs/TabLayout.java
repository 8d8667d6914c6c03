package com.google.android.material.tabs;

import android.content.Context;
import android.widget.HorizontalScrollView;

/** Stand-in for the material library's TabLayout (not served): the tab strip an indicator moves in. */
public class TabLayout extends HorizontalScrollView {
    public TabLayout(Context context) {
        super(context);
    }
}
