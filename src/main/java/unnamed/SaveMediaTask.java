/*
 * Calls downloadToGallery and posts the outcome to the UI thread as a SaveResultCallback, with
 * outcome 0 on success and 1 on any thrown error.
 */
package unnamed;

import android.text.TextUtils;

import com.nordania.app.MainActivity;

import java.util.Locale;

public final class SaveMediaTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final boolean isVideo;
    public final String fileName;
    public final String callbackId;

    public SaveMediaTask(MainActivity activity, String url, boolean isVideo, String fileName, String callbackId) {
        this.activity = activity;
        this.url = url;
        this.isVideo = isVideo;
        this.fileName = fileName;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            activity.downloadToGallery(url, fileName, isVideo);
            String msg = isVideo ? "视频已保存到相册" : "已保存到相册";
            activity.runOnUiThread(new SaveResultCallback(activity, callbackId, msg, (byte)0));
        } catch (Throwable throwable) {
            // Failure text mapping: an empty or null message becomes a generic failure; messages
            // mentioning cert, ssl or handshake get a connection error text; for videos only,
            // enospc or space gives an out-of-storage text. "No space left on device" for an image
            // passes through unchanged.
            String msg = throwable.getMessage();
            if (TextUtils.isEmpty(msg)) msg = "保存失败";
            // Locale.US keeps lowercasing independent of the device language, e.g. a Turkish
            // locale.
            String lowerMsg = msg.toLowerCase(Locale.US);
            if (lowerMsg.contains("cert") || lowerMsg.contains("ssl") || lowerMsg.contains("handshake")) {
                msg = "下载失败：安全连接异常";
            } else if (isVideo && (lowerMsg.contains("enospc") || lowerMsg.contains("space"))) {
                msg = "存储空间不足，无法保存视频";
            }
            activity.runOnUiThread(new SaveResultCallback(activity, callbackId, msg, (byte)1));
        }
    }
}
