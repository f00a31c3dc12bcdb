/*
 * Routes the WebView's permission and file-chooser callbacks into MainActivity, whose fields hold
 * the parked permission request, its resources, the chooser callback and the chooser parameters.
 * Permission requests go to PermissionGrantTask on the UI thread. File choosing either launches a
 * picker with code 1001 or, for capture, first checks camera and microphone permissions and
 * requests any missing ones with code 1003.
 */
package unnamed;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.nordania.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

// 重写 WebChromeClient，处理权限与文件选择回调
public final class ShellChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public ShellChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        activity.runOnUiThread(new PermissionGrantTask(this, request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Clears the parked request only when it is the one being cancelled, so a newer parked
        // request is kept.
        if (activity.pendingPermissionRequest == request) { activity.pendingPermissionRequest = null; activity.pendingResources = null; }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Any earlier chooser callback is answered with null first, so that page is not left
        // waiting.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        activity.cameraImageUri = null;
        activity.pendingChooserParams = null;
        final boolean captureRequested = params != null && params.isCaptureEnabled();
        if (!captureRequested) {
            try { activity.startActivityForResult(MainActivity.buildPickerIntent(params), MainActivity.FILE_CHOOSER_REQUEST); }
            catch (ActivityNotFoundException notFound) { try { activity.startActivityForResult(params.createIntent(), MainActivity.FILE_CHOOSER_REQUEST); } catch (Exception fallback) { activity.finishFileChooser("未找到可用的图库应用"); return false; } }
            catch (Exception ex) { activity.finishFileChooser("无法打开文件选择"); return false; }
            return true;
        }
        boolean videoCapture = MainActivity.isVideoOnly(params);
        List<String> missingPermissions = new ArrayList<>();
        if (CompatReflection.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(Manifest.permission.CAMERA);
        // Camera permission is always checked for capture; microphone permission is checked only
        // when isVideoOnly is true.
        if (videoCapture && CompatReflection.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        if (missingPermissions.isEmpty()) {
            try { activity.startActivityForResult(activity.createCaptureIntent(params), MainActivity.FILE_CHOOSER_REQUEST); }
            catch (ActivityNotFoundException notFound) { activity.finishFileChooser("未找到可用的相机应用"); }
            catch (Exception ex) { activity.finishFileChooser("无法打开相机"); }
            // Launch failures are reported through finishFileChooser, but true is still returned.
            return true;
        }
        activity.pendingChooserParams = params;
        activity.requestPermissions(missingPermissions.toArray(new String[0]), MainActivity.CAMERA_PERMISSION_REQUEST);
        return true;
    }
}
