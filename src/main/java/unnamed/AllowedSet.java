/*
 * Copies WebViewProviderSelector.provider's supported features into one static HashSet at class
 * initialization.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AllowedSet {

    public static final HashSet supportedFeatures = new HashSet(Arrays.asList(WebViewProviderSelector.provider.getSupportedFeatures()));
}
