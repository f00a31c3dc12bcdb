/*
 * Runs on the UI thread to answer a page's WebView permission request by mapping capture resources
 * to Android runtime permissions. When the mapped permissions are already held, the camera and
 * microphone resources are granted at once. Otherwise the request is parked on MainActivity
 * together with its resources, and the missing permissions are requested with code 1002.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.nordania.app.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// 在主线程处理网页的摄像头/麦克风权限请求
public final class PermissionGrantTask implements Runnable {

    public final ShellChromeClient owner;
    public final PermissionRequest request;

    public PermissionGrantTask(ShellChromeClient owner, PermissionRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        if (request == null) return;
        String[] resources = request.getResources();
        if (resources == null || resources.length == 0) {
            request.deny();
            return;
        }
        // The LinkedHashSet drops duplicates and keeps request order. Resources other than video
        // and audio capture are left out and never granted. Example: VIDEO, AUDIO and a MIDI
        // resource give CAMERA and RECORD_AUDIO, and only the two capture resources are granted.
        Set<String> requiredAndroidPermissions = new LinkedHashSet<>();
        List<String> requestedWebResources = new ArrayList<>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                requiredAndroidPermissions.add(Manifest.permission.CAMERA);
                requestedWebResources.add(resource);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                requiredAndroidPermissions.add(Manifest.permission.RECORD_AUDIO);
                requestedWebResources.add(resource);
            }
        }
        if (requestedWebResources.isEmpty()) { request.deny(); return; }
        List<String> missingPermissions = new ArrayList<>();
        for (String p : requiredAndroidPermissions) {
            if (CompatReflection.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(p);
        }
        String[] grantedResources = requestedWebResources.toArray(new String[0]);
        if (missingPermissions.isEmpty()) { request.grant(grantedResources); return; }
        // Only one request can be parked at a time, so the older one is denied before it is
        // replaced.
        if (activity.pendingPermissionRequest != null) activity.pendingPermissionRequest.deny();
        activity.pendingPermissionRequest = request;
        activity.pendingResources = grantedResources;
        activity.requestPermissions(missingPermissions.toArray(new String[0]), MainActivity.PERMISSION_REQUEST_CODE);
    }
}
