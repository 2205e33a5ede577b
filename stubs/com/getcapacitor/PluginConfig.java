// Stand-in for Capacitor's Android library (com.getcapacitor): a plugin's own section of the app's
// config (plugins.<Name>), read with defaults.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {

    private final JSONObject config;

    PluginConfig(JSONObject config) {
        this.config = config == null ? new JSONObject() : config;
    }

    public String getString(String key, String def) {
        return config.optString(key, def);
    }

    public int getInt(String key, int def) {
        return config.optInt(key, def);
    }
}
