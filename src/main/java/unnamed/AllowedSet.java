/*
 * Copies WebViewProviderSelector.provider's allowed values into one static HashSet at class
 * initialization.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AllowedSet {

    public static final HashSet allowedValues = new HashSet(Arrays.asList(WebViewProviderSelector.provider.getSupportedFeatures()));
}
