// Stand-in for androidx.browser's CustomTabColorSchemeParams: the default colour scheme (toolbar,
// secondary toolbar, navigation bar, its divider).
package androidx.browser.customtabs;

public class CustomTabColorSchemeParams {
    public Integer toolbarColor;
    public Integer secondaryToolbarColor;
    public Integer navigationBarColor;
    public Integer navigationBarDividerColor;
}
