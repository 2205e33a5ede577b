// Stand-in for Capacitor's Android library (com.getcapacitor): one call from the web page to a
// plugin method, with its arguments and its single answer.
package com.getcapacitor;

public class PluginCall {

    private final Bridge bridge;
    private final String pluginName;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Bridge bridge, String pluginName, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginName = pluginName;
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public Integer getInt(String key) {
        Object v = data.opt(key);
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    public Integer getInt(String key, Integer def) {
        Integer v = getInt(key);
        return v == null ? def : v;
    }

    public Boolean getBoolean(String key) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public Boolean getBoolean(String key, Boolean def) {
        Boolean v = getBoolean(key);
        return v == null ? def : v;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ret) {
        // Sends a plain text line naming the call, unlike Capacitor, which posts a JSON result to
        // the web view.
        bridge.toWeb(pluginName + "." + methodName + " resolve " + ret);
    }

    public void reject(String msg) {
        bridge.toWeb(pluginName + "." + methodName + " reject " + msg);
    }

    /**
     * The exception is ignored in this stub, while Capacitor's own PluginCall logs it with the
     * rejection.
     */
    public void reject(String msg, Exception e) {
        reject(msg);
    }
}
