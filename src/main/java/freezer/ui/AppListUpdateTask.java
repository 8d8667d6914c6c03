/*
 * Runs one of three steps on a RefreshableAppListFragment, chosen by mode. Mode 0 runs on a worker
 * thread: it collects the apps whose UID is in the frozen list, builds the adapter around that
 * list, and posts mode 2 to the main thread. Mode 2 attaches the adapter and stops the spinner.
 * Mode 1 arrives on the main thread after LoadTask refreshes the same list, and it reconciles the
 * adapter's visible rows with that list. The fragment's apps list is the adapter's allApps, so
 * both modes and LoadTask lock the same object.
 */
package freezer.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.icons.AppEntry;
import com.github.f19f.milletts.utils.ConfigUtils;

import java.util.List;

public final class AppListUpdateTask implements Runnable {
    public final int mode;
    public final freezer.ui.RefreshableAppListFragment fragment;

   public AppListUpdateTask(RefreshableAppListFragment fragment, int mode) {
       this.mode = mode;
       this.fragment = fragment;
   }

   @Override
   public final void run() {
       switch (this.mode) {
           case 0: {
               RefreshableAppListFragment refreshableAppListFragment = (RefreshableAppListFragment) fragment;

               AppListAdapter adapter;

               FragmentActivity activity = refreshableAppListFragment.getActivity();
               // The activity's AppListViewModel, shared with the other fragments.
               ViewModel viewModel = new ViewModelProvider(activity).get(AppListViewModel.class);

               // getApps waits in a loop for the main thread to apply the posted empty list, so
               // this call must stay off the main thread.
               List<AppEntry> allApps = ((AppListViewModel) viewModel).getApps().getValue();
               List<Integer> frozenUids = ConfigUtils.getFrozenUids();
               synchronized (allApps) {
                   for (AppEntry app : allApps) {
                       if (frozenUids.contains(app.uid)) {
                           refreshableAppListFragment.apps.add(app);
                       }
                   }
               }

               // showAll is true, so the adapter's visibility pass removes no system apps from
               // this list.
               adapter = new AppListAdapter(refreshableAppListFragment.apps, refreshableAppListFragment, true);
               refreshableAppListFragment.adapter = adapter;

               // Attaching the adapter is posted to the main thread because RecyclerView must be
               // changed there.
               refreshableAppListFragment.handler.post(new AppListUpdateTask(refreshableAppListFragment, 2));
               break;
           }
           case 1: {
               RefreshableAppListFragment refreshableAppListFragment2 = (RefreshableAppListFragment) this.fragment;
               refreshableAppListFragment2.binding2.swipeRefresh.setRefreshing(false);
               AppListAdapter adapter = refreshableAppListFragment2.adapter;
               // While a search is active, the visible rows stay as applySearch left them; the
               // next applySearch rebuilds them from allApps.
               if (!adapter.filtering) {
                  java.util.List<app.icons.AppEntry> allApps = adapter.allApps;
                  synchronized(allApps) { 

                     // The first pass runs from the end so indices stay valid. It drops rows whose
                     // app is no longer in the refreshed list, such as an app whose UID left the
                     // frozen list.
                     for (int i = adapter.visibleApps.size() - 1; i >= 0; i--) {
                        if (!adapter.allApps.contains(adapter.visibleApps.get(i))) {
                            adapter.visibleApps.remove(i);
                            adapter.notifyItemRemoved(i);
                        }
                     }

                     for (AppEntry app : adapter.allApps) {
                        if (!adapter.visibleApps.contains(app)) {
                            // New rows go near the middle. With 4 visible rows the index is (4 -
                            // 1) / 2 = 1. With none, (0 - 1) / 2 is 0, because Java division
                            // truncates toward zero, so the index stays valid.
                            int middleIndex = (adapter.visibleApps.size() - 1) / 2;
                            adapter.visibleApps.add(middleIndex, app);
                            adapter.notifyItemRangeInserted(middleIndex, 1);
                        }
                     }
                     
                  }
               }
               break;
           }
           // Mode 2, posted by mode 0, attaches the adapter and stops the spinner that
           // onViewCreated started.
           default: {
               RefreshableAppListFragment refreshableAppListFragment2 = (RefreshableAppListFragment)this.fragment;
               refreshableAppListFragment2.binding2.recyclerView.setAdapter(refreshableAppListFragment2.adapter);
               refreshableAppListFragment2.binding2.swipeRefresh.setRefreshing(false);
               break;
           }
       }
   }

}
