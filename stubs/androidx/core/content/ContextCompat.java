// Stand-in for AndroidX Core's ContextCompat (androidx.core), which no reachable registry serves:
// the permission check and the foreground-service start.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {

    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
