package unnamed;

public abstract class WebViewFactoryHolder {
    public static final ActivityBridge factory =
            new ActivityBridge(WebViewProviderSelector.provider.getWebkitToCompatConverter());
}
