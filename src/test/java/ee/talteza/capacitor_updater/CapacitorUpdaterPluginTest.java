/*
 * Tests the updater plugin through a Host whose "updates" command starts checks against the v101
 * update set; plugin events print with the "event CapacitorUpdater." prefix. The first test runs a
 * full cycle from download to apply to an up-to-date check, then destroys the activity. The second
 * stops the timer with handleOnDestroy and feeds server replies by hand through
 * UpdateCheckTask.handleLatestStatic, checking which events each reply prints and that a version
 * seen twice downloads once.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wallet.app.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacitorUpdaterPluginTest {

    private static final String EVENT = "event CapacitorUpdater.";

    /** Waits until the condition's event has printed (or 10 s), giving all that printed. */
    private static List<String> waitFor(Host host, String event) throws Exception {
        List<String> out = new ArrayList<>();
        // 40 rounds of 250 caps the wait at 10 seconds.
        for (int i = 0; i < 40 && out.stream().noneMatch(l -> l.startsWith(EVENT + event)); i++) out.addAll(host.run("wait 250"));
        return out;
    }

    private static long count(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(EVENT + prefix)).count();
    }

    @Test
    public void checkDownloadsAppliesAndThenHasNothingNew() throws Exception {
        Host host = new Host();
        host.run("updates example/updates/v101");
        List<String> out = waitFor(host, "noNeedUpdate");
        // Index of the first updateApplied line, so the line just before it can be checked.
        int applied = out.indexOf(out.stream().filter(l -> l.startsWith(EVENT + "updateApplied")).findFirst().get());
        assertEquals(EVENT + "download {\"percent\":23,\"version\":\"1.0.1\"}", out.get(0));
        // The 100% download event comes right before the apply.
        assertEquals(EVENT + "download {\"percent\":100,\"version\":\"1.0.1\"}", out.get(applied - 1));
        assertTrue(out.get(out.size() - 1).startsWith(EVENT + "noNeedUpdate {\"kind\":\"up_to_date\",\"version\":\"1.0.1\""));
        File app = new File(host.app.getFilesDir(), "versions/1.0.1/js/app.js");
        // The bundle is unpacked under files/versions/1.0.1, and its app.js starts by setting
        // bundleVersion.
        assertTrue(Files.readString(app.toPath()).startsWith("window.bundleVersion = \"1.0.1\";"));
        host.controller.destroy(); // the app closes: no more checks
        // 1.5 seconds pass with nothing printed once the activity is destroyed.
        assertEquals(List.of(), host.run("wait 1500"));
    }

    @Test
    public void replyBranches() throws Exception {
        Host host = new Host();
        host.run("updates example/updates/v101");
        CapacitorUpdaterPlugin p = (CapacitorUpdaterPlugin) host.bridge.getPlugin("CapacitorUpdater");
        // With the timer stopped, only hand-fed replies produce events.
        p.handleOnDestroy(); // no timer: the replies are fed by hand
        UpdateCheckTask task = new UpdateCheckTask(p);

        UpdateCheckTask.handleLatestStatic(task, Map.of("error", "network_error", "message", "down"));
        UpdateCheckTask.handleLatestStatic(task, Map.of("kind", "blocked", "error", "disabled"));
        UpdateCheckTask.handleLatestStatic(task, Map.of());
        List<String> out = host.run("wait 20");
        // The empty reply prints nothing, so three replies give two lines; statusCode is 0 when
        // the reply has none, and 1.0.0 is the current bundle.
        assertEquals(2, out.size());
        assertTrue(out.get(0).startsWith(EVENT + "checkFailed {\"kind\":\"failed\",\"version\":\"1.0.0\",\"error\":\"network_error\",\"message\":\"down\",\"statusCode\":0"));
        assertTrue(out.get(1).startsWith(EVENT + "noNeedUpdate {\"kind\":\"blocked\",\"version\":\"1.0.0\",\"error\":\"disabled\",\"message\":\"server did not provide a message\""));
        assertFalse(CapacitorUpdaterPlugin.isDownloading(p));

        // a newer version downloads once, however often it is seen while the download runs
        UpdateCheckTask.handleLatestStatic(task, Map.of("version", "1.0.1"));
        // The download starts within the call itself.
        assertTrue(CapacitorUpdaterPlugin.isDownloading(p));
        UpdateCheckTask.handleLatestStatic(task, Map.of("version", "1.0.1"));
        out = waitFor(host, "updateApplied");
        // Extra time lets any second download show before counting.
        out.addAll(host.run("wait 300"));
        assertEquals(1, count(out, "download {\"percent\":100"));
        assertEquals(1, count(out, "updateApplied"));

        // the applied bundle is that version: nothing more to download
        UpdateCheckTask.handleLatestStatic(task, Map.of("version", "1.0.1"));
        // Once 1.0.1 is applied, seeing it again starts no download.
        assertFalse(CapacitorUpdaterPlugin.isDownloading(p));
    }
}
