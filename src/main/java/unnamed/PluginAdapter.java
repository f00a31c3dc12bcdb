/*
 * A plugin as the registry holds it; ShellWebViewClient serves appassets requests through its
 * bridge.
 */
package unnamed;

public final class PluginAdapter {
    public final ActivityBridge bridge;

    public PluginAdapter(ActivityBridge bridge) {
        this.bridge = bridge;
    }
}
