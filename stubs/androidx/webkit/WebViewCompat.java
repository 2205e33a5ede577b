// Stand-in for AndroidX WebKit's WebViewCompat (androidx.webkit), which no reachable registry serves:
// adds a script that runs at document start. This WebView can't (see WebViewFeature), so, as AndroidX
// does then, the call is refused.
package androidx.webkit;

import android.webkit.WebView;
import java.util.Set;

public final class WebViewCompat {

    private WebViewCompat() {}

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> originRules) {
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported by this WebView");
    }
}
