/*
 * A Capacitor plugin that opens URLs in a Custom Tab by way of BrowserControllerActivity. load
 * creates the Browser and binds the service. open stores the request as the static
 * browserControllerListener and starts that activity; launchFrom then shows the tab from it. close
 * acts only while a listener is set, reusing the running activity and passing it a close extra.
 */
package com.capacitorjs.plugins.browser;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 应用内浏览器：经无 UI 的 BrowserControllerActivity 拉起 Custom Tab。
@CapacitorPlugin(name = "Browser")
public class BrowserPlugin extends Plugin {

    public static BrowserControllerListener browserControllerListener;
    private Browser implementation;

    public static void setBrowserControllerListener(BrowserControllerListener listener) {
        browserControllerListener = listener;
    }

    @Override
    public void load() {
        implementation = new Browser(getContext(), this);
        implementation.bindService();
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // A missing or empty URL is rejected before anything is stored, so any earlier pending
        // request stays in place.
        if (url == null || url.isEmpty()) {
            call.reject("Must provide a URL to open");
            return;
        }
        String color = call.getString("toolbarColor");
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
        // a string it does not know, such as "#12345".
        Integer toolbarColor = color == null ? null : Color.parseColor(color);
        // The listener is static, so only one request can be pending: a second open before the
        // activity reads it overwrites the first.
        setBrowserControllerListener(new PendingOpen(this, Uri.parse(url), toolbarColor, call));
        getContext().startActivity(new Intent(getContext(), BrowserControllerActivity.class));
    }

    // 关闭 Custom Tab 与跳板（其 onNewIntent 见 "close"）。
    @PluginMethod
    public void close(PluginCall call) {
        // When no open has set a listener, nothing is started. The call resolves either way.
        // CLEAR_TOP with SINGLE_TOP hands the intent to the running instance rather than creating
        // a new one.
        if (browserControllerListener != null) {
            Intent intent = new Intent(getContext(), BrowserControllerActivity.class);
            intent.putExtra("close", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    // 跳板 onCreate 时调用：从该页拉起 Custom Tab 并完成调用。
    public static void launchFrom(BrowserPlugin plugin, Uri uri, Integer toolbarColor, PluginCall call, BrowserControllerActivity activity) {
        // The activity replaces the stored context, so the tab is started from an activity. The
        // call resolves as soon as the tab is launched, not when it closes.
        plugin.implementation.context = activity;
        BrowserControllerActivity.launchCustomTab(plugin.implementation, uri, toolbarColor);
        call.resolve();
    }
}
