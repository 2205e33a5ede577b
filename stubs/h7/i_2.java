// Stand-in for the shortened kotlin-stdlib collection helpers that the app calls (h7): each hands
// on to kotlin-stdlib.
package h7;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class i_2 {

    private i_2() {}

    /** joinToString with no separator. */
    public static String v(byte[] bytes, Function1<? super Byte, ? extends CharSequence> transform) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", transform);
    }
}
