/*
 * Delivers a save result to page JavaScript through callJsCallback, reporting success or failure
 * with the given message.
 */
package unnamed;

import com.nordania.app.MainActivity;

public final class SaveResultCallback implements Runnable {
    /**
     * Only 0 means success; any other value, such as the 1 SaveMediaTask passes for errors,
     * reports failure.
     */
    public final byte outcome;
    public final MainActivity activity;
    public final String callbackId;
    public final String message;

    public SaveResultCallback(MainActivity activity, String callbackId, String message, byte outcome) {
        this.outcome = outcome;
        this.activity = activity;
        this.callbackId = callbackId;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.outcome) {
            case 0: {
                activity.callJsCallback(callbackId, message, true);
                break;
            }
            default: {
                activity.callJsCallback(callbackId, message, false);
                break;
            }
        }
    }
}
