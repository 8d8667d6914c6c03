package app.freezer;

import android.os.Handler;

/** Handles the hooks' event messages on their worker thread. */
public interface HookDispatcher extends Handler.Callback {
}
