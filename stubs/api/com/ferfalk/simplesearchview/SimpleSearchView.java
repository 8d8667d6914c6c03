package com.ferfalk.simplesearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Stand-in for the SimpleSearchView library (not served): a search bar, hidden until shown, that
 * hands the typed text to its query listener and tells its view listener when it closes.
 */
public class SimpleSearchView extends FrameLayout {
    private final EditText editText;
    private OnQueryTextListener queryListener;
    private SearchViewListener viewListener;

    public SimpleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(android.R.string.search_go);
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (queryListener != null && isSearchOpen()) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }
        });
        setVisibility(GONE);
    }

    /**
     * Shows the bar at once, without animation, and tells no listener; the library's showSearch
     * animates by default and reports the opening to its view listener.
     */
    public void showSearch() {
        setVisibility(VISIBLE);
        editText.requestFocus();
    }

    /** Clears the text and hides the bar; the view listener is told. */
    public void closeSearch() {
        if (!isSearchOpen()) {
            return;
        }
        editText.setText("");
        setVisibility(GONE);
        if (viewListener != null) {
            viewListener.onSearchViewClosed();
        }
    }

    public boolean isSearchOpen() {
        return getVisibility() == VISIBLE;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        viewListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewClosed();
    }
}
