/*
 * Exposes saveToGallery to page JavaScript; since these calls arrive on a WebView background
 * thread, each request becomes a SaveGalleryTask posted to the UI thread.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.nordania.app.MainActivity;

public final class SaveGalleryBridge {
    public final MainActivity activity;

    public SaveGalleryBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveToGallery(String url, String kind, String fileName, String callbackId) {
        SaveGalleryTask task = new SaveGalleryTask(this, url, kind, fileName, callbackId);
        this.activity.runOnUiThread(task);
    }
}
