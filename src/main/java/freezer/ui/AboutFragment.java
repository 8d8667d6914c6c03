package freezer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

import bindings.AboutBinding;

import java.util.concurrent.Executors;

public class AboutFragment extends Fragment {

    public static final int DEFAULT_FLAG;
    /**
     * Bound to the main looper so background tasks can post view updates here.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void K(Bundle savedInstanceState) {
        super.K(savedInstanceState);
    }

    @Override
    public View L(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int bindingFlag = AboutBinding.BINDING_FLAG;
        DataBindingComponent defaultComponent = DataBindingUtil.a;
        AboutBinding binding = (AboutBinding) DataBindingUtil.a(ViewDataBinding.j(null),
                inflater.inflate(2131492910, container, false), 2131492910);
        binding.versionText.setText("1.0.14-9570283");

        // Waiting on the config status blocks, so it runs on a background thread, never on the
        // main thread.
        Executors.newSingleThreadExecutor().execute(new LoadTask(this, binding, 0));
        return binding.f;
    }

    static {
        DEFAULT_FLAG = 0;
    }
}
