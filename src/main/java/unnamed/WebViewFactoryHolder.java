/*
 * Builds one shared converter from the selected provider at class load.
 */
package unnamed;

public abstract class WebViewFactoryHolder {
    public static final ActivityBridge converter =
            new ActivityBridge(WebViewProviderSelector.provider.getWebkitToCompatConverter());
}
