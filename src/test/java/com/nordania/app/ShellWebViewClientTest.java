/*
 * Drives the WebViewClient that MainActivity installs on its WebView, running under Robolectric,
 * and checks four things: asset serving, link routing, page-finished styling and TLS error
 * handling. Each test gets a fresh activity from start() and takes the client from the WebView
 * shadow. It calls the client's callbacks directly with requests built by Start.request. It then
 * inspects the returned response, the next started intent, the latest toast or the window and
 * WebView state.
 */
package com.nordania.app;

import static com.nordania.app.Start.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.ActivityBridge;

@RunWith(RobolectricTestRunner.class)
public class ShellWebViewClientTest {
    /**
     * Page URL used by the asset, link, page-finished and SSL tests. The tests expect its https
     * scheme and this host to be served from assets, while another host or plain http yields null.
     */
    static final String INDEX = "https://appassets.androidplatform.net/assets/www/index.html";

    MainActivity activity;
    WebView webView;
    WebViewClient client;

    @Before
    public void start() {
        // The activity is taken through create, start and resume before webView and its client are
        // read. A new activity is built before every test, so intents queued by one test are not
        // read by the next.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes everything once as UTF-8, so a
     * multibyte character split across two chunks still decodes correctly.
     */
    static String text(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 only at end of stream, so the loop stops there. A zero-length read
        // writes nothing and reads again.
        for (int read; (read = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void servesBundledAssetsAndAnEmptyResponseForAMissingOne() throws Exception {
        // A main-frame request for the index page must come back 200 as text/html, with a body
        // containing the bridge call the page makes.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(INDEX, true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(text(page.getData()).contains("AxhBridge.saveToGallery"));

        // A missing asset still gets a response object rather than null, but with no MIME type and
        // no data. Because the response is not null, the WebView does not go to the network for
        // it.
        WebResourceResponse missing = client.shouldInterceptRequest(webView,
                request("https://appassets.androidplatform.net/assets/www/none.js", false));
        assertNull(missing.getMimeType());
        assertNull(missing.getData());
    }

    @Test
    public void assetPathAndTypeRules() throws Exception {
        // A doubled slash after the assets segment must still resolve to the index page.
        WebResourceResponse doubled = client.shouldInterceptRequest(webView,
                request("https://appassets.androidplatform.net/assets//www/index.html", true));
        assertTrue(text(doubled.getData()).contains("<html"));
        // Only https on the asset host is intercepted. Another host, or the http scheme, returns
        // null and leaves the load to the WebView.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/assets/www/index.html", true)));
        assertNull(client.shouldInterceptRequest(webView,
                request("http://appassets.androidplatform.net/assets/www/index.html", true)));

        // Extensions match regardless of case, so .SVGZ gives SVG. A name with no extension falls
        // back to text/plain.
        assertEquals("image/svg+xml", ActivityBridge.mimeTypeOf("/img/Logo.SVGZ"));
        assertEquals("text/javascript", ActivityBridge.mimeTypeOf("js/app.js"));
        assertEquals("font/woff2", ActivityBridge.mimeTypeOf("f.woff2"));
        assertEquals("text/plain", ActivityBridge.mimeTypeOf("LICENSE"));
    }

    @Test
    public void keepsAppPagesAndSubframesAndSendsOtherLinksOut() {
        // false keeps the load inside the WebView. The test expects this for the app's own
        // main-frame page and for any subframe, even on another host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(INDEX, true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/frame", false)));
        // true means the client handed the URL out. tel: and the external https page each start
        // one ACTION_VIEW intent with the URL unchanged, read back in order from the shadow's
        // started-activity queue.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("tel:10086", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/", true)));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void intentLinksAreMadeBrowsableAndAToastSaysWhenNothingOpensThem() {
        client.shouldOverrideUrlLoading(webView,
                request("intent://scan/#Intent;scheme=zxing;component=com.other/.Secret;end", true));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(out.getComponent());
        assertEquals("zxing://scan/", out.getDataString());

        // With activity checking on, startActivity fails when nothing resolves the intent. That
        // drives the client into its no-app branch, which shows this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, request("market://details?id=x", true));
        assertEquals("未找到可打开该链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageFinishedHidesTheSplashAndTurnsTheBarsWhite() {
        // After the page finishes, the splash must be GONE and the status bar opaque white (ARGB
        // with full alpha). The last script evaluated must mention the --shell-safe-top CSS
        // variable.
        client.onPageFinished(webView, INDEX);
        assertEquals(View.GONE, activity.splashImage.getVisibility());
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("--shell-safe-top"));
    }

    @Test
    public void sslErrorsAreCancelledWithAMessageByKind() {
        // A one-element array lets the anonymous handler count cancels. proceed throws, so any
        // error kind that proceeds fails the test.
        final int[] cancelled = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0]++; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        };
        // Parallel arrays: each SSL error kind is sent with a null certificate and must produce
        // its own toast text. All three must cancel.
        int[] kinds = {SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED};
        String[] messages = {"安全连接失败，请检查系统时间", "安全连接失败：证书与域名不匹配",
                "安全连接失败，请检查系统时间或更新系统 WebView"};
        for (int i = 0; i < kinds.length; i++) {
            client.onReceivedSslError(webView, handler, new SslError(kinds[i], (SslCertificate) null, INDEX));
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, cancelled[0]);
    }
}
