package ee.talteza.capacitor_updater;

import java.util.Map;

/** Posted by CapgoUpdaterListener to the UI thread: hands an event on to the plugin. */
final class ForwardEventRunnable implements Runnable {
    private final CapgoUpdaterListener listener;
    private final String eventName;
    private final Map data;

    ForwardEventRunnable(CapgoUpdaterListener listener, String eventName, Map data) {
        this.listener = listener;
        this.eventName = eventName;
        this.data = data;
    }

    @Override
    public void run() {
        CapgoUpdaterListener.forwardNotifyListeners(listener, eventName, data);
    }
}
