// Stand-in for a shortened androidx.browser holder (w1): four values, read as the Custom Tabs
// connection (service, ComponentName) or as the default colour scheme (toolbar, secondary toolbar,
// navigation bar, its divider).
package w1;

public class n_2 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
}
