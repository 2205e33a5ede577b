// Stand-in for androidx.browser's CustomTabsCallback: what an app overrides to hear a Custom Tab's
// navigation events.
package androidx.browser.customtabs;

public class CustomTabsCallback {

    public void onNavigationEvent(int navigationEvent) {}
}
