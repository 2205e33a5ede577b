// Stand-in for the shortened kotlin-stdlib string helper that the app calls (l3): hands on to
// kotlin-stdlib.
package l3;

import kotlin.text.StringsKt;

public final class l0_2 {

    private l0_2() {}

    /** trimIndent. */
    public static String q(String s) {
        return StringsKt.trimIndent(s);
    }
}
