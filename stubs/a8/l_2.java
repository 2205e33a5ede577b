// Stand-in for the shortened kotlin-stdlib string helpers that the app calls (a8): each hands on to
// kotlin-stdlib.
package a8;

import kotlin.text.StringsKt;

public final class l_2 {

    private l_2() {}

    /** isBlank. */
    public static boolean G(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    /** startsWith(prefix, ignoreCase). */
    public static boolean V(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }
}
