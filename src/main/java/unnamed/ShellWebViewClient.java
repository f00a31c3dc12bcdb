/*
 * Controls navigation, page styling and local asset loading for the app's WebView, reading its
 * state from MainActivity. On page start and on page finish it injects a script that marks the
 * document and sets the safe-area CSS variables to zero. On finish it also hides the splash image
 * and turns the window white. SSL errors cancel the load and show a toast. Non-web links and
 * main-frame web navigations go to openExternalLink. https requests to
 * appassets.androidplatform.net are served from APK assets through the registered plugins.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewClientCompat;

import com.nordania.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

// 重写 WebViewClientCompat，处理页面生命周期、SSL 错误与外链拦截
public final class ShellWebViewClient extends WebViewClientCompat {

    public final MainActivity activity;

    public ShellWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (view == null) return;
        try {
            // The style element is found by its id and created only once, under the head or else
            // the root element, so repeated runs replace its text instead of adding copies. The
            // !important rule overrides any page values for the four variables.
            view.evaluateJavascript(
                "(function(){" +
                "var r=document.documentElement;if(!r)return;" +
                "r.setAttribute('data-android-shell','1');" +
                "r.style.setProperty('--shell-safe-top','0px');" +
                "r.style.setProperty('--shell-safe-bottom','0px');" +
                "r.style.setProperty('--huimin-safe-area-top','0px');" +
                "r.style.setProperty('--huimin-safe-area-bottom','0px');" +
                "var id='axh-android-shell-safe';" +
                "var s=document.getElementById(id);" +
                "if(!s){s=document.createElement('style');s.id=id; (document.head||document.documentElement).appendChild(s);}" +
                "s.textContent=':root{--shell-safe-top:0px!important;--shell-safe-bottom:0px!important;--huimin-safe-area-top:0px!important;--huimin-safe-area-bottom:0px!important;}';" +
                "})();",
                null
            );
        } catch (Throwable ignored) {}
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view != null) {
            try {
                view.evaluateJavascript(
                    "(function(){" +
                    "var r=document.documentElement;if(!r)return;" +
                    "r.setAttribute('data-android-shell','1');" +
                    "r.style.setProperty('--shell-safe-top','0px');" +
                    "r.style.setProperty('--shell-safe-bottom','0px');" +
                    "r.style.setProperty('--huimin-safe-area-top','0px');" +
                    "r.style.setProperty('--huimin-safe-area-bottom','0px');" +
                    "var id='axh-android-shell-safe';" +
                    "var s=document.getElementById(id);" +
                    "if(!s){s=document.createElement('style');s.id=id; (document.head||document.documentElement).appendChild(s);}" +
                    "s.textContent=':root{--shell-safe-top:0px!important;--shell-safe-bottom:0px!important;--huimin-safe-area-top:0px!important;--huimin-safe-area-bottom:0px!important;}';" +
                    "})();",
                    null
                );
            } catch (Throwable ignored) {}
        }
        try {
            if (activity.splashImage != null) activity.splashImage.setVisibility(View.GONE);
            view.setBackgroundColor(Color.WHITE);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.setBackgroundColor(Color.WHITE);
            // The status and navigation bars turn white, and the light-status-bar flag is OR-ed
            // into the existing flags so the status icons draw dark.
            activity.getWindow().setStatusBarColor(Color.WHITE);
            activity.getWindow().setNavigationBarColor(Color.WHITE);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (handler == null) return;
        int primaryError = error != null ? error.getPrimaryError() : -1;
        // The load is cancelled and never allowed to proceed; the primary error only picks the
        // message, and a null error maps to -1, which gives the generic text.
        handler.cancel();
        String message;
        if (primaryError == SslError.SSL_EXPIRED || primaryError == SslError.SSL_NOTYETVALID || primaryError == SslError.SSL_DATE_INVALID) message = "安全连接失败，请检查系统时间";
        else if (primaryError == SslError.SSL_IDMISMATCH) message = "安全连接失败：证书与域名不匹配";
        else message = "安全连接失败，请检查系统时间或更新系统 WebView";
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (uri == null) return false;
        String scheme = uri.getScheme();
        // Any scheme other than http or https, such as tel: or intent:, is handed to
        // openExternalLink and not loaded.
        if (!"http".equals(scheme) && !"https".equals(scheme)) { activity.openExternalLink(uri); return true; }
        if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) return false;
        // Other http or https main-frame navigations leave the app; subframe loads continue in the
        // WebView.
        if (request.isForMainFrame()) { activity.openExternalLink(uri); return true; }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url != null && "https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost())) {
            // Plugins are tried in registry order, and the first one with a non-null bridge serves
            // the request. If no plugin has a bridge, null is returned and the WebView loads the
            // request itself.
            for (PluginAdapter plugin : activity.pluginRegistry.plugins) {
                // Given the outer check, the scheme clauses reduce to https. The authority must
                // also equal the asset host and the path must start with /assets/.
                ActivityBridge handler;
                // 仅匹配 appassets 域名下 /assets/ 路径的请求
                if (!url.getScheme().equals("http")
                        && (url.getScheme().equals("http") || url.getScheme().equals("https"))
                        && url.getAuthority().equals("appassets.androidplatform.net")
                        && url.getPath().startsWith("/assets/")) {
                    handler = plugin.bridge;
                } else {
                    handler = null;
                }
                if (handler != null) {
                    // replaceFirst strips the first /assets/, so /assets/img/a.png becomes
                    // img/a.png. A leftover leading slash, as in /assets//x.css, is dropped next
                    // unless the path is a lone slash.
                    String requestPath = url.getPath().replaceFirst("/assets/", "");
                    try {
                        ActivityBridge assetHandler = (ActivityBridge) handler.handler;
                        String assetPath;
                        if (requestPath.length() > 1 && requestPath.charAt(0) == '/') {
                            assetPath = requestPath.substring(1);
                        } else {
                            assetPath = requestPath;
                        }
                        InputStream stream = ((MainActivity) assetHandler.handler).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                        // .svgz assets are wrapped in a GZIPInputStream so the page receives
                        // decompressed bytes; the MIME type is taken from requestPath.
                        if (assetPath.endsWith(".svgz")) stream = new GZIPInputStream(stream);
                        String mimeType = ActivityBridge.mimeTypeOf(requestPath);
                        return new WebResourceResponse(mimeType, null, HttpURLConnection.HTTP_OK, "OK", PluginRegistry.DEFAULT_HEADERS, stream);
                    } catch (IOException e) {
                        Log.e("WebViewAssetLoader", "Error opening asset path: " + requestPath, e);
                        // A missing or unreadable asset gives a response with no type, encoding or
                        // body; the request does not fall through to the network.
                        return new WebResourceResponse(null, null, null);
                    }
                }
            }
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
