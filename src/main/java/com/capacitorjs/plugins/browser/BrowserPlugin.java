package com.capacitorjs.plugins.browser;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.f_2;

import c2.b_2;
import c2.c_2;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 应用内浏览器：经无 UI 的 BrowserControllerActivity 拉起 Custom Tab。
@CapacitorPlugin(name = "Browser")
public class BrowserPlugin extends Plugin {

    public static c_2 browserControllerListener;
    private b_2 implementation;

    public static void setBrowserControllerListener(c_2 listener) {
        browserControllerListener = listener;
    }

    @Override
    public void load() {
        implementation = new b_2(getContext(), this);
        implementation.a();
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Must provide a URL to open");
            return;
        }
        String color = call.getString("toolbarColor");
        Integer toolbarColor = color == null ? null : Color.parseColor(color);
        setBrowserControllerListener(new f_2(this, Uri.parse(url), toolbarColor, call));
        getContext().startActivity(new Intent(getContext(), BrowserControllerActivity.class));
    }

    // 关闭 Custom Tab 与跳板（其 onNewIntent 见 "close"）。
    @PluginMethod
    public void close(PluginCall call) {
        if (browserControllerListener != null) {
            Intent intent = new Intent(getContext(), BrowserControllerActivity.class);
            intent.putExtra("close", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    // 跳板 onCreate 时调用：从该页拉起 Custom Tab 并完成调用。
    public static void c(BrowserPlugin plugin, Uri uri, Integer toolbarColor, PluginCall call, BrowserControllerActivity activity) {
        plugin.implementation.b = activity;
        BrowserControllerActivity.a(plugin.implementation, uri, toolbarColor);
        call.resolve();
    }
}
