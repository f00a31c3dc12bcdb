/*
 * Reacts to window inset changes by moving the WebView inward with layout margins, then zeroes the
 * page's own inset CSS variables so the content is not offset twice. On Android 11 (R) and later,
 * system bar, display cutout and keyboard insets are read together; older versions use the system
 * window insets. The activity's webView field is read on every call, so margins apply only once
 * that field is set.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.nordania.app.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Combining the type masks gives one value per edge covering bars, cutout and
            // keyboard, so an open keyboard enlarges the bottom margin.
            Insets safeInsets = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            left = safeInsets.left;
            top = safeInsets.top;
            right = safeInsets.right;
            bottom = safeInsets.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        // Padding is cleared so the host view is not shrunk by the insets as well as the WebView
        // margins.
        view.setPadding(0, 0, 0, 0);

        WebView webView = activity.webView;
        if (webView != null) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            // Only FrameLayout parameters get margins; under another parent the WebView is not
            // moved, though the script below still runs.
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                // Margins are set only when an edge changed, because setLayoutParams requests a
                // new layout; the same insets arriving twice, e.g. 0,63,0,126, cause one relayout.
                if (lp.leftMargin != left
                        || lp.topMargin != top
                        || lp.rightMargin != right
                        || lp.bottomMargin != bottom) {
                    lp.setMargins(left, top, right, bottom);
                    webView.setLayoutParams(lp);
                }
            }
            // Script errors are swallowed so the insets are still returned.
            try {
                // Reset the page's safe-area CSS variables, since the margins above already apply the insets
                webView.evaluateJavascript(
                    "(function(){var r=document.documentElement;if(!r)return;r.setAttribute('data-android-shell','1');" +
                    "r.style.setProperty('--shell-safe-top','0px');" +
                    "r.style.setProperty('--shell-safe-bottom','0px');" +
                    "r.style.setProperty('--huimin-safe-area-top','0px');" +
                    "r.style.setProperty('--huimin-safe-area-bottom','0px');" +
                    "var id='axh-android-shell-safe';var s=document.getElementById(id);if(!s){s=document.createElement('style');s.id=id; (document.head||document.documentElement).appendChild(s);}" +
                    "s.textContent=':root{--shell-safe-top:0px!important;--shell-safe-bottom:0px!important;--huimin-safe-area-top:0px!important;--huimin-safe-area-bottom:0px!important;}';" +
                    "})();",
                    null);
            } catch (Throwable ignored) {
            }
        }

        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
