/*
 * Capacitor host activity that registers the app's own plugins, plus the Browser and updater
 * plugins, with the bridge.
 */
package com.wallet.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ee.talteza.capacitor_updater.CapacitorUpdaterPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppIntegrityPlugin.class);
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(MediaSaverPlugin.class);
        registerPlugin(com.capacitorjs.plugins.browser.BrowserPlugin.class);
        registerPlugin(DAppWebViewPlugin.class);
        registerPlugin(VideoCompressPlugin.class);
        registerPlugin(CapacitorUpdaterPlugin.class);
        registerPlugin(ScreenSharePlugin.class);
        registerPlugin(CallAudioPlugin.class);
        // Registration must come before super.onCreate, where BridgeActivity builds the bridge
        // from the plugins registered so far.
        super.onCreate(savedInstanceState);
    }
}
