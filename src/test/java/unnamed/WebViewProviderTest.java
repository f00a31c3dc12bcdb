/*
 * Checks WebView feature lookup under Robolectric. Provider selection must land on
 * FallbackProvider with an empty set of supported features, and ApiLevelFeature availability must
 * follow Build.VERSION.SDK_INT for each kind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewProviderTest {

    @Test
    public void lookupFallsBackWithoutTheGlue() {
        assertEquals(FallbackProvider.class, WebViewProviderSelector.provider.getClass());
        assertTrue(AllowedSet.supportedFeatures.isEmpty());
    }

    @Test
    public void kindsFollowTheApiLevel() {
        int never = Integer.MAX_VALUE;
        // needs[kind] is the lowest API level at which that kind is available, and MAX_VALUE makes
        // kinds 2 and 3 never available. At level 27, kind 5 (needs 27) is available and kind 6
        // (needs 28) is not.
        int[] needs = {0, 0, never, never, 26, 27, 28, 29, 29};
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int level = 25; level <= 29; level++) {
                // SDK_INT is overwritten through reflection for each level from 25 to 29. It is
                // restored in finally so later tests see the real value.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
                for (int kind = 0; kind < needs.length; kind++) {
                    assertEquals(level + "/" + kind, level >= needs[kind],
                            new ApiLevelFeature("T", "n", (byte) kind).isAvailable());
                }
            }
            // A feature built with only a name must be unavailable, even with SDK_INT left at 29.
            assertFalse(new ApiLevelFeature("n").isAvailable());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
