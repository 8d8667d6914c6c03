/*
 * Dialog button listener that opens a page in a viewer activity, with the address built from a
 * stored URL and a JSON object.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.github.f19f.milletts.MainActivity;

import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenUrlClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final URL url;
    public final JSONObject data;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        URL url = this.url;
        JSONObject data = this.data;
        Objects.requireNonNull(activity);
        try {
            Uri parse = Uri.parse(url.getProtocol() + "://" + url.getHost() + data.getString("path"));
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(parse);
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OpenUrlClickListener(final MainActivity activity, final URL url, final JSONObject data) {
        this.activity = activity;
        this.url = url;
        this.data = data;
    }
}
