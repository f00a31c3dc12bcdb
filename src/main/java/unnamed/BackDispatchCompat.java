/*
 * API 33 and later: registers the shell's back callback with the activity's dispatcher.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public final class BackDispatchCompat {
    private BackDispatchCompat() {}

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
