/*
 * Tests the page's save-to-gallery call end to end against a local HTTP server. The bridge queues
 * the download on the activity's IO executor. The file is written through MediaStore insert and
 * update statements that the shadow content resolver records. The result reaches the page as an
 * evaluated script that calls the named callback with a success flag and a message. The server
 * serves a byte array at /img, a redirect from /moved to /img, a self-redirect at /loop, an empty
 * 200 at /empty and 404 everywhere else. A test must let the IO queue finish, then run what it
 * posted to the main thread, and only then read the script.
 */
package com.nordania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import unnamed.SaveGalleryBridge;

@RunWith(RobolectricTestRunner.class)
public class SaveGalleryTest {
    /**
     * This is the body served at /img. Its length is sent as the content length, and the bytes
     * that MediaStore receives are compared with it byte for byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    HttpServer server;
    String base;
    MainActivity activity;
    SaveGalleryBridge bridge;
    ShadowContentResolver resolver;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/img")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, PNG.length);
                exchange.getResponseBody().write(PNG);
            } else if (path.equals("/moved") || path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", path.equals("/moved") ? "/img" : "/loop");
                // A length of -1 sends headers with no body. /loop points at itself, so following
                // redirects never reaches a file.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // /empty answers 200 with nothing in it, which drives the empty-file failure; any
                // other path answers 404.
                exchange.sendResponseHeaders(path.equals("/empty") ? 200 : 404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // The bridge is the object the activity registered under AxhBridge, and the resolver
        // shadow records every insert and update.
        bridge = (SaveGalleryBridge) shadowOf(activity.webView).getJavascriptInterface("AxhBridge");
        resolver = shadowOf(activity.getContentResolver());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Waits for the save queue, then runs what it posted to the main thread. */
    void settle() throws Exception {
        // Waiting on an empty task queued behind the save serves as a barrier for the IO queue.
        // Idling the main looper afterwards runs the callback script that the save posted.
        activity.ioExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Parks a save as SaveGalleryTask does below API 29 while storage permission is asked. */
    void park() {
        // Fills the four pending fields that the storage permission result handler reads back.
        activity.pendingDownloadUrl = base + "/img";
        activity.pendingDownloadKind = "image";
        activity.pendingDownloadFileName = "later.png";
        activity.pendingDownloadCallback = "onSaved";
    }

    /** Runs the page's call, waits for the save queue and the main thread, gives the callback script. */
    String save(String url, String kind, String name) throws Exception {
        // onSaved is the callback name. The assertions read its arguments out of the last
        // evaluated script.
        bridge.saveToGallery(url, kind, name, "onSaved");
        settle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Each successful save adds one insert, so the newest one describes the most recent save.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void saveToGalleryDownloadsIntoMediaStoreAndCallsThePageBack() throws Exception {
        // An empty URL fails before any download starts, with a false flag and an error message.
        assertTrue(save("", "image", "a.jpg").contains("__fn(false,\"媒体地址无效\")"));

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // A stream is registered for the URI the first insert is expected to return, which
        // captures the written bytes. The save then reaches /img only through the /moved redirect.
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), written);
        assertTrue(save(base + "/moved", "image", " my photo?.png ").contains("__fn(true,\"已保存到相册\")"));
        assertArrayEquals(PNG, written.toByteArray());
        ContentValues row = lastInsert();
        // The name " my photo?.png " is trimmed, and its space and its question mark each become
        // an underscore, giving my_photo_.png.
        assertEquals("my_photo_.png", row.getAsString("_display_name"));
        assertEquals("image/png", row.getAsString("mime_type"));
        // Images go under Pictures/ExampleShell. A later update sets is_pending to 0, and the
        // gallery_save cache folder is left empty afterwards.
        assertEquals("Pictures/ExampleShell", row.getAsString("relative_path"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
        assertEquals(0, new File(activity.getCacheDir(), "gallery_save").list().length);
    }

    @Test
    public void downloadFailuresReachThePageAsMessages() throws Exception {
        // A 404 yields a message that carries the status code. The loop and empty cases each fail
        // with a message of their own, and none of the three makes an insert.
        assertTrue(save(base + "/missing", "image", "a.jpg").contains("__fn(false,\"下载失败(404)\")"));
        assertTrue(save(base + "/loop", "image", "a.jpg").contains("下载失败：重定向异常"));
        assertTrue(save(base + "/empty", "image", "a.jpg").contains("下载失败：文件为空"));
        assertEquals(0, resolver.getInsertStatements().size());
    }

    @Test
    public void fileNameAndTypeRules() throws Exception {
        // The kind is matched without regard to case. For a video, clip.avi keeps its extension
        // and gains .mp4, with video/mp4 and a DCIM folder, even though the served bytes are the
        // image body.
        save(base + "/img", "VIDEO", "clip.avi");
        assertEquals("clip.avi.mp4", lastInsert().getAsString("_display_name"));
        assertEquals("video/mp4", lastInsert().getAsString("mime_type"));
        assertEquals("DCIM/ExampleShell", lastInsert().getAsString("relative_path"));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("视频已保存到相册"));
        // A name without an extension gets .jpg. A name that is only an extension is replaced by a
        // generated image-<digits>.jpg name.
        save(base + "/img", "image", "noext");
        assertEquals("noext.jpg", lastInsert().getAsString("_display_name"));
        save(base + "/img", "image", ".hidden");
        assertTrue(lastInsert().getAsString("_display_name").matches("image-\\d+\\.jpg"));

        // The header type is trimmed, lowercased and cut at the semicolon. text/html gives way to
        // the name's .webp extension, and application/pdf is kept over a .png name. A video save
        // takes .mov over an image header. guessMimeType falls back to image/jpeg when the
        // extension is unknown.
        assertEquals("image/png", MainActivity.resolveMimeType(" Image/PNG; charset=x", "a.jpg", false));
        assertEquals("image/webp", MainActivity.resolveMimeType("text/html", "a.webp", false));
        assertEquals("application/pdf", MainActivity.resolveMimeType("application/pdf", "a.png", false));
        assertEquals("video/quicktime", MainActivity.resolveMimeType("image/png", "v.mov", true));
        assertEquals("image/jpeg", MainActivity.guessMimeType("x.bin", false));
    }

    @Test
    public void callbackNamesMustBeIdentifiersAndMessagesAreEscaped() {
        // A callback name that is not an identifier is never put into the evaluated script.
        activity.callJsCallback("bad-name", "x", true);
        assertFalse(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("bad-name"));
        // $cb counts as an identifier. The expected script looks it up on window first and calls
        // it only if it is a function. The quote and the backslash are escaped, and the newline
        // becomes a space.
        activity.callJsCallback("$cb", "a\"b\\\nc", false);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript()
                .contains("window.$cb||$cb;if(typeof __fn==='function')__fn(false,\"a\\\"b\\\\ c\")"));
    }

    @Test
    public void aSaveParkedForStoragePermissionIsReplayedOrRefused() throws Exception {
        park();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // 1004 is the storage request code. A denial calls the parked callback with false and
        // clears the parked URL.
        activity.onRequestPermissionsResult(1004, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript()
                .contains("__fn(false,\"需要存储权限才能保存到相册\")"));
        assertNull(activity.pendingDownloadUrl);

        park();
        // With the permission granted on the application, a granted result replays the parked
        // save, which then inserts under the parked name later.png.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1004, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("later.png", lastInsert().getAsString("_display_name"));
    }
}
