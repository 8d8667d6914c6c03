/*
 * Shows installed apps in a RecyclerView with a pull-to-refresh spinner and filters them by a
 * search string. onCreateView binds the view by hand, and onViewCreated starts a ListLoader on a
 * worker thread. The adapter field stays null until it is assigned from outside this class, and
 * applySearch does nothing until then. The activity-scoped AppListViewModel is shared with other
 * fragments. Each applySearch rebuilds the adapter's visible list from its full list.
 */
package freezer.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.icons.AppEntry;
import bindings.AppListBinding;
import com.github.f19f.milletts.R;
import app.ui.ListLoader;
import views.ViewFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListFragment extends Fragment {

    public AppListViewModel viewModel;
    public AppListAdapter adapter;
    public AppListBinding binding;
    public List<AppEntry> apps = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The model is scoped to the activity, not the fragment, so every fragment of that
        // activity gets the same AppListViewModel instance.
        viewModel = new ViewModelProvider(this.getActivity()).get(AppListViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_list, container, false);
        // missingId tracks which required child is being looked up, so the exception names the
        // first one that is absent.
        int missingId = R.id.swipe_refresh;
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewFinder.findChildView(view, R.id.swipe_refresh);
        if (swipeRefresh != null) {
            missingId = R.id.app_list_view;
            RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildView(view, R.id.app_list_view);
            if (recyclerView != null) {
                FrameLayout root = (FrameLayout) view;
                binding = new AppListBinding(root, swipeRefresh, recyclerView, 0);
                return root;
            }
        }
        // Failing here keeps binding from staying null, because onViewCreated dereferences it
        // without a check.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // An empty search restores the unfiltered list each time the fragment returns to the
        // foreground.
        applySearch("");
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = binding.recyclerView;
        // Orientation 1 is LinearLayoutManager.VERTICAL, and false means items are not laid out in
        // reverse.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
        //spinner
        binding.swipeRefresh.setRefreshing(true);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        FragmentActivity activity = getActivity();
        AppListViewModel model = new ViewModelProvider(activity).get(AppListViewModel.class);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The ListLoader runs on a one-off worker thread and is given the main-looper handler;
        // shutdown still lets this queued task finish.
        executor.execute(new ListLoader(this, model, mainHandler, 2));
        executor.shutdown();
    }

    public void applySearch(String searchString) {
        AppListAdapter adapter = this.adapter;
        // Before the adapter is assigned, for example on an early onResume, there is nothing to
        // filter.
        if (adapter == null) {
            return;
        }
        Objects.requireNonNull(adapter);
        // filtering tells AppListUpdateTask mode 1 to leave visibleApps alone while a non-empty
        // search is active.
        if (searchString.isEmpty()) {
            adapter.filtering = false;
        }
        else {
            adapter.filtering = true;
        }
        // Add all the app to visible list.
        for (AppEntry app : adapter.allApps) {
            // Re-adding every app first lets a shorter or different search bring back entries that
            // an earlier search removed; the contains check keeps an entry from being added twice.
            if (!adapter.visibleApps.contains(app)) {
                adapter.visibleApps.add(app);
            }
        }
        // updateVisibility applies the show-all rule before the text match, so with showAll false,
        // system apps are dropped even if they match.
        adapter.updateVisibility(adapter.showAll);
        // Walking from the end keeps the remaining indices valid after each remove and matches the
        // positions given to notifyItemRemoved.
        for (int i = adapter.visibleApps.size() - 1; i >= 0; i--) {
            AppEntry app = adapter.visibleApps.get(i);
            // This is a case-insensitive substring match on label or package name: the search
            // "cam" keeps an app labelled "Camera" and drops one whose label and package both lack
            // it.
            if (!app.label.toLowerCase().contains(searchString.toLowerCase()) &&
                !app.packageName.toLowerCase().contains(searchString.toLowerCase()))
            {
                adapter.visibleApps.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }
}
