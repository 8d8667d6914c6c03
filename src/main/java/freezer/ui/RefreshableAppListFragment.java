/*
 * Shows only frozen apps, with pull to refresh. It binds its own layout into binding2, and
 * onViewCreated starts AppListUpdateTask mode 0, which builds the adapter, in place of the
 * parent's loader. A refresh comes from a pull or runs about 500 ms after the fragment pauses.
 * Each refresh requests frozen UIDs again, reloads installed apps and hands them to LoadTask,
 * which rebuilds the list and triggers the row update.
 */
package freezer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.icons.AppEntry;
import app.icons.InstalledAppsLoader;
import bindings.AppListBinding;
import com.github.f19f.milletts.R;
import com.github.f19f.milletts.utils.ConfigUtils;
import app.ui.MainThreadPoster;
import views.ViewFinder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RefreshableAppListFragment extends AppListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * This is separate from the parent's binding, which stays unset here because onCreateView is
     * overridden without calling super.
     */
    public AppListBinding binding2;
    /**
     * True between onResume and onPause; the delayed pause work checks it.
     */
    public boolean resumed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frozen_list, container, false);
        // missingId names, in the exception below, the first required child that is absent.
        int missingId = R.id.frozen_list_view;
        RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildView(view, R.id.frozen_list_view);
        if (recyclerView != null) {
            missingId = R.id.frozen_refresh;
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewFinder.findChildView(view, R.id.frozen_refresh);
            if (swipeRefresh != null) {
                FrameLayout root = (FrameLayout) view;
                binding2 = new AppListBinding(root, recyclerView, swipeRefresh);
                return root;
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onResume() {
        applySearch("");
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The reload runs on the main handler 500 ms after pausing, so even a quick pause and
        // resume still refreshes the list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadApps();
                // Inside this Runnable, "this" is the anonymous Runnable, not the fragment, and
                // that is what MainThreadPoster receives; it is posted only if the fragment is
                // still paused.
                if (!resumed)
                    handler.postDelayed(new MainThreadPoster(this, 3), 500);
            }
        }, 500);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = binding2.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
        // The fragment is its own listener, so a pull calls onRefresh.
        binding2.swipeRefresh.setOnRefreshListener(this);
        //spinner
        binding2.swipeRefresh.setRefreshing(true);

        //update
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Mode 0 blocks while installed apps load, so it runs on a one-off worker thread; shutdown
        // lets it finish.
        executor.execute(new AppListUpdateTask(this, 0));
        executor.shutdown();

    }

    /** Pull to refresh reloads the frozen apps. */
    @Override
    public void onRefresh() {
        reloadApps();
    }

    public void reloadApps() {
        // AppListUpdateTask mode 0 sets adapter; before that, a refresh has nothing to update.
        if (adapter == null) {
            return;
        }
        // This is called before LoadTask starts, and LoadTask then waits up to about 9.9 s for
        // ConfigUtils.frozenUidsReady.
        ConfigUtils.requestFrozenUids();

        // The installed app list loads on the calling thread, which is the main thread for both
        // onRefresh and the pause callback.
        List<AppEntry> newApps= InstalledAppsLoader.getApps(true, false);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Mode 1 reaches LoadTask's default branch, which rebuilds the frozen list.
        executor.execute(new LoadTask(this, newApps, 1));
        executor.shutdown();
    }
}
