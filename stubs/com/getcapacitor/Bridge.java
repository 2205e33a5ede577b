// Stand-in for Capacitor's Android library (com.getcapacitor): the bridge between the web page and
// the plugins. It creates the registered plugins, calls their methods by name, hands answers and
// events back as messages, and routes permission and activity results to the named callbacks.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.result.ActivityResult;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> savedCallbacks = new LinkedHashMap<>();
    private int nextCode = 1;
    /** What the web page has been sent, in order: answers and events. */
    public final List<String> messages = new ArrayList<>();
    /** The app's config, as capacitor.config.json's "plugins": each plugin's settings under its name. The host sets it. */
    public final JSObject config = new JSObject();

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(plugin.getPluginName(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + cls, e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    synchronized void toWeb(String message) {
        messages.add(message);
    }

    /** Calls a plugin method as the web page does. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(this, pluginName, methodName, data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin " + pluginName + " is not registered");
            return call;
        }
        try {
            invoke(plugin, methodName, call);
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), e);
        }
        return call;
    }

    int saveCallback(Plugin plugin, PluginCall call, String callbackName) {
        savedCallbacks.put(nextCode, new Object[] { plugin, call, callbackName });
        return nextCode++;
    }

    public void onRequestPermissionsResult(int requestCode) {
        Object[] saved = savedCallbacks.remove(requestCode);
        if (saved != null) invoke((Plugin) saved[0], (String) saved[2], (PluginCall) saved[1]);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] saved = savedCallbacks.remove(requestCode);
        if (saved != null) {
            invoke((Plugin) saved[0], (String) saved[2], (PluginCall) saved[1], new ActivityResult(resultCode, data));
        }
    }

    private static void invoke(Plugin plugin, String methodName, Object... args) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(plugin, args);
                        return;
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + plugin.getClass().getSimpleName());
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
