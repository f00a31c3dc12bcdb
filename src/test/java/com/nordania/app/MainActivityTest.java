package com.nordania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ShellWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheBundledPageWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView webView = activity.webView;
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(ShellWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AxhBridge"));
    }
}
