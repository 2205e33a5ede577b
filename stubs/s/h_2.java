// Stand-in for the shortened androidx.browser CustomTabsSession (s): its lock, service, callback,
// the browser's ComponentName and the session id.
package s;

public class h_2 {
    public Object f;
    public Object g;
    public Object h;
    public Object i;
    public Object j;
}
