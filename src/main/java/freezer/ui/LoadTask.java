/*
 * Waits in the background and then reports, with two uses chosen by mode. Mode 0 polls until
 * config status arrives and then posts a MainThreadPoster for the about screen. Any other mode
 * polls until the frozen UID list is ready, rebuilds the fragment's frozen app list from the given
 * apps, and posts AppListUpdateTask mode 1 to refresh the rows on the main thread.
 */
package freezer.ui;

import androidx.fragment.app.Fragment;

import app.icons.AppEntry;
import bindings.AboutBinding;
import com.github.f19f.milletts.utils.ConfigUtils;
import app.ui.MainThreadPoster;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class LoadTask implements Runnable {
    public final int mode;
    public final java.lang.Object target;
    /**
     * target and data are untyped, and their real types depend on mode: an AboutFragment and
     * AboutBinding for 0, otherwise a RefreshableAppListFragment and a List of AppEntry.
     */
    public final java.lang.Object data;

   public LoadTask(Fragment fragment, java.lang.Object data, int mode) {
       this.mode = mode;
       this.target = fragment;
       this.data = data;
   }

   @Override
   public final void run() {
       switch (this.mode) {
           case 0: {
               AboutFragment aboutFragment = (AboutFragment) this.target;
               AboutBinding aboutBinding = (AboutBinding) this.data;
               Objects.requireNonNull(aboutFragment);
               // --counter starting from 10 runs the loop 9 times, so the wait lasts at most about
               // 0.9 s before posting anyway.
               int counter = 10;
               while (--counter > 0) {
                   try {
                       Thread.sleep(100);
                       // Polling continues only while the flag is unset; once it is set, the break
                       // below ends the wait.
                       if (!ConfigUtils.statusReceived)
                           continue;
                   } catch (InterruptedException e) {
                       // An interrupt also falls through to the break and ends the wait early.
                       e.printStackTrace();
                   }
                   break;
               }
               aboutFragment.handler.post(new MainThreadPoster(aboutBinding, 1));
               break;
           }
           default: {
               RefreshableAppListFragment refreshableAppListFragment = (RefreshableAppListFragment) this.target;
               List<AppEntry> allApps = (List<AppEntry>) this.data;
               Objects.requireNonNull(refreshableAppListFragment);
               // Waits up to 99 polls of 100 ms, about 9.9 s, for the frozen UID list.
               int delay = 100;
               while (--delay > 0) {
                   try {
                       Thread.sleep(100);
                       if (!ConfigUtils.frozenUidsReady)
                           continue;
                   } catch (InterruptedException interruptedException) {
                       interruptedException.printStackTrace();
                   }
                   break;
               }
               // The lock is on apps, the same list the adapter holds as allApps, so
               // AppListUpdateTask mode 1 never sees it half rebuilt.
               synchronized (refreshableAppListFragment.apps) {
                   refreshableAppListFragment.apps.clear();
                   List<Integer> frozenUids = ConfigUtils.getFrozenUids();
                   // Only apps whose UID is in the frozen list are copied, in the order of the
                   // given list.
                   Iterator<AppEntry> iterator = allApps.iterator();
                   while (iterator.hasNext()) {
                       AppEntry app = iterator.next();
                       Integer uid = app.uid;
                       if (!frozenUids.contains(uid))
                           continue;
                       refreshableAppListFragment.apps.add(app);
                   }
               }
               // Row changes happen on the main thread through the fragment's main-looper handler.
               refreshableAppListFragment.handler.post(new AppListUpdateTask(refreshableAppListFragment, 1));
               break;
           }
       }
   }
}
