package app.ui;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    /**
     * Shared stateless instance for a dialog button that should do nothing beyond the dialog's own
     * handling of the click.
     */
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    /**
     * The callback method invoked with the {@link DialogInterface} and the {@code i} value
     * identifying which dialog button was clicked.
     *
     * @param dialogInterface the {@link DialogInterface} that received the click.
     * @param i   the {@link AlertDialog}'s static integer constant identifier for
     *               the clicked button, or the list position of a list item.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
    }

}
