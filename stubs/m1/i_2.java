// Stand-in for the shortened AndroidX WebViewFeature (m1): which optional features the device's
// WebView supports. The WebView here is Robolectric's, with no WebView provider behind it; it runs
// no scripts at document start, so it supports none of them and callers take their fallbacks.
package m1;

public final class i_2 {

    private i_2() {}

    /** Whether this WebView supports the feature. */
    public static boolean a(String feature) {
        return false;
    }
}
