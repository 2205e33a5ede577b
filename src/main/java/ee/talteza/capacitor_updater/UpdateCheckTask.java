/*
 * Timer task that asks the update server for the latest bundle and acts on the reply. run starts
 * getLatest with a callback object, and handleLatestResult, also reachable through the static
 * handleLatestStatic, handles the reply. A reply with an error or kind is reported as a check
 * result and logged. A version equal to the current bundle is ignored; any other version starts a
 * download unless one is already running. Both steps stop early while the plugin is closing.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

class UpdateCheckTask extends TimerTask {
    final CapacitorUpdaterPlugin owner;

    /**
     * Static entry point to the private result handler.
     */
    public static void handleLatestStatic(UpdateCheckTask o, Map map) {
        o.handleLatestResult(map);
    }

    @Override
    public void run() {
        try {
            // The same isClosing check is repeated in handleLatestResult, because the reply arrives later
            // and the state may have changed.
            if (CapacitorUpdaterPlugin.isClosing(owner)) return;
            owner.implementation.getLatest(CapacitorUpdaterPlugin.getUpdateUrl(this.owner), null, new LatestCallback(this));
        } catch (Exception e) {
            // Errors are logged rather than rethrown, because an exception escaping a TimerTask
            // ends its Timer thread and stops all later checks.
            CapacitorUpdaterPlugin.getLogger(owner).error("Failed to check for update " + e.getMessage());
        }
    }

    public UpdateCheckTask(CapacitorUpdaterPlugin owner) {
        super();
        this.owner = owner;
    }

    private void handleLatestResult(Map resMap) {
        if (CapacitorUpdaterPlugin.isClosing(owner)) return;
        JSObject res = InternalUtils.mapToJSObject(resMap);
        // Either key marks a reply that does not lead to a download; every branch of this block
        // returns.
        if (res.has("error") || res.has("kind")) {
            // error or kind found, no new version available OR blocked
            BundleInfo currentBundle = owner.implementation.getCurrentBundle();
            String error = res.has("error") ? res.getString("error") : "";
            String message = res.has("message") ? res.getString("message") : "server did not provide a message";
            // A missing statusCode is reported as 0.
            int statusCode = res.has("statusCode") ? res.optInt("statusCode", 0) : 0;
            // When the reply has no kind, null is passed.
            String kind = CapacitorUpdaterPlugin.kindOrFailed(this.owner, res.has("kind") ? res.getString("kind") : null);
            // Without a version in the reply, the current bundle's version name is reported.
            String version = res.has("version") ? res.getString("version") : currentBundle.getVersionName();
            CapacitorUpdaterPlugin.notifyCheckResult(
                this.owner,
                kind,
                error,
                message,
                statusCode,
                version,
                currentBundle
            );
            // Only "failed" is logged as an error; "blocked" and other kinds are logged as info.
            if ("failed".equals(kind)) {
                CapacitorUpdaterPlugin.getLogger(this.owner).error("getLatest failed with error: " + error + ", message: " + message);
                return;
            } else if ("blocked".equals(kind)) {
                CapacitorUpdaterPlugin.getLogger(this.owner).info("Update check blocked with error: " + error);
            } else {
                CapacitorUpdaterPlugin.getLogger(this.owner).info("No new version available");
            }

            return;
        }

        // A reply with no error, no kind and no version ends the check without any notification.
        if (!res.has("version")) {
            return;
        }

        String latestVersionName = res.getString("version");
        // Objects.equals also treats two null names as equal, so no download starts in that case.
        if (Objects.equals(latestVersionName, owner.implementation.getCurrentBundle().getVersionName())) {
            // Latest version is already the current bundle
            return;
        }
        // New version available
        CapacitorUpdaterPlugin.getLogger(this.owner).info("New version found: " + latestVersionName);

        // Check if a download is already in progress
        if (CapacitorUpdaterPlugin.isDownloading(this.owner)) {
            CapacitorUpdaterPlugin.getLogger(this.owner).info("Download already in progress, skipping duplicate download request");
            return;
        }

        CapacitorUpdaterPlugin.startDownload(this.owner);
    }
}
