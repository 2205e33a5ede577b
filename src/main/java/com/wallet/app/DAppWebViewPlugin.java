/*
 * Shows one native WebView over the Capacitor activity for browsing a dApp and injects a script
 * that defines window.ethereum with a fixed account and chain. open works on the UI thread: it
 * closes any earlier view and configures the new one. It registers Bridge as verWalletNative, adds
 * the script at document start when supported or at each page start otherwise, blocks non-http(s)
 * navigations, and attaches the view inside a full-size frame. webView and container are the
 * shared state that close, goBack and plugin destruction act on, always through runOnUiThread.
 * Page calls come back to the app as dappProviderReady and dappRequest events.
 */
package com.wallet.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "DAppWebView")
public final class DAppWebViewPlugin extends Plugin {

    // App 同时只开一个 DApp 浏览器；open 会先关掉旧的。
    private WebView webView;
    /**
     * The frame added to the activity content, kept so closeInternal can detach it. It and webView
     * are both null while nothing is open.
     */
    private FrameLayout container;

    // 供外部 Runnable 在 UI 线程调用的入口。
    public static void runCloseOnDestroy(DAppWebViewPlugin plugin) {
        closeOnDestroy(plugin);
    }

    public static void runCloseAndResolve(DAppWebViewPlugin plugin, PluginCall call) {
        closeAndResolve(plugin, call);
    }

    public static void runGoBackAndResolve(DAppWebViewPlugin plugin, PluginCall call) {
        goBackAndResolve(plugin, call);
    }

    /**
     * The provider answers eth_accounts, eth_requestAccounts, eth_chainId and net_version locally;
     * net_version parses the hex chain id, so "0x38" gives "56". Any other method is sent to the
     * native request bridge and rejected with code 4200. The __verProviderInjected guard makes
     * repeated injection into one window do nothing, and EIP-6963 announcements go out at once and
     * on every requestProvider event.
     */
    private final String buildInjectScript(String address, String chainId) {
        String addrJs;
        // A blank address gives an empty accounts list. Otherwise it is lower-cased and
        // JSON-quoted, e.g. "0xAbC" becomes ["0xabc"], so it is embedded as a JS string literal;
        // chainId is quoted the same way.
        if (StringsKt.isBlank(address)) {
            addrJs = "[]";
        } else {
            String domain = address.toLowerCase(Locale.ROOT);
            addrJs = "[" + JSONObject.quote(domain) + "]";
        }

        // 动态拼接注入脚本：绑定地址 / 链 ID / 桥回调到页面的 window 命名空间。
        return StringsKt.trimIndent(
            "\n        (function () {\n          if (window.__verProviderInjected) return;\n          window.__verProviderInjected = true;\n          var accounts = " + addrJs + ";\n          var chainId = " + JSONObject.quote(chainId) + ";\n          var listeners = {};\n          var provider = {\n            isMetaMask: true,\n            isVERWallet: true,\n            chainId: chainId,\n            selectedAddress: accounts[0] || null,\n            request: function (args) {\n              var m = args && args.method;\n              if (m === \'eth_accounts\' || m === \'eth_requestAccounts\') return Promise.resolve(accounts);\n              if (m === \'eth_chainId\') return Promise.resolve(chainId);\n              if (m === \'net_version\') return Promise.resolve(String(parseInt(chainId, 16)));\n              try { verWalletNative.request(JSON.stringify({ method: m })); } catch (e) {}\n              return Promise.reject({ code: 4200, message: \'VER wallet: \' + m + \' not supported yet\' });\n            },\n            on: function (ev, cb) { (listeners[ev] = listeners[ev] || []).push(cb); return provider; },\n            removeListener: function (ev, cb) {\n              var a = listeners[ev] || [];\n              var i = a.indexOf(cb); if (i >= 0) a.splice(i, 1);\n              return provider;\n            },\n            enable: function () { return Promise.resolve(accounts); }\n          };\n          try {\n            Object.defineProperty(window, \'ethereum\', { value: provider, writable: false, configurable: false });\n          } catch (e) {\n            window.ethereum = provider;\n          }\n          try {\n            window.dispatchEvent(new Event(\'ethereum#initialized\'));\n            // EIP-6963：新版 DApp 靠这个发现钱包，不再只看 window.ethereum\n            var info = { uuid: \'ver-wallet-0000-0000-0000-000000000001\', name: \'VER Wallet\', rdns: \'example.provider\', icon: \'data:image/svg+xml;base64,\' };\n            window.addEventListener(\'eip6963:requestProvider\', function () {\n              window.dispatchEvent(new CustomEvent(\'eip6963:announceProvider\', {\n                detail: Object.freeze({ info: info, provider: provider })\n              }));\n            });\n            window.dispatchEvent(new CustomEvent(\'eip6963:announceProvider\', {\n              detail: Object.freeze({ info: info, provider: provider })\n            }));\n          } catch (e) {}\n          // 自检回报：readyState 能证明我们确实跑在页面自身脚本之前\n          try {\n            verWalletNative.report(JSON.stringify({\n              ok: !!window.ethereum,\n              addr: accounts[0] || \'\',\n              readyState: document.readyState,\n              href: location.href\n            }));\n          } catch (e) {}\n        })();\n    "
        );
    }

