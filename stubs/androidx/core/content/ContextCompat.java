// Stand-in for AndroidX Core's ContextCompat (androidx.core), which no reachable registry serves:
// the permission check.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
