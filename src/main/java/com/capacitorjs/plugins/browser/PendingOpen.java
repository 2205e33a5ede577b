/*
 * An immutable holder for one open request, which BrowserPlugin.open stores as its static
 * listener. toolbarColor is null when the call gave no color.
 */
package com.capacitorjs.plugins.browser;

import android.net.Uri;

import com.getcapacitor.PluginCall;

// 待打开的请求：插件、Uri、工具栏颜色、调用。
public class PendingOpen implements BrowserControllerListener {
    public final BrowserPlugin plugin;
    public final Uri uri;
    public final Integer toolbarColor;
    public final PluginCall call;

    public PendingOpen(BrowserPlugin plugin, Uri uri, Integer toolbarColor, PluginCall call) {
        this.plugin = plugin;
        this.uri = uri;
        this.toolbarColor = toolbarColor;
        this.call = call;
    }
}
