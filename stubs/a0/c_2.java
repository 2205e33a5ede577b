// Stand-in for the shortened AndroidX ContextCompat (a0), which no reachable registry serves.
package a0;

import android.content.Context;
import android.content.Intent;

public final class c_2 {

    private c_2() {}

    /** Starts a foreground service. */
    public static void b(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
