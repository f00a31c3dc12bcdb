/*
 * Starts a gallery save requested from JavaScript. An empty URL is reported back through the
 * callback as a failure. The save goes ahead at once when the write permission is not needed or
 * already granted. Otherwise the request is kept on the activity and storage permission is
 * requested.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordania.app.MainActivity;

public final class SaveGalleryTask implements Runnable {
    public final SaveGalleryBridge bridge;
    public final String url;
    public final String kind;
    public final String fileName;
    public final String callbackId;

    public SaveGalleryTask(SaveGalleryBridge bridge, String url, String kind, String fileName, String callbackId) {
        this.bridge = bridge;
        this.url = url;
        this.kind = kind;
        this.fileName = fileName;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        MainActivity activity = this.bridge.activity;
        if (TextUtils.isEmpty(url)) {
            activity.callJsCallback(this.callbackId, "媒体地址无效", false);
            return;
        }
        // From Android 10 (Q) the write permission is not checked; below it, the save proceeds
        // only if it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || CompatReflection.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            activity.saveMediaToGallery(url, this.kind, this.fileName, this.callbackId);
            return;
        }
        // The request is stored on the activity so it outlives this task while the permission
        // dialog is open; a second request before the answer replaces these values.
        activity.pendingDownloadUrl = url;
        activity.pendingDownloadKind = this.kind;
        activity.pendingDownloadFileName = this.fileName;
        activity.pendingDownloadCallback = this.callbackId;
        Toast.makeText(activity, "需要存储权限才能保存到相册", Toast.LENGTH_SHORT).show();
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MainActivity.DOWNLOAD_PERMISSION_REQUEST);
    }
}
