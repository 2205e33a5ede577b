package com.capacitorjs.plugins.browser;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import c2.b_2;

import com.getcapacitor.PluginCall;

import e.c_2;
import e.e_2;

import j.y_2;

import s.d_2;
import s.f_2;
import s.g_2;
import s.h_2;

import w1.n_2;

// 无 UI 的跳板：拉起 Custom Tab，从 Custom Tab 返回（第二次 onResume）时自行关闭。
public class BrowserControllerActivity extends Activity {

    public boolean f = false;

    public static void a(b_2 request, Uri uri, Integer toolbarColor) {
        n_2 connection = request.c;
        h_2 session;
        if (connection == null) {
            session = null;
        } else {
            if (request.d == null) {
                d_2 callback = new d_2(new y_2(request));
                h_2 newSession;
                try {
                    if (((c_2) (e_2) connection.a).b(callback)) {
                        newSession = new h_2();
                        newSession.f = new Object();
                        newSession.g = (e_2) connection.a;
                        newSession.h = callback;
                        newSession.i = (ComponentName) connection.b;
                        newSession.j = null;
                    } else {
                        newSession = null;
                    }
                } catch (RemoteException e) {
                    newSession = null;
                }
                request.d = newSession;
            }
            session = request.d;
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        n_2 connectionParams = new n_2();
        if (session != null) {
            intent.setPackage(((ComponentName) session.i).getPackageName());
            IBinder sessionBinder = ((e.b_2) session.h).asBinder();
            PendingIntent sessionId = (PendingIntent) session.j;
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
            Integer opaqueColor = toolbarColor.intValue() | 0xFF000000;
            toolbarBundle = new Bundle();
            if (opaqueColor != null) {
                toolbarBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", opaqueColor);
            }
        }

        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle sessionBundle = new Bundle();
            sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(sessionBundle);
        }

        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        Integer defaultToolbarColor = (Integer) connectionParams.a;
        Integer secondaryToolbarColor = (Integer) connectionParams.b;
        Integer navigationBarColor = (Integer) connectionParams.c;
        Integer navigationBarDividerColor = (Integer) connectionParams.d;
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

        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 1);
        if (Build.VERSION.SDK_INT >= 24) {
            String acceptLanguage = f_2.a();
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
        if (Build.VERSION.SDK_INT >= 34) {
            ActivityOptions options = s.e_2.a();
            g_2.a(options, false);
            activityOptions = options;
        }

        Bundle activityOptionsBundle = null;
        if (activityOptions != null) {
            activityOptionsBundle = activityOptions.toBundle();
        }

        Context context = request.b;
        intent.putExtra("android.intent.extra.REFERRER", Uri.parse("android-app://" + context.getPackageName()));

        request.e = true;
        c2.d_2 state = request.f;
        state.a = 0;
        state.b = false;
        intent.setData(uri);
        context.startActivity(intent, activityOptionsBundle);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        f = false;
        c2.c_2 browserControllerListener = BrowserPlugin.browserControllerListener;
        if (browserControllerListener != null) {
            androidx.fragment.app.f_2 pending = (androidx.fragment.app.f_2) browserControllerListener;
            BrowserPlugin.c((BrowserPlugin) pending.f, (Uri) pending.g, (Integer) pending.h, (PluginCall) pending.i, this);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        f = false;
        BrowserPlugin.setBrowserControllerListener(null);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("close")) {
            finish();
        }
    }

    // 第一次 onResume 只置标记；再次 onResume（从浏览器返回）时关闭自身。
    @Override
    public final void onResume() {
        super.onResume();
        if (f) {
            f = false;
            finish();
        } else {
            f = true;
        }
    }
}
