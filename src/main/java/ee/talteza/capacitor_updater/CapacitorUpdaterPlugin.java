/*
 * Builds a CapgoUpdaterListener over this plugin and the activity, reads updateUrl and
 * periodCheckDelay from plugin config and, for a positive delay, schedules UpdateCheckTask on a
 * daemon timer. The package-level static accessors let classes such as the task reach the private
 * logger, URL and download flag and start a download. A download runs on its own thread: the
 * server reply's url and version go to the listener's download, and events reach JS through the
 * listener's notifyListeners.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Checks the update server every periodCheckDelay seconds (config: updateUrl, periodCheckDelay;
 * no period, no checks), downloads a newer bundle and makes it current. Events: download,
 * updateApplied, downloadFailed, noNeedUpdate and checkFailed.
 */
@CapacitorPlugin(name = "CapacitorUpdater")
public class CapacitorUpdaterPlugin extends Plugin {
    private final Logger logger = new Logger("CapacitorUpdater");
    CapgoUpdaterListener implementation;
    private String updateUrl;
    private Timer timer;
    /**
     * Set before the download thread starts and cleared in its finally; volatile so a read from
     * another thread sees the change.
     */
    private volatile boolean downloading;

    @Override
    public void load() {
        implementation = new CapgoUpdaterListener(this, logger);
        implementation.activity = getActivity();
        updateUrl = getConfig().getString("updateUrl", null);
        // Converts seconds to milliseconds in long arithmetic, so 300 gives 300000 ms. A missing
        // or zero value leaves timer null, and then no checks run.
        long period = getConfig().getInt("periodCheckDelay", 0) * 1000L;
        if (period > 0) {
            // Daemon thread, so the timer does not hold the process open; the first check waits
            // one full period.
            timer = new Timer("UpdateCheck", true);
            timer.schedule(new UpdateCheckTask(this), period, period);
        }
    }

    @Override
    public void handleOnDestroy() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    void notifyDownload(String id, int percent) {
        notifyListeners("download", new JSObject().put("percent", percent).put("version", id));
    }

    /** Makes the downloaded bundle current, then reports it on the UI thread. */
    void scheduleDirectUpdateFinish(BundleInfo bundle) {
        implementation.setCurrentBundle(bundle);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bundle", bundle.toMap());
        implementation.notifyListeners("updateApplied", data);
    }

    /** Downloads the latest bundle on its own thread; isDownloading is true until it ends. */
    private void downloadLatest() {
        downloading = true;
        new Thread(() -> {
            try {
                // getLatest and download both block this thread, so the flag clears only after the
                // download has ended, failed or thrown. An error reply carries no url and is just
                // logged.
                implementation.getLatest(updateUrl, null, res -> {
                    if (res.get("url") != null) implementation.download((String) res.get("url"), (String) res.get("version"));
                    else logger.warn("Nothing to download: " + res);
                });
            } finally {
                downloading = false;
            }
        }, "UpdateDownload").start();
    }

    static Logger getLogger(CapacitorUpdaterPlugin p) {
        return p.logger;
    }

    static String getUpdateUrl(CapacitorUpdaterPlugin p) {
        return p.updateUrl;
    }

    static void startDownload(CapacitorUpdaterPlugin p) {
        p.downloadLatest();
    }

    static String kindOrFailed(CapacitorUpdaterPlugin p, String kind) {
        return kind == null ? "failed" : kind;
    }

    static boolean isDownloading(CapacitorUpdaterPlugin p) {
        return p.downloading;
    }

    static void notifyCheckResult(CapacitorUpdaterPlugin p, String kind, String error, String message, int statusCode, String version, BundleInfo currentBundle) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("kind", kind);
        data.put("version", version);
        data.put("error", error);
        data.put("message", message);
        data.put("statusCode", statusCode);
        data.put("bundle", currentBundle.toMap());
        // Only the exact kind failed becomes checkFailed; any other kind, null included, goes out
        // as noNeedUpdate, while kindOrFailed turns null into failed. currentBundle must be
        // non-null.
        p.implementation.notifyListeners("failed".equals(kind) ? "checkFailed" : "noNeedUpdate", data);
    }

    /** The app is closing: a reply that comes in now is dropped. */
    static boolean isClosing(CapacitorUpdaterPlugin p) {
        return p.getActivity().isFinishing();
    }
}
