/*
 * API 30 and later: the window stops fitting system windows, so content draws behind the bars.
 */
package unnamed;

import android.view.Window;

public final class InsetsCompat {
    private InsetsCompat() {}

    public static void applyEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
