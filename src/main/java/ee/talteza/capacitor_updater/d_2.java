package ee.talteza.capacitor_updater;

import java.util.Map;

/** The callback UpdateCheckTask gives to getLatest: the reply goes to the task. */
final class d_2 implements Callback {
    private final UpdateCheckTask task;

    d_2(int which, UpdateCheckTask task) {
        // which: the task's only callback, so there is nothing to choose between
        this.task = task;
    }

    @Override
    public void callback(Map<String, Object> res) {
        UpdateCheckTask.handleLatestStatic(task, res);
    }
}
