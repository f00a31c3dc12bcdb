/*
 * Tests the WebChromeClient that MainActivity installs. It covers file chooser intents and how
 * their results reach the page's callback, and camera capture together with its runtime permission
 * prompts. It also covers page permission requests that are granted, parked, replaced or
 * cancelled. Answers come back through the activity's onActivityResult and its permission result
 * path, driven by Robolectric shadows. Request codes 1001 (chooser), 1002 (page permission) and
 * 1003 (capture permission) match each prompt to its answer. start() builds a fresh resumed
 * activity for every test.
 */
package com.nordania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellChromeClientTest {
    MainActivity activity;
    WebChromeClient client;
    Object chosen;
    /**
     * Records what the chooser hands back. Tests set chosen to a marker string first, so an answer
     * of null can be told apart from no answer at all.
     */
    ValueCallback<Uri[]> callback = value -> chosen = value;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        client = shadowOf(activity.webView).getWebChromeClient();
    }

    /** Answers the activity's last permission prompt the way the system delivers it. */
    void answer(int... results) {
        // The permission prompt is recorded as an activity started for a result. Replying with the
        // asked names and the given results delivers them to the activity as a permission result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Builds chooser parameters from the arguments: mode 1 is the platform's multiple-open mode
     * and 0 a single open. createIntent is a plain GET_CONTENT intent.
     */
    static FileChooserParams params(final int mode, final boolean capture, final String... types) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    /**
     * A permission request that records which resources were granted, or that deny was called.
     */
    static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void chooserHandsBackThePickedUriOrNullOnCancel() {
        assertTrue(client.onShowFileChooser(activity.webView, callback, params(0, false, "image/*")));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        Uri second = Uri.parse("content://media/external/images/media/6");
        Intent multiple = new Intent();
        // Robolectric has no WebView provider; FileChooserParams.parseResult reads the device
        // WebView's statics, which hand back the result intent's URI, or null when it has none.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> ((Intent) args[1]).getData() == null ? null
                        : new Uri[]{((Intent) args[1]).getData()});
        // The provider set here is static and global, so the finally block must clear it, or any
        // later test would see it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                        (proxy, method, args) -> statics));
        try {
            activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[]{picked}, (Uri[]) chosen);
            // A multiple pick lists its files in the ClipData and may leave the data URI empty.
            multiple.setClipData(ClipData.newRawUri("", picked));
            multiple.getClipData().addItem(new ClipData.Item(second));
            // In multiple mode the result has no data URI, yet both URIs come back in ClipData
            // order.
            client.onShowFileChooser(activity.webView, callback, params(1, false, "image/*"));
            activity.onActivityResult(1001, Activity.RESULT_OK, multiple);
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertArrayEquals(new Uri[]{picked, second}, (Uri[]) chosen);

        chosen = "unanswered";
        // A cancelled pick hands null to the callback and clears the activity's pending callback.
        client.onShowFileChooser(activity.webView, callback, params(1, false, ".pdf"));
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(chosen);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void pickerRules() {
        Intent video = MainActivity.buildPickerIntent(params(1, false, " .MP4 ", "video/webm"));
        assertEquals("video/*", video.getType());
        assertTrue(video.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("image/*", MainActivity.buildPickerIntent(params(0, false, " IMAGE/JPEG ")).getType());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, MainActivity.buildPickerIntent(params(0, false, "image/*", ".pdf")).getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, MainActivity.buildPickerIntent(params(0, false, "image/*", "*/*")).getAction());
        // An empty accept type among video types means the chooser is not video-only.
        assertFalse(MainActivity.isVideoOnly(params(0, false, "video/*", "")));

        chosen = "unanswered";
        // Opening a second chooser while one is still pending answers the first callback with
        // null.
        client.onShowFileChooser(activity.webView, callback, params(0, false));
        client.onShowFileChooser(activity.webView, value -> { }, params(0, false));
        assertNull(chosen);
    }

    @Test
    public void captureUsesAFileProviderUriOnceTheCameraIsAllowed() {
        // With CAMERA held, image capture starts at once with an output URI under the app's
        // FileProvider authority. A RESULT_OK without an intent still returns that URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.onShowFileChooser(activity.webView, callback, params(0, true, "image/*"));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.nordania.app.fileprovider", output.getAuthority());
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, (Uri[]) chosen);

        // Video capture also needs RECORD_AUDIO, which is asked under code 1003. A denial answers
        // null and shows a toast.
        client.onShowFileChooser(activity.webView, callback, params(0, true, "video/*"));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(chosen);
        assertEquals("需要摄像头权限才能拍照", ShadowToast.getTextOfLatestToast());

        // Once the audio permission is granted, the video capture intent is started.
        client.onShowFileChooser(activity.webView, callback, params(0, true, "video/*"));
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pagePermissionsAreGrantedWhenHeldElseParkedAndAnswered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Because the camera is held, only the video resource is granted and MIDI sysex is
        // dropped.
        Request held = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX);
        client.onPermissionRequest(held);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, held.granted);

        Request audio = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio without the permission parks the request and asks under code 1002. Granting then
        // grants the resource and clears the parked slot.
        client.onPermissionRequest(audio);
        assertSame(audio, activity.pendingPermissionRequest);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void permissionRulesForDenialReplacementAndCancel() {
        Request midiOnly = new Request(PermissionRequest.RESOURCE_MIDI_SYSEX);
        // A request made up only of unsupported resources is denied at once.
        client.onPermissionRequest(midiOnly);
        assertTrue(midiOnly.denied);

        Request first = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request second = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A second request that arrives while one is parked denies the first. A denied answer then
        // denies the second as well and shows a toast.
        client.onPermissionRequest(first);
        client.onPermissionRequest(second);
        assertTrue(first.denied);
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(second.denied);
        assertEquals("需要摄像头/麦克风权限才能使用通话或录音", ShadowToast.getTextOfLatestToast());

        Request cancelled = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(cancelled);
        // Cancelling a different request leaves the parked one in place. Cancelling the parked one
        // clears both it and its pending resources.
        client.onPermissionRequestCanceled(new Request());
        assertSame(cancelled, activity.pendingPermissionRequest);
        client.onPermissionRequestCanceled(cancelled);
        assertNull(activity.pendingPermissionRequest);
        assertNull(activity.pendingResources);
    }
}
