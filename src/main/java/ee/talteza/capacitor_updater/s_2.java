package ee.talteza.capacitor_updater;

import java.util.Map;

/** Posted by CapgoUpdaterListener to the UI thread: hands an event on to the plugin. */
final class s_2 implements Runnable {
    private final CapgoUpdaterListener listener;
    private final String eventName;
    private final Map data;

    s_2(CapgoUpdaterListener listener, String eventName, Map data, int which) {
        // which: the listener's only runnable, so there is nothing to choose between
        this.listener = listener;
        this.eventName = eventName;
        this.data = data;
    }

    @Override
    public void run() {
        CapgoUpdaterListener.forwardNotifyListeners(listener, eventName, data);
    }
}
