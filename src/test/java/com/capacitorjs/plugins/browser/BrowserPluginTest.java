/*
 * Robolectric tests of the Browser plugin driven through Host, whose run takes a plugin call as
 * Plugin.method json, or a driver line such as back or wait, and returns the output lines compared
 * here. They cover opening a tab through BrowserControllerActivity, closing it, and how Custom
 * Tabs navigation events turn into page events once per launch.
 */
package com.capacitorjs.plugins.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import com.wallet.app.Host;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserPluginTest {

    private static final String OPENED = "activity BrowserControllerActivity started";
    private static final String FINISHED = "activity BrowserControllerActivity finished";

    @Test
    public void openLaunchesTheTabAndBackEndsTheTrampoline() throws Exception {
        Host host = new Host();
        // The six-digit toolbarColor comes out with full alpha, so #102030 becomes #FF102030, and
        // the controller activity starts before the VIEW intent.
        assertEquals(List.of(OPENED,
                "started android.intent.action.VIEW https://a.test/ toolbarColor=#FF102030 referrer=android-app://com.wallet.app",
                "Browser.open resolve {}"),
            host.run("Browser.open {\"url\":\"https://a.test/\",\"toolbarColor\":\"#102030\"}"));
        assertEquals(List.of(FINISHED), host.run("back"));
        // Finishing the controller clears the static listener, so each open starts without one.
        assertNull(BrowserPlugin.browserControllerListener);
        assertEquals(List.of("Browser.open reject Must provide a URL to open"), host.run("Browser.open {}"));
    }

    @Test
    public void closeEndsAnOpenTabAndResolvesWithNone() throws Exception {
        Host host = new Host();
        host.run("Browser.open {\"url\":\"https://a.test/\"}");
        assertEquals(List.of(FINISHED, "Browser.close resolve {}"), host.run("Browser.close {}"));
        // A second close with no tab open still resolves, without a finished line.
        assertEquals(List.of("Browser.close resolve {}"), host.run("Browser.close {}"));
    }

    /** A browser offering the Custom Tabs service: its navigation events reach the page through the session. */
    @Test
    public void sessionEventsFollowTheRules() throws Exception {
        String action = "android.support.customtabs.action.CustomTabsService";
        ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
        // Registers a browser package that offers the Custom Tabs service action, so the plugin
        // has a provider to bind.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(tabs, new IntentFilter(action));
        IBinder[] callback = new IBinder[1];
        // Answers every transaction the same way: it checks the service interface token, keeps the
        // callback binder the client sent, and replies with no exception and 1.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                callback[0] = data.readStrongBinder();
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage("org.browser"), tabs, service);
        Host host = new Host();
        host.run("Browser.open {\"url\":\"https://a.test/\"}");
        // shown, started, finished twice (loaded once), hidden twice (finished once)
        for (int event : new int[] { 5, 1, 2, 2, 6, 6 }) navigation(callback[0], event);
        // wait 0 collects what reached the page: one browserPageLoaded and one browserFinished,
        // with the repeats dropped.
        assertEquals(List.of("event Browser.browserPageLoaded {}", "event Browser.browserFinished {}"), host.run("wait 0"));
        // a new launch resets them
        host.run("back");
        host.run("Browser.open {\"url\":\"https://b.test/\"}");
        for (int event : new int[] { 5, 2, 6 }) navigation(callback[0], event);
        assertEquals(List.of("event Browser.browserPageLoaded {}", "event Browser.browserFinished {}"), host.run("wait 0"));
    }

    /**
     * Sends one oneway call on the client's callback binder: the interface token, the event code,
     * then 0, which is AIDL's marker for a null parcelable argument. Oneway means there is no
     * reply parcel.
     */
    private static void navigation(IBinder callback, int event) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("android.support.customtabs.ICustomTabsCallback");
        data.writeInt(event);
        data.writeInt(0);
        callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
    }
}
