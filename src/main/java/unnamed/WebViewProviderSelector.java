/*
 * Chooses the WebView provider once, in a static initialiser: a reflective proxy for the provider
 * factory interface is wrapped in ActivityBridge, or FallbackProvider is used when a class lookup
 * fails.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderSelector {
    public static final WebViewProviderBoundary provider;

    static {
        WebViewProviderBoundary selected;
        try {
            InvocationHandler handler = CompatReflection.createInvocationHandler();
            Object proxy = CompatReflection.createProxy(WebViewProviderFactoryBoundaryInterface.class, handler);
            selected = new ActivityBridge((WebViewProviderFactoryBoundaryInterface) proxy);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Other reflection failures are rethrown, failing class initialisation, so every later
            // use of this class also throws.
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            // The WebView provider does not offer the support library boundary
            selected = new FallbackProvider();
        }
        provider = selected;
    }
}
