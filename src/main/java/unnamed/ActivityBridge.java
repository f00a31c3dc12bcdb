/*
 * Holds what a caller hands on in handler. Built for MainActivity, its handler is a second bridge
 * whose handler is the activity, the chain ShellWebViewClient reads to open assets. Built from the
 * WebView's provider factory boundary, it is the WebViewProviderBoundary over it; built from the
 * converter boundary, it keeps that. mimeTypeOf names the type of an asset path by its extension.
 */
package unnamed;

import com.nordania.app.MainActivity;

import java.util.Locale;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public final class ActivityBridge implements WebViewProviderBoundary {
    public final Object handler;

    public ActivityBridge(MainActivity activity) {
        this.handler = new ActivityBridge((Object) activity);
    }

    public ActivityBridge(Object handler) {
        this.handler = handler;
    }

    public static String mimeTypeOf(String path) {
        String name = path.toLowerCase(Locale.US);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": case "svgz": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            default: return "text/plain";
        }
    }

    @Override
    public String[] getSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) handler).getSupportedFeatures();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) CompatReflection.createProxy(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) handler).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) CompatReflection.createProxy(
                WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) handler).getWebkitToCompatConverter());
    }
}
