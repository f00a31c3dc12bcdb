/*
 * Leaves the WebView's context menu empty, so a long press shows none.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

public final class ContextMenuBlocker implements View.OnCreateContextMenuListener {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
    }
}
