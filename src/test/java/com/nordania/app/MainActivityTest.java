/*
 * Drives MainActivity under Robolectric and checks, through the WebView shadow, what the shell
 * sets up. On start it expects the bundled page, the client and the JavaScript bridge. It then
 * checks that system-bar insets become WebView margins and a page script, and how back presses are
 * counted. It also covers where downloads go, the empty long-press menu, teardown of whatever is
 * still pending, and restoring from saved state. Each test builds its own activity, so no state
 * carries between tests. The timing checks advance the main looper's clock rather than waiting in
 * real time.
 */
package com.nordania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.ShellWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheBundledPageWithTheBridge() {
        // The activity must be built as far as resume before the WebView has loaded anything. The
        // bridge is looked up under AxhBridge, the same name SaveGalleryTest reads and casts to
        // SaveGalleryBridge.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView webView = activity.webView;
        assertEquals(ShellWebViewClientTest.INDEX, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ShellWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AxhBridge"));
    }

    @Test
    public void insetsBecomeWebViewMargins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        View root = (View) activity.webView.getParent();
        // The four insets 1, 24, 3 and 48 all differ, so mixing up any two sides, such as top and
        // bottom, fails one of the margin checks below.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) activity.webView.getLayoutParams();
        assertEquals(1, margins.leftMargin);
        assertEquals(24, margins.topMargin);
        assertEquals(3, margins.rightMargin);
        assertEquals(48, margins.bottomMargin);
        // Besides the margins, the insets must also reach the page as evaluated script that
        // mentions --shell-safe-bottom.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("--shell-safe-bottom"));
    }

    @Test
    public void backWalksTheHistoryThenNeedsTwoPressesWithinTwoSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the clock ten seconds forward before any press, so the two-second exit window is
        // measured on a clock that is well away from its start.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        shadowOf(activity.webView).setCanGoBack(true);
        // While history exists, the back key goes back one page and is reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // With no history left, the first press only shows the exit hint and leaves the activity
        // running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 2500 ms the window has lapsed, so this press again only arms it.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Only 1500 ms later, which is inside two seconds, the back callback taken from the
        // window's dispatcher finishes the activity. This shows the onBackPressed path and the
        // dispatcher path share one press time.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        OnBackInvokedCallback callback =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        callback.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDownloadsGoOutAndLongPressShowsNoMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // The download listener must hand the URL out as a started activity whose data string is
        // that same URL.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://example.com/a.zip", "ua", "attachment", "application/zip", 10L);
        assertEquals("https://example.com/a.zip", shadowOf(activity).getNextStartedActivity().getDataString());

        // A menu that already holds one item ends up empty once the WebView builds its context
        // menu, so a long press shows nothing.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.add("Copy");
        activity.webView.createContextMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void lifecycleReachesTheWebViewAndDestroyReleasesWhatIsPending() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        // A pause followed by a resume must reach the WebView, and the resume runs the safe-area
        // script again.
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("axh-android-shell-safe"));
        // A second history entry is pushed before state is saved, so the restore check can tell
        // restored history apart from a fresh load of the index page.
        shadowOf(webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/www/b.html");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // Parks a page permission request and a file chooser callback as if the page were waiting
        // on each of them. Destroy must deny the first and hand null to the second, so the page is
        // not left waiting.
        ShellChromeClientTest.Request parked = new ShellChromeClientTest.Request();
        activity.pendingPermissionRequest = parked;
        final Object[] chosen = {"unanswered"};
        activity.filePathCallback = new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] value) { chosen[0] = value; }
        };
        // Destroy must also destroy the WebView, shut down the IO executor and null out the
        // webView field.
        controller.pause().stop().destroy();
        assertTrue(parked.denied);
        assertNull(chosen[0]);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(activity.ioExecutor.isShutdown());
        assertNull(activity.webView);

        // create(state) on its own is enough: the restored WebView takes its URL from the saved
        // history and does not load the index page.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(state).get();
        assertNotEquals(ShellWebViewClientTest.INDEX, shadowOf(restored.webView).getLastLoadedUrl());
        assertEquals("https://appassets.androidplatform.net/assets/www/b.html", restored.webView.getUrl());
    }
}