    /**
     * Resolves after closing, even when nothing was open.
     */
    private static final void closeAndResolve(DAppWebViewPlugin plugin, PluginCall call) {
        plugin.closeInternal();
        call.resolve();
    }

    @PluginMethod
    public final void close(PluginCall call) {
        // WebView and view-hierarchy calls must run on the main thread, so the work is posted
        // there and the call resolves from that thread.
        getActivity().runOnUiThread(() -> closeAndResolve(DAppWebViewPlugin.this, call));
    }

    private final void closeInternal() {
        WebView wv = this.webView;
        if (wv != null) {
            // 清理 WebView：先 stopLoading，再从父布局移除，最后 destroy。
            wv.stopLoading();
            // Replaces the current page with a blank one before the view is detached and
            // destroyed.
            wv.loadUrl("about:blank");
            ViewParent parent = wv.getParent();
            ViewGroup parentVg = null;
            if (parent instanceof ViewGroup) {
                parentVg = (ViewGroup) parent;
            }
            if (parentVg != null) {
                parentVg.removeView(wv);
            }
            wv.destroy();
        }

        // Both fields end null whether or not anything was open, so a later goBack reports
        // wentBack false and a later open starts from scratch.
        this.webView = null;
        FrameLayout frameLayout = this.container;
        if (frameLayout != null) {
            // The WebView was already removed from this frame above, so this only detaches the
            // now-empty frame from the activity content.
            ViewParent frameParent = frameLayout.getParent();
            ViewGroup frameParentVg = null;
            if (frameParent instanceof ViewGroup) {
                frameParentVg = (ViewGroup) frameParent;
            }
            if (frameParentVg != null) {
                frameParentVg.removeView(frameLayout);
            }
        }
        this.container = null;
    }

    private static final void goBackAndResolve(DAppWebViewPlugin plugin, PluginCall call) {
        WebView wv = plugin.webView;
        // Resolves {wentBack: true} only when a view exists and has history; otherwise nothing is
        // done and it resolves false.
        boolean canBack = wv != null && wv.canGoBack();
        if (canBack) {
            wv.goBack();
        }
        call.resolve(new JSObject().put("wentBack", canBack));
    }

    @PluginMethod
    public final void goBack(PluginCall call) {
        getActivity().runOnUiThread(() -> goBackAndResolve(DAppWebViewPlugin.this, call));
    }

    private static final void closeOnDestroy(DAppWebViewPlugin plugin) {
        plugin.closeInternal();
    }

    @Override
    public void handleOnDestroy() {
        // 插件销毁时在 UI 线程清理 WebView。
        getActivity().runOnUiThread(() -> closeOnDestroy(DAppWebViewPlugin.this));
    }

