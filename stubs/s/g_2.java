// Stand-in for the shortened androidx.browser ActivityOptions helper (s) for Android 14+: share identity.
package s;

import android.app.ActivityOptions;

public final class g_2 {
    public static void a(ActivityOptions options, boolean enabled) {
        options.setShareIdentityEnabled(enabled);
    }
}
