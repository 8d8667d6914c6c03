package freezer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.icons.AppEntry;
import com.github.f19f.milletts.R;
import app.ui.ListLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide views to RecyclerView with data from the app list.
 */
public class AppListAdapter extends RecyclerView.Adapter {
    /**
     * showAll chooses whether system apps stay visible; filtering is true while a non-empty search
     * is applied.
     */
    public boolean showAll;
    public AppListFragment fragment;
    public List<AppEntry> allApps;
    public List<AppEntry> visibleApps;
    public boolean filtering = false;
    public AppListViewModel viewModel;

    /**
     * Static and reassigned by each constructor; the index equals AppEntry.mode, so an
     * out-of-range mode throws when bound.
     */
    public static String[] freezeModes;

    /**
     * Provide a reference to the views for each data item.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView title, subtitle;
        public TextView mode;
        public ImageView icon;

        public AppViewHolder(View view) {
            super(view);
            root = view;
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            mode = (TextView) view.findViewById(R.id.mode);
        }
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param lists containing the data to populate views to be used
     * by RecyclerView.
     * @param fragment fragment
     */
    public AppListAdapter(List<AppEntry> lists, AppListFragment fragment, boolean showAll) {
        allApps = lists;
        // A separate list, so filtering can remove rows without touching allApps.
        visibleApps = new ArrayList<AppEntry>();
        for (AppEntry app : lists) {
            visibleApps.add(app);
        }
        this.showAll = showAll;
        updateVisibility(showAll);

        this.fragment = fragment;
        this.viewModel = fragment.viewModel;
        // The list is loaded through the fragment's main handler.
        fragment.handler.post(new ListLoader(this, fragment, lists, 1));

        freezeModes = new String[] {"默认", "冻结", "不冻结", "强制冻结", "网络解冻式冻结", "强制冻结&网络解冻"};
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.app_item, viewGroup, false);

        return new AppViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appHolder = (AppViewHolder)holder;
        // A new listener is made on each bind, so a recycled holder always acts on its current
        // row.
        appHolder.root.setOnClickListener(new ModeMenuListener(this, appHolder));
        appHolder.title.setText(visibleApps.get(position).label);
        appHolder.subtitle.setText(visibleApps.get(position).packageName);
        appHolder.icon.setImageDrawable(visibleApps.get(position).icon);
        appHolder.mode.setText(freezeModes[visibleApps.get(position).mode]);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return visibleApps.size();
    }

    /**
     * First re-adds any app missing from the visible list at the top, then, when showAll is false,
     * removes system apps.
     */
    public void updateVisibility(boolean showAll) {
        this.showAll = showAll;

        for (AppEntry app : allApps) {
            if (!visibleApps.contains(app)) {
                visibleApps.add(0, app);
                notifyItemRangeInserted(0, 1);
            }
        }
        // Walks backwards so removals don't shift the indices still to be visited.
        for (int i = visibleApps.size() - 1; i >= 0; i--) {
            // With showAll true nothing is removed, because the inner check needs false.
            if (visibleApps.get(i).system != showAll) {
                if(!showAll) {
                    visibleApps.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }
}
