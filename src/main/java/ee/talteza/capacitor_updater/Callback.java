package ee.talteza.capacitor_updater;

import java.util.Map;

/** Gets the update server's reply to getLatest. */
interface Callback {
    void callback(Map<String, Object> res);
}
