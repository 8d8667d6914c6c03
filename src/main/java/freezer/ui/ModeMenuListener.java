/*
 * When an app row is tapped, opens a dialog listing the freeze modes and hands the choice, with
 * the tapped row's holder, to ModeDialogListener.
 */
package freezer.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class ModeMenuListener implements View.OnClickListener {
    public final AppListAdapter owner;
    public final AppListAdapter.AppViewHolder holder;

    public ModeMenuListener(AppListAdapter owner, AppListAdapter.AppViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        AppListAdapter owner = this.owner;
        AppListAdapter.AppViewHolder holder = this.holder;

        // Let the user pick a freeze mode for this app
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.getActivity());
        String[] modes = AppListAdapter.freezeModes;
        ModeDialogListener listener = new ModeDialogListener(owner, holder);
        // The items are freezeModes in order, so the picked index equals the mode value stored
        // later.
        builder.setItems(modes, listener);
        builder.show();
    }
}
