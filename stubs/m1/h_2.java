// Stand-in for the shortened AndroidX WebViewCompat (m1): adds a script that runs at document start.
// This WebView can't (see i_2), so, as AndroidX does then, the call is refused.
package m1;

import android.webkit.WebView;
import java.util.Set;

public final class h_2 {

    private h_2() {}

    public static void a(WebView webView, String script, Set<String> originRules) {
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported by this WebView");
    }
}
