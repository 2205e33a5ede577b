/*
 * Robolectric tests of the CallAudio plugin through Host. Driver lines set the ringer mode, the
 * available audio devices, the current route and granted permissions, press notification buttons
 * and advance time with wait N. The expected lines record audio mode, speaker state, tones,
 * vibration, the call service and the wake lock. Audio modes are AudioManager's: 0 normal, 1
 * ringtone, 3 in communication.
 */
package com.wallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallAudioPluginTest {

    /**
     * A new Host for each test, since JUnit builds a fresh instance per test method.
     */
    private final Host host = new Host();

    /**
     * Runs the lines in order and concatenates their output.
     */
    private List<String> run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(host.run(line));
        return out;
    }

    private static final String SOUND = "sound content://media/internal/audio/media/1 playing true looping true";

    @Test
    public void isSupported() throws Exception {
        assertEquals(List.of("CallAudio.isSupported resolve {\"supported\":true}"), run("CallAudio.isSupported {}"));
    }

    @Test
    public void incomingRingFollowsRingerModeAndStopRingStopsIt() throws Exception {
        List<String> out = run("ringer normal", "CallAudio.startRing {}");
        // containsAll is used because the order of these lines is not pinned: ringtone mode,
        // vibration and the looping ringtone.
        assertTrue(out.toString(), out.containsAll(List.of("audio mode 1 speaker false", "vibrating true", SOUND)));
        assertEquals(List.of("vibrating false", "sound playing false", "CallAudio.stopRing resolve {\"ok\":true}"),
            run("CallAudio.stopRing {}"));
        // Vibrate ringer mode gives vibration and no sound; silent gives neither.
        assertEquals(List.of("vibrating true", "CallAudio.startRing resolve {\"ok\":true}"),
            run("ringer vibrate", "CallAudio.startRing {}"));
        assertEquals(List.of("vibrating false", "CallAudio.startRing resolve {\"ok\":true}"),
            run("ringer silent", "CallAudio.startRing {}"));
    }

    @Test
    public void outgoingRingbackOnEarpieceInCommunicationMode() throws Exception {
        // An outgoing ringback plays a tone and uses communication mode on the earpiece.
        assertEquals(List.of("tone 23 started", "audio mode 3 speaker false", "CallAudio.startRing resolve {\"ok\":true}"),
            run("devices speaker earpiece", "CallAudio.startRing {\"incoming\":false}"));
    }

    @Test
    public void prepareAudioTakesSpeakerForVideoAndEarpieceForVoice() throws Exception {
        run("devices speaker earpiece");
        assertTrue(run("CallAudio.prepareAudio {\"video\":true}").contains("audio mode 3 speaker true"));
        // A voice call after the video one goes back to the earpiece and reports that as
        // speakerRouteChanged false.
        assertTrue(run("CallAudio.prepareAudio {}").contains("event CallAudio.speakerRouteChanged {\"speaker\":false}"));
        assertTrue(run("CallAudio.prepareAudio {\"speaker\":true}").contains("audio mode 3 speaker true"));
        String state = run("CallAudio.getAudioState {}").get(0);
        // commDevice 2 is the built-in speaker, and commAvail lists 2 and 1, speaker then
        // earpiece, in the order the devices line gave them.
        assertTrue(state, state.startsWith("CallAudio.getAudioState resolve {\"mode\":3,") && state.contains("\"hasFocus\":true,\"speakerOn\":true,\"commDevice\":2,\"commAvail\":\"2,1\""));
    }

    @Test
    public void callServiceAfterPermissionHangupAndStop() throws Exception {
        List<String> out = run("devices earpiece", "CallAudio.startCall {\"title\":\"Bob\",\"body\":\"Voice\",\"hangup\":\"End\"}");
        assertTrue(out.toString(), out.contains("service CallForegroundService started: Bob | Voice (channel 通话)"));
        // Without POST_NOTIFICATIONS the call stays unresolved; granting it starts the service
        // again and resolves.
        assertFalse(out.toString(), out.contains("CallAudio.startCall resolve {\"ok\":true}"));
        assertEquals(List.of("service CallForegroundService started: Bob | Voice (channel 通话)", "CallAudio.startCall resolve {\"ok\":true}"),
            run("grant android.permission.POST_NOTIFICATIONS"));
        assertEquals(List.of("event CallAudio.callHangupRequested {}"), run("press End"));

        out = run("CallAudio.stopCall {}");
        assertTrue(out.toString(), out.containsAll(List.of("service CallForegroundService stopped", "audio mode 0 speaker false")));
        // After stopCall, a hangup broadcast sent straight to the app produces nothing.
        host.app.sendBroadcast(new Intent("com.wallet.app.CALL_HANGUP").setPackage(host.app.getPackageName()));
        assertEquals(List.of(), run("wait 10"));
    }

    @Test
    public void setSpeakerOnAndOffWithOneEventPerChange() throws Exception {
        run("devices speaker earpiece", "CallAudio.prepareAudio {}");
        assertEquals(List.of("audio mode 3 speaker true", "event CallAudio.speakerRouteChanged {\"speaker\":true}"),
            run("CallAudio.setSpeaker {\"on\":true}"));
        // setSpeaker resolves only after wait 200; asking for a speaker that is already on
        // resolves at once, with no route line or event.
        assertEquals(List.of("CallAudio.setSpeaker resolve {\"speaker\":true}"), run("wait 200"));
        assertEquals(List.of("CallAudio.setSpeaker resolve {\"speaker\":true}"), run("CallAudio.setSpeaker {\"on\":true}"));
        assertEquals(List.of("audio mode 3 speaker false", "event CallAudio.speakerRouteChanged {\"speaker\":false}",
            "CallAudio.setSpeaker resolve {\"speaker\":false}"), run("CallAudio.setSpeaker {\"on\":false}", "wait 200"));
    }

    @Test
    public void routeRetriesUntilSpeakerAppearsOrAttemptsRunOut() throws Exception {
        run("devices earpiece", "CallAudio.prepareAudio {}", "CallAudio.setSpeaker {\"on\":true}");
        // With only an earpiece, the speaker request keeps retrying: nothing by wait 1300, then
        // after 200 more it resolves false.
        assertEquals(List.of(), run("wait 1300"));
        assertEquals(List.of("CallAudio.setSpeaker resolve {\"speaker\":false}"), run("wait 200"));

        // Here the speaker appears 300 after the request, and the next retry switches to it and
        // resolves true.
        run("CallAudio.setSpeaker {\"on\":true}", "wait 300", "devices speaker earpiece");
        assertEquals(List.of("audio mode 3 speaker true", "event CallAudio.speakerRouteChanged {\"speaker\":true}",
            "CallAudio.setSpeaker resolve {\"speaker\":true}"), run("wait 400"));
    }

    @Test
    public void aNewerChoiceStopsTheRetriesOfAnOlderOne() throws Exception {
        run("devices earpiece", "CallAudio.prepareAudio {}", "CallAudio.setSpeaker {\"on\":true}", "wait 200");
        List<String> out = run("CallAudio.setSpeaker {\"on\":false}", "devices speaker earpiece", "wait 1500");
        // The newer choice of earpiece stops the older retries, so the speaker that appears is
        // never taken and both calls resolve false.
        assertEquals(List.of("CallAudio.setSpeaker resolve {\"speaker\":false}", "CallAudio.setSpeaker resolve {\"speaker\":false}"), out);
    }

    @Test
    public void earpieceFlipsAreHealedFiveTimesThenAccepted() throws Exception {
        run("devices speaker earpiece", "CallAudio.prepareAudio {\"video\":true}");
        for (int i = 0; i < 5; i++) {
            // An outside flip to the earpiece is undone within wait 400 five times; the sixth is
            // accepted and reported.
            assertEquals(List.of("audio mode 3 speaker false", "audio mode 3 speaker true"), run("route earpiece", "wait 400"));
        }
        assertEquals(List.of("audio mode 3 speaker false", "event CallAudio.speakerRouteChanged {\"speaker\":false}"),
            run("route earpiece", "wait 400"));
    }

    @Test
    public void proximityLockOnAndOff() throws Exception {
        // setProximity holds and releases the wake lock tagged sampleapp:call.
        assertEquals("wake lock sampleapp:call held true", run("CallAudio.setProximity {\"on\":true}").get(0));
        assertEquals("wake lock sampleapp:call held false", run("CallAudio.setProximity {\"on\":false}").get(0));
    }
}
