// Stand-in for the shortened androidx.browser locale helper (s): the default locale's language tag.
package s;

import android.os.LocaleList;

public final class f_2 {
    public static String a() {
        return LocaleList.getAdjustedDefault().get(0).toLanguageTag();
    }
}
