package freezer.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.icons.AppEntry;
import app.icons.InstalledAppsLoader;
import executor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel holding the list of installed apps.
 */
public class AppListViewModel extends ViewModel {
    /**
     * Created lazily by getApps; callers reach it only through that method.
     */
    public MutableLiveData<List<AppEntry>> apps;
    @Override public void a() {}

    public int selectedIndex;

    public LiveData<List<AppEntry>> getApps() {
        if (apps == null) {
            apps = new MutableLiveData<>();
        }

        // Holding this lock makes concurrent callers wait until the first one has filled the list.
        synchronized (apps) {
            if (apps.d() == null) {
                MutableLiveData<List<AppEntry>> liveData = apps;
                // Hand an empty list to the main thread as the pending value.
                {
                    ArrayList<AppEntry> value = new ArrayList<>();
                    boolean accepted = false;
                    synchronized (liveData.a)
                    {
                        // A post is sent only when no value was pending already; otherwise the
                        // earlier post delivers the new value.
                        accepted = liveData.f == LiveData.k;
                        liveData.f = value;
                    }

                    if (accepted)
                        TaskExecutor.getInstance().delegate.postToMainThread(liveData.j);
                }

                List<AppEntry> list = InstalledAppsLoader.getApps(true, false);

                // Wait until the main thread has applied the empty list.
                while (apps.d() == null) {
                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Filled in after publishing, so observers may first see an empty list.
                apps.d().addAll(list);
            }
        }

        return apps;
    }

}
