package freezer.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.icons.AppEntry;
import app.icons.InstalledAppsLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel holding the list of installed apps.
 */
public class AppListViewModel extends ViewModel {
    /**
     * Created with the model, so every caller of getApps locks the same one; it is filled by the
     * first getApps.
     */
    public MutableLiveData<List<AppEntry>> apps = new MutableLiveData<>();
    @Override public void onCleared() {}

    public int selectedIndex;

    public LiveData<List<AppEntry>> getApps() {
        // Holding this lock makes concurrent callers wait until the first one has filled the list.
        synchronized (apps) {
            if (apps.getValue() == null) {
                // Hand an empty list to the main thread as the pending value.
                apps.postValue(new ArrayList<>());

                List<AppEntry> list = InstalledAppsLoader.getApps(true, false);

                // Wait until the main thread has applied the empty list.
                while (apps.getValue() == null) {
                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Filled in after publishing, so observers may first see an empty list.
                apps.getValue().addAll(list);
            }
        }

        return apps;
    }

}
