/*
 * Hosts a full-screen WebView over a splash image and loads a bundled page from the appassets
 * host. The page works through helpers that are handed this activity, and comes back through its
 * public methods: file choosing (gallery picker, document picker or camera, finished in
 * onActivityResult), runtime permissions parked in pending fields and resumed in
 * onRequestPermissionsResult, and gallery saves queued on a single-thread executor.
 * downloadToGallery fetches a URL into the cache and then copies it to MediaStore on API 29 and
 * later, or to a public directory below that. Results reach the page as JavaScript run by
 * callJsCallback, and onDestroy releases every pending request before destroying the WebView.
 */
package com.nordania.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ShellChromeClient;
import unnamed.ShellWebViewClient;
import unnamed.PluginEntry;
import unnamed.ActivityBridge;
import unnamed.CompatReflection;
import unnamed.InsetsCompat;
import unnamed.PluginAdapter;
import unnamed.PluginRegistry;
import unnamed.BackDispatchCompat;
import unnamed.DownloadHandler;
import unnamed.ContextMenuBlocker;
import unnamed.BackCallback;
import unnamed.SaveMediaTask;
import unnamed.InsetsListener;
import unnamed.SaveGalleryBridge;

public class MainActivity extends Activity {

    /**
     * Shared by the picker and the camera capture, so onActivityResult handles both through one
     * branch.
     */
    public static final int FILE_CHOOSER_REQUEST = 1001;
    /**
     * Request code for camera or microphone permissions asked for on behalf of a web
     * PermissionRequest.
     */
    public static final int PERMISSION_REQUEST_CODE = 1002;
    public static final int CAMERA_PERMISSION_REQUEST = 1003;
    /**
     * Request code for the storage permission a gallery save waits on; the save is replayed from
     * the pending download fields.
     */
    public static final int DOWNLOAD_PERMISSION_REQUEST = 1004;
    public static final int NO_FLAGS = 0;
    /**
     * Window in milliseconds within which a second back press at the root page finishes the
     * activity.
     */
    private static final long BACK_PRESS_THRESHOLD_MS = 2000L;
    /**
     * Name the page sees on window; the same name is used to remove the interface in onDestroy.
     */
    private static final String BRIDGE_NAME = "AxhBridge";
    private static final String CAPTURE_CACHE_DIR_NAME = "webview_capture";
    private static final String DOWNLOAD_CACHE_DIR_NAME = "gallery_save";
    /**
     * Folder created under DCIM for videos and under Pictures for images, on both save paths.
     */
    private static final String GALLERY_SUBDIR = "ExampleShell";

