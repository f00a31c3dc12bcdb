/*
 * A WebView feature by type and name; subclasses say whether it is available.
 */
package unnamed;

public abstract class FeatureBase {
    public final String type;
    public final String name;

    protected FeatureBase(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public abstract boolean isAvailable();
}
