/*
 * Starts the app in its host, Robolectric: MainActivity through create, start and resume, then
 * prints the URL the WebView was told to load and what ShellWebViewClient serves for it. Run by
 * the README's start command; its name keeps it out of the test run.
 */
package com.nordania.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** A GET of url in the main frame or a subframe, as the WebView hands it to its client. */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse response = shadowOf(activity.webView).getWebViewClient()
                .shouldInterceptRequest(activity.webView, request(url, true));
        byte[] head = new byte[160];
        int read = response.getData().read(head);
        System.out.println("served: " + response.getStatusCode() + " " + response.getMimeType());
        System.out.println(new String(head, 0, Math.max(read, 0), "UTF-8"));
    }
}
