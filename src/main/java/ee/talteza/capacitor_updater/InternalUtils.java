package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

import java.util.Map;

final class InternalUtils {
    private InternalUtils() {}

    /** A Map (nested Maps and lists included) as the JSObject that goes to JS. */
    static JSObject mapToJSObject(Map<?, ?> map) {
        JSObject obj = new JSObject();
        for (Map.Entry<?, ?> e : map.entrySet()) obj.put(String.valueOf(e.getKey()), JSONObject.wrap(e.getValue()));
        return obj;
    }
}
