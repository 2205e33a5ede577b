/*
 * Opens a URL in a Custom Tab and hosts an invisible activity that closes itself once the user
 * returns from that tab. launchCustomTab reuses or creates a session cached on the Browser object.
 * It fills a VIEW intent with session, share, toolbar-color, instant-apps, Accept-Language and
 * referrer extras, resets the browser's tab-event state, and starts the intent from
 * browser.context. The activity's onCreate takes the pending request stored in BrowserPlugin's
 * static listener and hands itself to BrowserPlugin.launchFrom. onResume toggles isCustomTabsOpen
 * so that the second resume finishes the activity, and onDestroy clears the static listener.
 */
package com.capacitorjs.plugins.browser;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;

// 无 UI 的跳板：拉起 Custom Tab，从 Custom Tab 返回（第二次 onResume）时自行关闭。
public class BrowserControllerActivity extends Activity {

    /**
     * False until the first onResume after creation. It is true while the tab should be covering
     * this activity, and is reset by the next resume, by onCreate and by onDestroy.
     */
    public boolean isCustomTabsOpen = false;

    /**
     * With no browser.client, no session is attached and the intent goes to whichever app handles
     * VIEW. Otherwise a session is built once and cached in browser.session; a false newSession
     * result or a RemoteException caches null, so the next launch tries again.
     */
    public static void launchCustomTab(Browser browser, Uri uri, Integer toolbarColor) {
        CustomTabsClient connection = browser.client;
        CustomTabsSession session;
        if (connection == null) {
            session = null;
        } else {
            if (browser.session == null) {
                // The callback's binder is later sent as the SESSION extra, which ties the
                // launched tab to this session and its BrowserCallback.
                ICustomTabsCallback.Stub callback = new ICustomTabsCallback.Stub(new BrowserCallback(browser));
                CustomTabsSession newSession;
                try {
                    if (connection.service.newSession(callback)) {
                        newSession = new CustomTabsSession();
                        newSession.lock = new Object();
                        newSession.service = connection.service;
                        newSession.callback = callback;
                        newSession.componentName = connection.serviceComponentName;
                        // With id left null, the SESSION_ID extra is skipped further down.
                        newSession.id = null;
                    } else {
                        newSession = null;
                    }
                } catch (RemoteException e) {
                    newSession = null;
                }
                browser.session = newSession;
            }
            session = browser.session;
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        CustomTabColorSchemeParams defaultColorScheme = new CustomTabColorSchemeParams();
        if (session != null) {
            // Pins the intent to the package of the connected service, so the tab opens in that
            // browser and not in whichever app handles VIEW.
            intent.setPackage(session.componentName.getPackageName());
            IBinder sessionBinder = session.callback.asBinder();
            PendingIntent sessionId = session.id;
            Bundle bundle = new Bundle();
            bundle.putBinder("android.support.customtabs.extra.SESSION", sessionBinder);
            if (sessionId != null) {
                bundle.putParcelable("android.support.customtabs.extra.SESSION_ID", sessionId);
            }

            intent.putExtras(bundle);
        }

        intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true);
        Bundle toolbarBundle = null;
        if (toolbarColor != null) {
            // ORing with 0xFF000000 forces full alpha, e.g. 0x00336699 becomes 0xFF336699, so a
            // colour passed without alpha is not transparent.
            Integer opaqueColor = toolbarColor.intValue() | 0xFF000000;
            toolbarBundle = new Bundle();
            if (opaqueColor != null) {
                toolbarBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", opaqueColor);
            }
        }

        // A VIEW intent is only treated as a Custom Tab when it carries the SESSION key, so a null
        // binder is added when no session exists.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle sessionBundle = new Bundle();
            sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(sessionBundle);
        }

        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        // Each default-scheme colour is added only when non-null. The caller's toolbar bundle is
        // merged after this bundle, so its TOOLBAR_COLOR overrides a default one.
        Integer defaultToolbarColor = defaultColorScheme.toolbarColor;
        Integer secondaryToolbarColor = defaultColorScheme.secondaryToolbarColor;
        Integer navigationBarColor = defaultColorScheme.navigationBarColor;
        Integer navigationBarDividerColor = defaultColorScheme.navigationBarDividerColor;
        Bundle bundle = new Bundle();
        if (defaultToolbarColor != null) {
            bundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", defaultToolbarColor);
        }

