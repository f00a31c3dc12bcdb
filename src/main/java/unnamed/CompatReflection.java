/*
 * Permission checks for the shell, and the reflection that reaches the WebView's support-library
 * glue: the glue's provider factory comes as an InvocationHandler from the WebView's own class
 * loader, and boundary interfaces are proxies over such handlers.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class CompatReflection {
    private CompatReflection() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static InvocationHandler createInvocationHandler()
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                WebView.getWebViewClassLoader());
        return (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    public static Object createProxy(Class<?> type, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, handler);
    }
}
