/*
 * Runs one of three deferred jobs picked by kind, with target, payload and extra cast to types
 * that depend on that kind. Kind 0 turns an update-check JSON reply into a toast or an update
 * dialog. Kind 1 attaches a ResetPreferenceHandler to the adapter's app LiveData. Any other kind
 * builds an AppListAdapter from the view model's current list and posts a MainThreadPoster through
 * a Handler.
 */
package app.ui;

import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.f19f.milletts.MainActivity;

import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.icons.AppEntry;
import freezer.ui.AppListAdapter;
import freezer.ui.AppListFragment;
import freezer.ui.AppListViewModel;
import freezer.ui.ResetPreferenceHandler;

/** Runnable that runs one of several deferred tasks, selected by {@code kind}. */
public final class ListLoader implements Runnable {
  /**
   * Selects the branch in run: 0, 1, or anything else for the default. Objects of the wrong type
   * for the chosen kind throw ClassCastException there.
   */
  public final int kind;
  public final Object target;
  public final Object payload;
  public final Object extra;
  public ListLoader(Object target, Object payload, Object extra, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
    this.extra = extra;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        // Handle the response of the update check
        MainActivity activity = (MainActivity) target;
        String content = (String) payload;
        URL url = (URL) extra;
        // The remote number is compared with this fixed value: latest 75 shows the dialog, while
        // 74 or less shows only the toast.
        int localVersion=74;
        int remoteVersion=0;
        try {
          JSONObject response = new JSONObject(content);
          remoteVersion = response.getInt("latest");
          if (remoteVersion <= localVersion) {
            Toast.makeText(activity, "已经是最新版了", Toast.LENGTH_SHORT).show();
          }
          if (remoteVersion > localVersion) {
            // Reads the entry keyed by the remote number as a string, e.g. versions["75"]. If it
            // or a field is missing, the JSONException skips the dialog and is only printed.
            JSONObject versionObj = response
                    .getJSONObject("versions")
                    .getJSONObject(String.valueOf(remoteVersion));
            String updateVer = versionObj.getString("versionname");
            AlertDialog.Builder updatePrompt = new AlertDialog.Builder(activity);
            updatePrompt.setTitle("检测到新版本");
            String changes = versionObj.getString("changes");
            updatePrompt.setMessage(
                    updateVer
                            + "\n"
                            + "主要更新内容:"
                            + "\n"
                            + changes);
            OpenUrlClickListener listener = new OpenUrlClickListener(activity, url, versionObj);
            updatePrompt.setPositiveButton("浏览器下载", listener);
            updatePrompt.setNegativeButton("取消", NoOpClickListener.INSTANCE);
            updatePrompt.show();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      }

      case 1: {
        AppListAdapter adapter = (AppListAdapter) target;
        AppListFragment fragment = (AppListFragment) payload;
        List<?> toggledApps = (List<?>) extra;
        List<AppEntry> toggledList = (List<AppEntry>) toggledApps;
        // The observer is bound to the fragment's lifecycle, so updates stop once the fragment is
        // destroyed.
        adapter.viewModel.getApps().observe(fragment, new ResetPreferenceHandler(adapter, toggledList));
        break;
      }

      default: {
        AppListFragment fragment = (AppListFragment) target;
        AppListViewModel viewModel = (AppListViewModel) payload;
        Handler mainHandler = (Handler) extra;
        List<AppEntry> observed = viewModel.getApps().getValue();
        fragment.apps = observed;
        // Holds the list's lock while the adapter is built from it. A null from getValue() makes
        // synchronized throw NullPointerException, and the break inside leaves the switch after
        // the lock is released.
        synchronized (observed) {
          fragment.adapter = new AppListAdapter(fragment.apps, fragment, false);
          mainHandler.post(new MainThreadPoster(fragment, 2));
          break;
        }
      }
    }
  }
}
