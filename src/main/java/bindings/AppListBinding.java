package bindings;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The views of an app list page (layout/app_list.xml and layout/frozen_list.xml), bound by hand. */
public final class AppListBinding {
    public final FrameLayout root;
    public final SwipeRefreshLayout swipeRefresh;
    public final RecyclerView recyclerView;

    /** The all-apps page. */
    public AppListBinding(FrameLayout root, SwipeRefreshLayout swipeRefresh, RecyclerView recyclerView, int unused) {
        this.root = root;
        this.swipeRefresh = swipeRefresh;
        this.recyclerView = recyclerView;
    }

    /** The frozen-apps page. */
    public AppListBinding(FrameLayout root, RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
        // Fills the same fields as the first constructor, taking the RecyclerView and
        // SwipeRefreshLayout in the other order.
        this(root, swipeRefresh, recyclerView, 0);
    }
}
