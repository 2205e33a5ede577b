// Stand-in for Capacitor's Android library (com.getcapacitor): the base of every plugin, with its
// context, config, events, permission aliases and activity results.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {

    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public String getPluginName() {
        return getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    public PluginConfig getConfig() {
        return new PluginConfig(bridge.config.optJSONObject(getPluginName()));
    }

    public void load() {}

    public void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void notifyListeners(String eventName, JSObject data) {
        bridge.toWeb("event " + getPluginName() + "." + eventName + " " + data);
    }

    private String[] permissionsOf(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        throw new IllegalArgumentException("unknown permission alias " + alias);
    }

    /**
     * Any ungranted permission gives DENIED here; Capacitor can also report PROMPT for a
     * permission not yet asked.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int code = bridge.saveCallback(this, call, callbackName);
        getActivity().requestPermissions(permissionsOf(alias), code);
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        int code = bridge.saveCallback(this, call, callbackName);
        getActivity().startActivityForResult(intent, code);
    }
}
