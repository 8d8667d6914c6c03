package freezer.ui;

import android.content.DialogInterface;

/** The reset dialog's cancel: the settings stay as they are. */
public final class ResetCancelListener implements DialogInterface.OnClickListener {
    public final SettingsFragment owner;

    public ResetCancelListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only closes the dialog; no setting is changed or saved.
        dialogInterface.dismiss();
    }
}
