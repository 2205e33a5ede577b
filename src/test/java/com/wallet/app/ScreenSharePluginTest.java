/*
 * Drives a screen-share plugin through a Host that takes text command lines and returns the lines
 * printed in reply: plugin calls, permission answers, consent results, notification dumps and
 * waits. The share helper grants notifications, starts a share, expects the system consent
 * activity and then feeds it a result. The tests cover calls with no share running, a share with
 * system audio and its two notifications, microphone toggling and stop, the notification's Stop
 * action, cancelled consent, and system audio that gives up without a media projection.
 */
package com.wallet.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenSharePluginTest {

    /**
     * Carries the required url and token plus the notification's title, body and action label,
     * which come back in the notifications dump as "Sharing | Room 7 [Stop]".
     */
    private static final String START = "ScreenShare.start {\"url\":\"ws://127.0.0.1:7880\",\"token\":\"t\","
        + "\"notifTitle\":\"Sharing\",\"notifBody\":\"Room 7\",\"notifStop\":\"Stop\"}";
    /**
     * Printed when the system-audio foreground service starts; the tests that expect it grant
     * RECORD_AUDIO before sharing.
     */
    private static final String AUDIO_ON = "service ScreenAudioForegroundService started: 正在共享系统音频 | 屏幕共享包含设备播放的声音 (channel 屏幕共享)";
    private static final String STARTED = "ScreenShare.start resolve {\"started\":true}";
    /**
     * Printed when the media-projection consent activity is launched; the start call stays
     * unanswered until a result is fed.
     */
    private static final String CONSENT = "started com.android.systemui/.mediaprojection.permission.MediaProjectionPermissionActivity null";

    /**
     * JUnit makes a new test instance per method, so each test gets its own Host and no share
     * carries over.
     */
    private final Host host = new Host();

    /**
     * Granting POST_NOTIFICATIONS first lets start go straight to the consent screen; the answer
     * is "ok", "ok bare" or "cancel", and the lines printed after it are returned.
     */
    private List<String> share(String answer) throws Exception {
        host.run("grant android.permission.POST_NOTIFICATIONS");
        assertEquals(List.of(CONSENT), host.run(START));
        return host.run("result " + answer);
    }

    @Test
    public void answersWithoutAShare() throws Exception {
        assertEquals(List.of("ScreenShare.isSupported resolve {\"supported\":true}"), host.run("ScreenShare.isSupported {}"));
        assertEquals(List.of("ScreenShare.isSharing resolve {\"sharing\":false}"), host.run("ScreenShare.isSharing {}"));
        // A missing token or, on the next line, an empty url both reject before any consent
        // screen.
        assertEquals(List.of("ScreenShare.start reject missing-params"), host.run("ScreenShare.start {\"url\":\"ws://127.0.0.1\"}"));
        assertEquals(List.of("ScreenShare.start reject missing-params"), host.run("ScreenShare.start {\"url\":\"\",\"token\":\"t\"}"));
        // With no share running, asking for the microphone still resolves enabled false.
        assertEquals(List.of("ScreenShare.setMicrophoneEnabled resolve {\"enabled\":false}"),
            host.run("ScreenShare.setMicrophoneEnabled {\"enabled\":true}"));
    }

    @Test
    public void startSharesScreenWithNotificationAndSystemAudio() throws Exception {
        host.run("grant android.permission.RECORD_AUDIO");
        // The audio service line comes before the start resolves.
        assertEquals(List.of(AUDIO_ON, STARTED), share("ok"));
        assertEquals(List.of("ScreenShare.isSharing resolve {\"sharing\":true}"), host.run("ScreenShare.isSharing {}"));
        // A second start resolves at once, without another consent screen.
        assertEquals(List.of(STARTED), host.run("ScreenShare.start {\"url\":\"ws://127.0.0.1\",\"token\":\"u\"}"));
        // The system audio stayed attached: its service still runs after the retry time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Two notifications: the share's, with the Stop action taken from START, and the audio
        // service's, with no actions.
        assertEquals(List.of("notification Sharing | Room 7 [Stop]", "notification 正在共享系统音频 | 屏幕共享包含设备播放的声音 []"),
            host.run("notifications"));
    }

    @Test
    public void microphoneAndStop() throws Exception {
        share("ok");
        assertEquals(List.of("ScreenShare.setMicrophoneEnabled resolve {\"enabled\":false}"),
            host.run("ScreenShare.setMicrophoneEnabled {\"enabled\":false}"));
        assertEquals(List.of("ScreenShare.setMicrophoneEnabled resolve {\"enabled\":true}"),
            host.run("ScreenShare.setMicrophoneEnabled {\"enabled\":true}"));
        // Stop resolves started false and removes both notifications.
        assertEquals(List.of("ScreenShare.stop resolve {\"started\":false}"), host.run("ScreenShare.stop {}"));
        assertEquals(List.of("notifications none"), host.run("notifications"));
        assertEquals(List.of("ScreenShare.isSharing resolve {\"sharing\":false}"), host.run("ScreenShare.isSharing {}"));
        // The stop receiver went with the share.
        host.app.sendBroadcast(new Intent("com.wallet.app.SCREEN_SHARE_STOP").setPackage(host.app.getPackageName()));
        assertEquals(List.of(), host.run("wait 10"));
    }

    @Test
    public void stopActionEndsShare() throws Exception {
        share("ok");
        // The Stop action answers no call; it emits a screenShareStopped event instead.
        assertEquals(List.of("event ScreenShare.screenShareStopped {}"), host.run("press Stop"));
        assertEquals(List.of("notifications none"), host.run("notifications"));
        assertEquals(List.of("ScreenShare.isSharing resolve {\"sharing\":false}"), host.run("ScreenShare.isSharing {}"));
    }

    @Test
    public void consentResultBranches() throws Exception {
        // Without a prior grant, start first asks for POST_NOTIFICATIONS and shows consent only
        // once that request is answered.
        host.run(START);
        // Denied notifications still go on to the consent screen.
        assertEquals(List.of(CONSENT), host.run("deny android.permission.POST_NOTIFICATIONS"));
        assertEquals(List.of("ScreenShare.start resolve {\"started\":false,\"cancelled\":true}"), host.run("result cancel"));
        // An OK without data is a cancelled consent too.
        host.run(START);
        host.run("deny android.permission.POST_NOTIFICATIONS");
        ShadowActivity.IntentForResult consent = shadowOf(host.activity).getNextStartedActivityForResult();
        // Delivers RESULT_OK with null data straight to the activity; the pending start's answer
        // prints alongside the next command's output, hence two lines below.
        shadowOf(host.activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("ScreenShare.start resolve {\"started\":false,\"cancelled\":true}",
            "ScreenShare.isSharing resolve {\"sharing\":false}"), host.run("ScreenShare.isSharing {}"));
    }

    @Test
    public void systemAudioWithoutProjectionGivesUp() throws Exception {
        host.run("grant android.permission.RECORD_AUDIO");
        // With the "bare" result the audio service starts but start is not yet answered.
        assertEquals(List.of(AUDIO_ON), share("ok bare"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time the audio side gives up: its service stops and only
        // then does start resolve.
        assertEquals(List.of("service ScreenAudioForegroundService stopped", STARTED), host.run("wait 10"));
        // "Room" is the tag the c7 Logging stub writes under.
        assertTrue(ShadowLog.getLogsForTag("Room").get(0).msg.contains("doesn't have a media projection"));
    }
}