    public static Intent buildPickerIntent(FileChooserParams fileChooserParams) {
        if (acceptsAllTypes(fileChooserParams)) {
            return buildDocumentIntent(fileChooserParams);
        }
        // A filter cannot be both video-only and image-only, so when this is true the image scan
        // below cannot also succeed.
        boolean videoOnly = isVideoOnly(fileChooserParams);
        boolean imageOnly = false;
        if (fileChooserParams != null && !acceptsAllTypes(fileChooserParams)) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null) {
                boolean hasImage = false;
                boolean hasNonImage = false;
                for (String type : acceptTypes) {
                    // Entries are trimmed and lowercased, so " IMAGE/JPEG " counts as an image
                    // type.
                    String normalized = type == null ? "" : type.trim().toLowerCase();
                    if (!TextUtils.isEmpty(normalized) && !"*/*".equals(normalized)) {
                        if (normalized.startsWith("image/")
                                || "image".equals(normalized)
                                || normalized.equals(".jpg")
                                || normalized.equals(".jpeg")
                                || normalized.equals(".png")
                                || normalized.equals(".gif")
                                || normalized.equals(".webp")
                                || normalized.equals(".bmp")
                                || normalized.equals(".heic")
                                || normalized.equals(".heif")
                                || normalized.equals(".image")) {
                            hasImage = true;
                        } else {
                            hasNonImage = true;
                        }
                    }
                }
                // One image entry is enough only if no other non-empty entry is present; a single
                // ".pdf" makes the filter mixed.
                imageOnly = hasImage && !hasNonImage;
            }
        }
        // Only a pure image or pure video filter opens the gallery picker
        if (!imageOnly && !videoOnly) {
            return buildDocumentIntent(fileChooserParams);
        }
        String mimeType = videoOnly ? "video/*" : "image/*";
        Uri uri = videoOnly ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        intent.setType(mimeType);
        // MODE_OPEN_MULTIPLE is passed on as the allow-multiple extra.
        if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    public static Intent buildDocumentIntent(FileChooserParams fileChooserParams) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * The web history is walked first; only at its root does the double-press rule apply. With a
     * first press at 10000 ms and a second at 11500 ms, the gap of 1500 is under 2000, so the
     * activity finishes; a gap of 2500 only stores the new time and shows the hint again.
     */
    public final void handleBackNavigation() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (now - lastBackPressTime < BACK_PRESS_THRESHOLD_MS) {
            finish();
        } else {
            lastBackPressTime = now;
            Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs window[callbackName](success, message) in the page. The name has to be a plain
     * JavaScript identifier because it is pasted into the script unquoted; any other name is
     * dropped silently.
     */
    public final void callJsCallback(String callbackName, String message, boolean success) {
        if (webView == null || TextUtils.isEmpty(callbackName)) {
            return;
        }
        if (!callbackName.matches("^[A-Za-z_$][\\w$]*$")) {
            return;
        }
        // Backslashes are escaped before quotes, otherwise the backslash added for each quote
        // would be doubled; line breaks become spaces because a quoted JavaScript string cannot
        // span lines. For a"b the page receives the literal "a\"b".
        String safe = message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
        // The window property is tried first, then the bare name; a name that does not exist
        // throws a ReferenceError, which the script's catch swallows.
        String script = "try{var __fn=window." + callbackName + "||" + callbackName + ";"
                + "if(typeof __fn==='function')__fn(" + (success ? "true" : "false")
                + ",\"" + safe + "\")}catch(e){}";
        try {
            webView.evaluateJavascript(script, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Arguments are the media URL, the kind ("video" in any case selects video), the suggested
     * file name and the name of the page callback. Path separators, reserved characters and
     * whitespace runs become underscores, so " my photo?.png " becomes "my_photo_.png", and an
     * empty or dot-leading name falls back to a timestamped default.
     */
    public final void saveMediaToGallery(String url, String kind, String name, String callbackName) {
        // String.valueOf turns a null URL into the text "null" rather than failing here.
        String mediaUrl = String.valueOf(url);
        boolean isVideo = "video".equalsIgnoreCase(String.valueOf(kind));
        String normalizedName = name == null ? "" : name.trim();
        normalizedName = normalizedName.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        String fileName;
        if (normalizedName.isEmpty() || normalizedName.startsWith(".")) {
            fileName = isVideo ? "video-" + System.currentTimeMillis() + ".mp4"
                    : "image-" + System.currentTimeMillis() + ".jpg";
        } else {
            fileName = normalizedName;
        }
        if (!fileName.contains(".")) {
            fileName += isVideo ? ".mp4" : ".jpg";
        }
        // Only videos have their extension checked; "clip.avi" becomes "clip.avi.mp4", while an
        // image named "a.txt" is kept as it is.
        if (isVideo && !fileName.toLowerCase(Locale.US).matches(".*\\.(mp4|mov|m4v|mkv|3gp|webm)$")) {
            fileName = fileName + ".mp4";
        }
        SaveMediaTask task = new SaveMediaTask(this, mediaUrl, isVideo, fileName, callbackName);
        // The single-thread executor runs saves one at a time, in the order they were queued, off
        // the main thread.
        ioExecutor.execute(task);
    }

    /**
     * Copies source into Pictures or DCIM under the gallery folder and asks the media scanner to
     * index it; downloadToGallery uses this below API 29.
     */
    public final void saveToPublicDirectory(File source, String displayName, String mime, boolean isVideo)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(
                isVideo ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES
        );
        if (dir == null) {
            throw new IOException("无法访问相册目录");
        }
        File galleryDir = new File(dir, GALLERY_SUBDIR);
        // isDirectory is checked last so that a folder created elsewhere between the exists and
        // mkdirs calls still counts as success.
        if (!galleryDir.exists() && !galleryDir.mkdirs() && !galleryDir.isDirectory()) {
            throw new IOException("无法创建相册目录，请检查存储权限");
        }
        File target = new File(galleryDir, displayName);
        // A name clash keeps the old file by putting the millisecond time before the extension,
        // e.g. "a.jpg" becomes "a-<millis>.jpg"; a dot at index 0 is treated as no extension.
        if (target.exists()) {
            int dot = displayName.lastIndexOf('.');
            String base = dot > 0 ? displayName.substring(0, dot) : displayName;
            String ext = dot > 0 ? displayName.substring(dot) : "";
            target = new File(galleryDir, base + "-" + System.currentTimeMillis() + ext);
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop; everything read before that
            // is written.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException error) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            throw error;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        String path = target.getAbsolutePath();
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{path}, new String[]{mime}, null);
        } catch (Throwable ignored) {
            // If scanFile throws, the older scan broadcast is sent instead; failures of either are
            // ignored because the file is already written.
            try {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(target)));
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Inserts a pending MediaStore row, streams source into it, then clears the pending flag;
     * downloadToGallery uses this on API 29 and later.
     */
    public final void saveViaMediaStore(File source, String displayName, String mime, boolean isVideo)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        // Display name, MIME type and relative path decide where and how the entry appears.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, isVideo
                ? Environment.DIRECTORY_DCIM + "/" + GALLERY_SUBDIR
                : Environment.DIRECTORY_PICTURES + "/" + GALLERY_SUBDIR);
        // While is_pending is 1 the entry stays hidden from other apps, so a half-written file
        // never shows in the gallery.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // date_added and date_modified are in seconds and datetaken in milliseconds; now =
        // 12345678 ms stores 12345 s for the first two.
        long seconds = now / 1000L;
        values.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, seconds);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        Uri collection;
        if (isVideo) {
            // The named primary volume is tried first; if that lookup throws, the generic external
            // URI is used.
            try {
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } catch (Throwable ignored) {
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        } else {
            try {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } catch (Throwable ignored) {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        }
        // A null row from the primary volume leads to one more insert into the generic collection
        // before giving up.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            uri = resolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("无法写入相册");
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("无法打开相册写入流");
            }
            in = new FileInputStream(source);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException error) {
            try {
                // The row inserted above is deleted so that a pending entry with partial content
                // is not left behind.
                resolver.delete(uri, null, null);
            } catch (Throwable ignored) {
            }
            throw error;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Publish the entry once the content is complete
        ContentValues published = new ContentValues();
        // Runs only after the full copy and close; an error thrown earlier leaves this step
        // unreached.
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{uri.toString()}, new String[]{mime}, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Plain URIs go out as ACTION_VIEW. intent: URIs are parsed, marked BROWSABLE and stripped of
     * component and selector, so only activities that accept browsable intents can match. A bad
     * intent URI or a missing handler shows a toast instead.
     */
    public final void openExternalLink(Uri uri) {
        try {
            Intent intent;
            if ("intent".equals(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException error) {
            Toast.makeText(this, "未找到可打开该链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads url into a temporary cache file, then hands it to the MediaStore or
     * public-directory save depending on the API level. The temporary file is deleted whether or
     * not the save succeeds.
     */
    public final void downloadToGallery(String url, String fileName, boolean isVideo) throws IOException {
        File cacheDir = new File(getCacheDir(), DOWNLOAD_CACHE_DIR_NAME);
        if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            throw new IOException("无法创建临时目录");
        }
        // The millisecond prefix keeps two downloads of the same file name from sharing one
        // temporary file.
        File tmp = new File(cacheDir, "dl-" + System.currentTimeMillis() + "-" + fileName);
        // Videos get a three-minute read timeout against one minute for images; connecting is
        // limited to 20 seconds for both.
        int readTimeout = isVideo ? 180000 : 60000;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        String mime;
        try {
            URL currentUrl = new URL(url);
            int redirects = 0;
            // Redirects are followed by hand, at most five times
            while (true) {
                conn = (HttpURLConnection) currentUrl.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(readTimeout);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "ExampleShell-Android");
                conn.setRequestProperty("Accept", "*/*");
                int code = conn.getResponseCode();
                // 301, 302, 303, 307 and 308 are handled alike: the request is repeated as a GET
                // on the new URL.
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    // Cleared so that the finally block does not disconnect the same connection
                    // twice.
                    conn = null;
                    // The sixth redirect, or one with no Location header, ends the download with
                    // an error.
                    if (TextUtils.isEmpty(loc) || ++redirects > 5) {
                        throw new IOException("下载失败：重定向异常");
                    }
                    currentUrl = new URL(currentUrl, loc);
                    continue;
                }
                // Codes of 400 and above fail; any other code that is not a redirect is read as
                // the body.
                if (code >= 400) {
                    throw new IOException("下载失败(" + code + ")");
                }
                in = conn.getInputStream();
                // The server's Content-Type is read before the body; when it is missing or
                // generic, the file name decides the type.
                mime = resolveMimeType(conn.getContentType(), fileName, isVideo);
                out = new FileOutputStream(tmp);
                byte[] buffer = new byte[8192];
                int read;
                long total = 0L;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    total += read;
                }
                out.flush();
                // A zero-byte body counts as a failure rather than saving an empty file.
                if (total <= 0) {
                    throw new IOException("下载失败：文件为空");
                }
                break;
            }
        } catch (IOException error) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw error;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // mime is always set once the loop exits normally; normalizing it a second time returns
        // the same value.
        String savedMime = resolveMimeType(mime, fileName, isVideo);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStore(tmp, fileName, savedMime, isVideo);
            } else {
                saveToPublicDirectory(tmp, fileName, savedMime, isVideo);
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_REQUEST) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        ValueCallback<Uri[]> callback = filePathCallback;
        Uri cameraImage = cameraImageUri;
        filePathCallback = null;
        cameraImageUri = null;
        if (callback == null) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // A cancelled chooser still completes the callback, with null, so the page learns that
            // no file was chosen.
            callback.onReceiveValue(null);
            return;
        }
        // Camera apps that write to EXTRA_OUTPUT may return no data intent; in that case the
        // prepared capture URI is the result.
        if (intent == null || intent.getData() == null) {
            if (cameraImage != null) {
                callback.onReceiveValue(new Uri[]{cameraImage});
                return;
            }
        }
        // parseResult reads only the result intent's data URI, so a multiple pick, which lists its
        // files in the ClipData, is read from there; an empty result still falls back to the
        // capture URI when one was prepared.
        Uri[] results = FileChooserParams.parseResult(resultCode, intent);
        ClipData picks = intent == null ? null : intent.getClipData();
        if (picks != null && picks.getItemCount() > 0) {
            results = new Uri[picks.getItemCount()];
            for (int i = 0; i < results.length; i++) {
                results[i] = picks.getItemAt(i).getUri();
            }
        }
        if ((results == null || results.length == 0) && cameraImage != null) {
            callback.onReceiveValue(new Uri[]{cameraImage});
        } else {
            callback.onReceiveValue(results);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On failure the method stops at once, so webView stays null and the null checks in the
        // other lifecycle methods skip it.
        if (!IntegrityGuard.verifyOrFinish(this)) {
            return;
        }

        // API 30 and later use InsetsCompat; older releases request the same layout behind the
        // bars through system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            InsetsCompat.applyEdgeToEdge(getWindow());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // The splash image is added first and the transparent WebView over it, so the splash shows
        // through until the page paints its own background.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.splash_bg));
        splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.splash_hero);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setAdjustViewBounds(false);
        root.addView(splashImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        root.setOnApplyWindowInsetsListener(new InsetsListener(this));
        setContentView(root);

        // Remote WebView debugging is turned on only when the app is built debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // A single plugin entry wraps an ActivityBridge for this activity; each entry is turned
        // into a PluginAdapter in the same order for the registry.
        ArrayList<PluginEntry> entries = new ArrayList<>();
        entries.add(new PluginEntry(new ActivityBridge(this)));
        ArrayList<PluginAdapter> adapters = new ArrayList<>();
        int size = entries.size();
        for (int index = 0; index < size; index++) {
            PluginEntry entry = entries.get(index);
            adapters.add(new PluginAdapter(entry.bridge));
        }
        pluginRegistry = new PluginRegistry(adapters);
        webView.setWebViewClient(new ShellWebViewClient(this));
        webView.setWebChromeClient(new ShellChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        webView.setOnCreateContextMenuListener(new ContextMenuBlocker());
        // The page reaches this object as window.AxhBridge; the same name is removed in onDestroy.
        webView.addJavascriptInterface(new SaveGalleryBridge(this), BRIDGE_NAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackDispatchCompat.registerBackCallback(
                    getOnBackInvokedDispatcher(),
                    new BackCallback(this)
            );
        }

        // A recreated activity restores the WebView history instead of reloading the start page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
        }
    }

    @Override
    public final void onDestroy() {
        // A parked web permission request is denied so the page is not left waiting after the
        // activity is gone.
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
            pendingPermissionRequest = null;
            pendingResources = null;
        }
        pendingChooserParams = null;
        pendingDownloadUrl = null;
        pendingDownloadKind = null;
        pendingDownloadFileName = null;
        pendingDownloadCallback = null;
        // An open file chooser is completed with null for the same reason.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        try {
            // shutdownNow interrupts a save that is still running and drops any that are still
            // queued.
            ioExecutor.shutdownNow();
        } catch (Throwable ignored) {
        }
        if (webView != null) {
            try {
                // The interface is removed and the view detached from its parent before destroy.
                webView.removeJavascriptInterface(BRIDGE_NAME);
            } catch (Throwable ignored) {
            }
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the framework default, finishing the activity, never
        // runs; it goes through the same history and double-press logic.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackNavigation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera permission for a capture started from the file chooser. The params are cleared
        // first, and missing params just close the chooser.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            FileChooserParams params = pendingChooserParams;
            pendingChooserParams = null;

            if (params == null) {
                finishFileChooser(null);
                return;
            }

            // Only a non-empty result in which every entry is granted counts; an empty array is
            // what an interrupted request returns.
            boolean grantedCamera = grantResults != null && grantResults.length != 0;
            if (grantResults != null) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantedCamera = false;
                        break;
                    }
                }
            }

            if (!grantedCamera) {
                finishFileChooser("需要摄像头权限才能拍照");
                return;
            }

            try {
                Intent cameraIntent = createCaptureIntent(params);
                // Launched under the chooser request code so the capture result is handled by the
                // file-chooser branch of onActivityResult.
                startActivityForResult(cameraIntent, FILE_CHOOSER_REQUEST);
            } catch (ActivityNotFoundException error) {
                finishFileChooser("未找到可用的相机应用");
            } catch (Exception error) {
                finishFileChooser("无法打开相机");
            }
            return;
        }

        // The pending save is read and cleared first so it runs at most once per request.
        if (requestCode == DOWNLOAD_PERMISSION_REQUEST) {
            String downloadUrl = pendingDownloadUrl;
            String downloadKind = pendingDownloadKind;
            String downloadName = pendingDownloadFileName;
            String downloadCb = pendingDownloadCallback;
            pendingDownloadUrl = null;
            pendingDownloadKind = null;
            pendingDownloadFileName = null;
            pendingDownloadCallback = null;
            if (!TextUtils.isEmpty(downloadUrl)) {
                // The permission is checked again rather than trusted from grantResults. On
                // success the save is replayed with the stored values; pendingDownloadCallback
                // goes in as the fourth argument, the name of the page callback.
                if (CompatReflection.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    saveMediaToGallery(
                            downloadUrl,
                            downloadKind,
                            downloadName,
                            downloadCb
                    );
                    return;
                }
                // The page callback is told of the refusal with success false.
                callJsCallback(downloadCb, "需要存储权限才能保存到相册", false);
            }
            return;
        }

        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        PermissionRequest request = pendingPermissionRequest;
        String[] resources = pendingResources;
        pendingPermissionRequest = null;
        pendingResources = null;

        if (request == null || resources == null) {
            return;
        }

        // All requested permissions must be granted; the web request is then granted exactly the
        // resources that were stored with it.
        boolean allowed = grantResults != null && grantResults.length != 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        if (allowed) {
            request.grant(resources);
        } else {
            request.deny();
            Toast.makeText(this, "需要摄像头/麦克风权限才能使用通话或录音", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Run on every resume, so a page that reloaded meanwhile gets the safe-area values
            // again.
            injectShellSafeAreaVars();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * A single worker thread, so gallery saves never overlap; it is shut down in onDestroy.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by createCaptureIntent and read once by onActivityResult; null when no capture is in
     * progress.
     */
    public Uri cameraImageUri;
    /**
     * Chooser params kept while a camera permission prompt is showing, and cleared when the result
     * arrives.
     */
    public FileChooserParams pendingChooserParams;
    public long lastBackPressTime = 0L;
    /**
     * These four hold a save that is waiting for storage permission, in the argument order of
     * saveMediaToGallery.
     */
    public String pendingDownloadUrl;
    public String pendingDownloadKind;
    public String pendingDownloadFileName;
    public String pendingDownloadCallback;
    public WebView webView;
    /**
     * The WebView's file chooser callback. It must be completed exactly once, with URIs or null,
     * and is nulled afterwards.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public ImageView splashImage;
    public PluginRegistry pluginRegistry;
    /**
     * The web request is paired with the resources to grant and answered in
     * onRequestPermissionsResult.
     */
    public PermissionRequest pendingPermissionRequest;
    public String[] pendingResources;

    /**
     * Builds an image or video capture intent that writes into a new temporary cache file exposed
     * through FileProvider. It also sets cameraImageUri, so it has to run just before the capture
     * is launched for onActivityResult to find that URI.
     */
    public final Intent createCaptureIntent(FileChooserParams fileChooserParams) throws IOException {
        boolean videoOnly = isVideoOnly(fileChooserParams);
        Intent intent = new Intent(
                videoOnly ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE
        );
        String prefix = videoOnly ? "VID_" : "IMG_";
        String suffix = videoOnly ? ".mp4" : ".jpg";
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File cacheParent = new File(getCacheDir(), CAPTURE_CACHE_DIR_NAME);
        // When the internal cache folder cannot be made, the external cache is tried; if there is
        // none, or it fails too, an IOException ends the capture.
        if (!cacheParent.exists() && !cacheParent.mkdirs()) {
            File external = getExternalCacheDir();
            if (external == null) {
                throw new IOException("无法创建拍照缓存目录");
            }
            cacheParent = new File(external, CAPTURE_CACHE_DIR_NAME);
            if (!cacheParent.exists() && !cacheParent.mkdirs()) {
                throw new IOException("无法创建拍照缓存目录");
            }
        }
        // createTempFile adds random characters, giving names like
        // IMG_<yyyyMMdd_HHmmss>_<random>.jpg, so two captures in the same second do not collide.
        File tempFile = File.createTempFile(prefix + stamp + "_", suffix, cacheParent);
        cameraImageUri = FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", tempFile
        );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // The ClipData and flags carry read and write access to the URI with the intent itself.
        intent.setClipData(ClipData.newRawUri("capture", cameraImageUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> captureApps = getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY
        );
        // Access is also granted by hand to every package that can handle the capture intent.
        for (ResolveInfo info : captureApps) {
            if (info.activityInfo != null) {
                grantUriPermission(
                        info.activityInfo.packageName,
                        cameraImageUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            }
        }
        return intent;
    }

    /**
     * Resets all chooser state, completes any waiting callback with null and shows the message, if
     * one is given.
     */
    public final void finishFileChooser(String errorMessage) {
        pendingChooserParams = null;
        cameraImageUri = null;
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lowercases the type and drops its parameters, so "Image/PNG; charset=x" becomes "image/png".
     * For video, any non-video type is replaced by a guess from the name. For images, an empty,
     * octet-stream or text/ type is guessed from the name, and any other type, such as
     * "application/pdf", is returned unchanged.
     */
    public static String resolveMimeType(String mime, String fileName, boolean isVideo) {
        String normalized = mime == null ? "" : mime.trim().toLowerCase(Locale.US);
        int semicolon = normalized.indexOf(';');
        if (semicolon > 0) {
            normalized = normalized.substring(0, semicolon).trim();
        }
        if (isVideo) {
            return normalized.startsWith("video/") ? normalized :
                    guessMimeType(fileName, true);
        }
        if (normalized.startsWith("image/")) {
            return normalized;
        }
        if (normalized.isEmpty() || normalized.contains("octet-stream") || normalized.startsWith("text/")) {
            return guessMimeType(fileName, false);
        }
        return normalized;
    }

    /**
     * Maps a lowercase suffix to a type; image suffixes are checked even when isVideo is true, so
     * ("x.png", true) gives image/png. Unknown suffixes fall back to video/mp4 or image/jpeg.
     */
    public static String guessMimeType(String fileName, boolean isVideo) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".webp")) {
            return "image/webp";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        if (name.endsWith(".jpeg") || name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (name.endsWith(".webm")) {
            return "video/webm";
        }
        if (name.endsWith(".mov")) {
            return "video/quicktime";
        }
        return isVideo ? "video/mp4" : "image/jpeg";
    }

    public static boolean acceptsAllTypes(FileChooserParams fileChooserParams) {
        if (fileChooserParams == null) {
            return true;
        }
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) {
            return true;
        }
        boolean hasType = false;
        for (String type : acceptTypes) {
            String normalized = type == null ? "" : type.trim().toLowerCase();
            if (!TextUtils.isEmpty(normalized) && !"*/*".equals(normalized)) {
                hasType = true;
            } else {
                return true;
            }
        }
        return !hasType;
    }

    public static boolean isVideoOnly(FileChooserParams fileChooserParams) {
        if (fileChooserParams == null || acceptsAllTypes(fileChooserParams)) {
            return false;
        }
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null) {
            return false;
        }
        boolean videoOnly = false;
        boolean hasNonVideo = false;
        for (String type : acceptTypes) {
            String normalized = type == null ? "" : type.trim().toLowerCase();
            if (!TextUtils.isEmpty(normalized) && !"*/*".equals(normalized)) {
                if (normalized.startsWith("video/")
                        || "video".equals(normalized)
                        || normalized.equals(".mp4")
                        || normalized.equals(".mov")
                        || normalized.equals(".m4v")
                        || normalized.equals(".webm")
                        || normalized.equals(".3gp")
                        || normalized.equals(".3gpp")
                        || normalized.equals(".avi")
                        || normalized.equals(".mkv")
                        || normalized.equals(".mpeg")
                        || normalized.equals(".mpg")
                        || normalized.equals(".video")) {
                    videoOnly = true;
                } else {
                    hasNonVideo = true;
                }
            }
        }
        return videoOnly && !hasNonVideo;
    }

    /**
     * Marks the root element and forces four safe-area custom properties to 0px, both inline and
     * through a style element with !important.
     */
    private void injectShellSafeAreaVars() {
        if (webView == null) {
            return;
        }
        String js = "(function(){"
                + "var r=document.documentElement;"
                + "if(!r)return;"
                + "r.setAttribute('data-android-shell','1');"
                + "r.style.setProperty('--shell-safe-top','0px');"
                + "r.style.setProperty('--shell-safe-bottom','0px');"
                + "r.style.setProperty('--huimin-safe-area-top','0px');"
                + "r.style.setProperty('--huimin-safe-area-bottom','0px');"
                + "var id='axh-android-shell-safe';"
                + "var s=document.getElementById(id);"
                + "if(!s){s=document.createElement('style');s.id=id; (document.head||document.documentElement).appendChild(s);}"
                + "s.textContent=':root{--shell-safe-top:0px!important;--shell-safe-bottom:0px!important;"
                + "--huimin-safe-area-top:0px!important;--huimin-safe-area-bottom:0px!important;}';"
                + "})();";
        try {
            webView.evaluateJavascript(js, null);
        } catch (Throwable ignored) {
        }
    }
}
