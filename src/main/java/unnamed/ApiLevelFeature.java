/*
 * Reports whether a feature is available, based on its kind code and the device API level.
 */
package unnamed;

import android.os.Build;

public class ApiLevelFeature extends FeatureBase {

    // 0、1 恒可用；2、3 恒不可用；4、5、6 分别要求 API 26、27、28；其余要求 API 29
    public final byte kind;

    /**
     * With only a name, the type is fixed and kind 3 is used, so isAvailable always returns false.
     */
    public ApiLevelFeature(String name) {
        super("IMPLEMENTATION_ONLY_FEATURE", name);
        this.kind = 3;
    }

    @Override
    public final boolean isAvailable() {
        switch (kind) {
            case 0: return true;
            case 1: return true;
            case 2: return false;
            case 3: return false;
            case 4: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            case 5: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
            case 6: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            default: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
    }

    /**
     * Kind values above 6 fall through to the API 29 check.
     */
    public ApiLevelFeature(String type, String name, byte kind) {
        super(type, name);
        this.kind = kind;
    }
}
