/*
 * Inflates the about screen and fills the version label. It then starts a background wait for
 * config status, whose result is posted back to the UI through the main-looper handler.
 */
package freezer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import bindings.AboutBinding;
import com.github.f19f.milletts.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AboutFragment extends Fragment {

    /**
     * LoadTask mode 0 uses this main-looper handler to get back onto the UI thread after its wait.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AboutBinding binding = AboutBinding.bind(inflater.inflate(R.layout.about, container, false));
        binding.versionText.setText("1.0.14-9570283");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new LoadTask(this, binding, 0));
        // shutdown still lets the queued LoadTask run; it only lets the single worker thread end
        // once that task finishes.
        executor.shutdown();
        return binding.root;
    }
}
