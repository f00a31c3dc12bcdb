/*
 * The provider for a WebView without the support-library glue: it supports no features, and what
 * needs the glue is not there.
 */
package unnamed;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public final class FallbackProvider implements WebViewProviderBoundary {
    @Override
    public String[] getSupportedFeatures() {
        return new String[0];
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("WebView 不支持兼容库");
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        throw new UnsupportedOperationException("WebView 不支持兼容库");
    }
}