        if (secondaryToolbarColor != null) {
            bundle.putInt("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", secondaryToolbarColor);
        }

        if (navigationBarColor != null) {
            bundle.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", navigationBarColor);
        }

        if (navigationBarDividerColor != null) {
            bundle.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_DIVIDER_COLOR", navigationBarDividerColor);
        }

        intent.putExtras(bundle);
        if (toolbarBundle != null) {
            intent.putExtras(toolbarBundle);
        }

        // Value 1 is the Custom Tabs share-state-on setting.
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Needs API 24 for LocaleList. The first adjusted default locale's tag, e.g. "en-US",
            // is sent as an Accept-Language header unless the headers bundle already has one.
            String acceptLanguage = LocaleList.getAdjustedDefault().get(0).toLanguageTag();
            if (!TextUtils.isEmpty(acceptLanguage)) {
                Bundle headers;
                if (intent.hasExtra("com.android.browser.headers")) {
                    headers = intent.getBundleExtra("com.android.browser.headers");
                } else {
                    headers = new Bundle();
                }

                if (!headers.containsKey("Accept-Language")) {
                    headers.putString("Accept-Language", acceptLanguage);
                    intent.putExtra("com.android.browser.headers", headers);
                }
            }
        }

        ActivityOptions activityOptions = null;
        // From API 34, explicitly disables sharing this app's identity with the launched browser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setShareIdentityEnabled(false);
            activityOptions = options;
        }

        Bundle activityOptionsBundle = null;
        if (activityOptions != null) {
            activityOptionsBundle = activityOptions.toBundle();
        }

        Context context = browser.context;
        intent.putExtra("android.intent.extra.REFERRER", Uri.parse("android-app://" + context.getPackageName()));

        // Shared tab-event state is reset before the start, so counts and the finish flag from an
        // earlier tab do not carry into this one.
        browser.isInitialLoad = true;
        TabEvents state = browser.tabEvents;
        state.shownTabs = 0;
        state.finishReported = false;
        intent.setData(uri);
        context.startActivity(intent, activityOptionsBundle);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Cleared before launching, so the onResume toggle starts fresh even if the activity
        // object saw earlier resumes.
        isCustomTabsOpen = false;
        BrowserControllerListener browserControllerListener = BrowserPlugin.browserControllerListener;
        if (browserControllerListener != null) {
            // The listener must be a PendingOpen, or the cast throws. With no listener nothing is
            // launched, and the activity stays until a close intent or the resume toggle finishes
            // it.
            PendingOpen pending = (PendingOpen) browserControllerListener;
            BrowserPlugin.launchFrom(pending.plugin, pending.uri, pending.toolbarColor, pending.call, this);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        isCustomTabsOpen = false;
        // Clearing the static listener stops a later onCreate from replaying this request.
        BrowserPlugin.setBrowserControllerListener(null);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the presence of the "close" extra matters; its value is ignored.
        if (intent.hasExtra("close")) {
            finish();
        }
    }

    // 第一次 onResume 只置标记；再次 onResume（从浏览器返回）时关闭自身。
    @Override
    public final void onResume() {
        super.onResume();
        // Trace: create, then resume 1 sets true; the tab covers this activity; the user comes
        // back, so resume 2 sees true, resets it and finishes.
        if (isCustomTabsOpen) {
            isCustomTabsOpen = false;
            finish();
        } else {
            isCustomTabsOpen = true;
        }
    }
}