    @PluginMethod
    public final void isSupported(PluginCall call) {
        // A false documentStart means injection falls back to onPageStarted, which may run after
        // the page's own scripts have started.
        call.resolve(new JSObject().put("documentStart", WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")));
    }

    @PluginMethod
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void open(PluginCall call) {
        // A missing or blank url is rejected with URL_REQUIRED before any UI work. address
        // defaults to "", chainId to "0x38", and top and bottom to 0.
        String url = call.getString("url");
        if (url == null || StringsKt.isBlank(url)) {
            call.reject("URL_REQUIRED");
            return;
        }
        String address = call.getString("address");
        if (address == null) {
            address = "";
        }
        String chainId = call.getString("chainId");
        if (chainId == null) {
            chainId = "0x38";
        }
        Integer topBar = call.getInt("top");
        // top and bottom go straight into layout margins, so they are pixels and are not converted
        // from dp.
        int top = topBar == null ? 0 : topBar.intValue();
        Integer bottomBar = call.getInt("bottom");
        int bottom = bottomBar == null ? 0 : bottomBar.intValue();

        // Copied into final locals so the UI-thread lambda can capture them.
        final String finalAddress = address;
        final String finalChainId = chainId;
        final String finalUrl = url;
        final int finalTop = top;
        final int finalBottom = bottom;
        getActivity().runOnUiThread(() -> {
            try {
                // 单例：开新的之前先关旧的。
                DAppWebViewPlugin.this.closeInternal();

                WebView view = new WebView(DAppWebViewPlugin.this.getActivity());
                WebSettings settings = view.getSettings();
                // JavaScript must be enabled for the injected provider and the verWalletNative
                // bridge to run at all.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setMediaPlaybackRequiresUserGesture(false);

                view.setBackgroundColor(Color.WHITE);
// The name must match the verWalletNative object the injected script calls for report and request.
view.addJavascriptInterface(DAppWebViewPlugin.this.new Bridge(), "verWalletNative");

                final String script = DAppWebViewPlugin.this.buildInjectScript(finalAddress, finalChainId);
                final boolean useDocStart = WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT");
                if (useDocStart) {
                    // The "*" rule matches every origin, so the provider is defined on any site
                    // the user navigates to.
                    Set<String> rules = Collections.singleton("*");
                    WebViewCompat.addDocumentStartJavaScript(view, script, rules);
                }

                view.setWebViewClient(new WebViewClient() {
                    // 只放行 http/https，其他 scheme 拦截并通知前端。
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                        if (req != null) {
                            Uri uri = req.getUrl();
                            if (uri != null) {
                                String u = uri.toString();
                                if (u != null) {
                                    String lower = u.toLowerCase(Locale.ROOT);
                                    if (!StringsKt.startsWith(lower, "http://", false) && !StringsKt.startsWith(lower, "https://", false)) {
                                        JSObject out = new JSObject();
                                        out.put("url", u);
                                        DAppWebViewPlugin.this.notifyListeners("dappSchemeBlocked", out);
                                        return true;
                                    }
                                    return false;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }

                    // 不支持 document-start 脚本时，退而在页面开始加载时注入。
                    @Override
                    public void onPageStarted(WebView v, String pageUrl, Bitmap icon) {
                        // Only used without document-start support; the script's own guard stops
                        // it from redefining the provider if it runs again in the same window.
                        if (!useDocStart) {
                            if (v != null) {
                                v.evaluateJavascript(script, null);
                            }
                        }
                    }
                });

                FrameLayout frame = new FrameLayout(DAppWebViewPlugin.this.getActivity());
                // The WebView is inset by the top and bottom margins inside a frame that fills the
                // activity content.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.topMargin = finalTop;
                lp.bottomMargin = finalBottom;
                frame.addView(view, lp);
                DAppWebViewPlugin.this.getActivity().addContentView(
                    frame,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                );

                // Fields are set only after the frame is attached. An exception before this point
                // leaves them null from the earlier closeInternal, and the call is rejected with
                // OPEN_FAILED plus the message.
                DAppWebViewPlugin.this.webView = view;
                DAppWebViewPlugin.this.container = frame;

                view.loadUrl(finalUrl);
                // Resolves as soon as loading starts; it does not wait for the page to finish.
                call.resolve(new JSObject().put("opened", true));
            } catch (Exception e) {
                call.reject("OPEN_FAILED: " + e.getMessage(), e);
            }
            return;
        });
    }

    // 暴露给页面 JS 的桥接方法。
    public final class Bridge {
        /**
         * Runs on the WebView's JavaScript thread, not the UI thread. The JSON carries ok, addr,
         * readyState and href, and malformed JSON throws before any event is sent.
         */
        @JavascriptInterface
        public final void report(String json) throws JSONException {
            DAppWebViewPlugin.this.notifyListeners("dappProviderReady", JSObject.fromJSONObject(new JSONObject(json)));
        }

        /**
         * The injected provider sends only {method} here for each method it does not answer
         * locally.
         */
        @JavascriptInterface
        public final void request(String json) throws JSONException {
            DAppWebViewPlugin.this.notifyListeners("dappRequest", JSObject.fromJSONObject(new JSONObject(json)));
        }
    }
}
