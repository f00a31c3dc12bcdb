/*
 * A system back gesture or key on API 33 and later goes through MainActivity's back navigation.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.nordania.app.MainActivity;

public final class BackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBackNavigation();
    }
}
