// Stand-in for AndroidX WebKit's WebViewFeature (androidx.webkit), which no reachable registry serves:
// which optional features the device's WebView supports. The WebView here is Robolectric's, with no WebView provider behind it; it runs
// no scripts at document start, so it supports none of them and callers take their fallbacks.
package androidx.webkit;

public final class WebViewFeature {

    private WebViewFeature() {}

    /** Whether this WebView supports the feature. */
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
