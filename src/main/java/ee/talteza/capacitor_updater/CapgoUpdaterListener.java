/*
 * Passes callbacks from the updater core to the Capacitor plugin that owns it. Download progress
 * and other events are posted to the current activity's UI thread and forwarded to the plugin;
 * when no activity is attached they are dropped with a warning. A finished direct update is handed
 * to the plugin to schedule.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;

import java.util.Map;

class CapgoUpdaterListener extends CapgoUpdater {
    final CapacitorUpdaterPlugin owner;

    /**
     * Static entry point that lets other classes in the package reach the private forwarding
     * method.
     */
    public static void forwardNotifyListeners(
        CapgoUpdaterListener o,
        String s,
        Map map
    ) {
        o.notifyListenersOnPlugin(s, map);
    }

    public CapgoUpdaterListener(CapacitorUpdaterPlugin owner, Logger logger) {
        super(logger);
        this.owner = owner;
    }

    private void notifyListenersOnPlugin(String eventName, Map data) {
        // The map is converted to a JSObject before it goes to the plugin's listeners.
        owner.notifyListeners(eventName, InternalUtils.mapToJSObject(data));
    }

    @Override
    public void directUpdateFinish(BundleInfo finishedBundle) {
        owner.scheduleDirectUpdateFinish(finishedBundle);
    }

    @Override
    public void notifyDownload(final String id, final int percent) {
        // The field is read into a local once, so the null check and runOnUiThread use the same
        // reference.
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() ->
                owner.notifyDownload(id, percent)
            );
        } else {
            CapacitorUpdaterPlugin.getLogger(owner).warn("notifyDownload: Activity is null, skipping notification");
        }
    }

    @Override
    public void notifyListeners(String eventName, Map<String, Object> data) {
        Activity activity = this.activity;
        if (activity != null) {
            // Activity is available, run on UI thread
            activity.runOnUiThread(
                new ForwardEventRunnable(this, eventName, data)
            );
        } else {
            CapacitorUpdaterPlugin.getLogger(owner).warn("notifyListeners: Activity is null, skipping notification for event: " + eventName);
        }
    }
}
