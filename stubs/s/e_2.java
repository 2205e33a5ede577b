// Stand-in for the shortened androidx.browser ActivityOptions helper (s).
package s;

import android.app.ActivityOptions;

public final class e_2 {
    public static ActivityOptions a() {
        return ActivityOptions.makeBasic();
    }
}
