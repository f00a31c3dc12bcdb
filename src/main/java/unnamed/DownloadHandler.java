/*
 * A download that the page starts is handed on to an app that opens its URL.
 */
package unnamed;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.nordania.app.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
            long contentLength) {
        activity.openExternalLink(Uri.parse(url));
    }
}
