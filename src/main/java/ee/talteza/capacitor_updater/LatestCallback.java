package ee.talteza.capacitor_updater;

import java.util.Map;

/** The callback UpdateCheckTask gives to getLatest: the reply goes to the task. */
final class LatestCallback implements Callback {
    private final UpdateCheckTask task;

    LatestCallback(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void callback(Map<String, Object> res) {
        UpdateCheckTask.handleLatestStatic(task, res);
    }
}
