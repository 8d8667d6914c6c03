package com.google.android.material.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Stand-in for the material library's NavigationBarView (not served): one label per item of its
 * menu, sharing the width evenly; the checked item is marked, and a tapped item goes to the
 * listener.
 */
public abstract class NavigationBarView extends LinearLayout {
    private OnItemSelectedListener listener;
    private final MenuBuilder menu;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                showItems(structureChanged);
            }
        };
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Returns only the listener's answer and never checks the item; the material bar
                // marks a tapped item as selected when its listener returns true.
                return listener != null && listener.onNavigationItemSelected(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Builds text labels only, with fixed colours and no icons, where the material bar draws each
     * item's icon and label from its theme.
     */
    private void showItems(boolean structureChanged) {
        if (structureChanged) {
            removeAllViews();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                TextView label = new TextView(getContext());
                label.setText(item.getTitle());
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setOnClickListener(v -> menu.performItemAction(item, 0));
                addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            boolean checked = menu.getItem(i).isChecked();
            TextView label = (TextView) getChildAt(i);
            label.setTextColor(checked ? 0xFF0D47A1 : 0xFF616161);
            label.setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            label.setBackgroundColor(checked ? 0xFFBBDEFB : 0xFFF5F5F5);
        }
    }

    public interface OnItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
