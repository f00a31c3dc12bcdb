/*
 * One plugin as MainActivity lists it: the bridge that serves the page's asset requests.
 */
package unnamed;

public final class PluginEntry {
    public final ActivityBridge bridge;

    public PluginEntry(ActivityBridge bridge) {
        this.bridge = bridge;
    }
}
