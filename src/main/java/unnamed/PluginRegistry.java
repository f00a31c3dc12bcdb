/*
 * The plugins in the order they are tried for an appassets request, and the headers that every
 * asset response carries.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginRegistry {
    public static final Map<String, String> DEFAULT_HEADERS = new HashMap<>();

    public final List<PluginAdapter> plugins;

    public PluginRegistry(List<PluginAdapter> plugins) {
        this.plugins = plugins;
    }
}
