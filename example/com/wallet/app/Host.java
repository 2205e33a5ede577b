package com.wallet.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as Android and the web page do it: starts MainActivity, calls plugin methods
 * through its bridge, answers for the system and the user, and starts the services that the app
 * asks for. Each line given to run gives back what it printed.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final Bridge bridge = activity.getBridge();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> out = new ArrayList<>();
    private int seenMessages;
    private int answeredRequest = -1;

    public List<String> run(String line) throws Exception {
        out.clear();
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "grant":
            case "deny":
                answerPermission(w[0].equals("grant"), arg);
                break;
            case "wait":
                waitFor(Long.parseLong(arg));
                break;
            case "sign":
                sign(arg);
                break;
            case "devices":
                devices(arg);
                break;
            case "route":
                audio.setCommunicationDevice(device(arg));
                break;
            case "ringer": // RINGER_MODE_SILENT = 0, VIBRATE = 1, NORMAL = 2
                audio.setRingerMode(List.of("silent", "vibrate", "normal").indexOf(arg));
                break;
            case "press":
                press(arg);
                break;
            default:
                String[] name = w[0].split("\\.", 2);
                bridge.callPluginMethod(name[0], name[1], new JSObject(arg.isEmpty() ? "{}" : arg));
        }
        settle();
        return new ArrayList<>(out);
    }

    /** Time passes: the main looper and the app's background threads run. */
    private void waitFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        }
    }

    private void answerPermission(boolean granted, String permission) {
        if (granted) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request.requestCode == answeredRequest) return;
        answeredRequest = request.requestCode;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The installed app's signing certificate, as the device's package manager holds it. */
    private void sign(String hex) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature(hex) });
    }

    /** Lets the main looper run, and does for the app what Android does with what it asked for. */
    public void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(intent);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) startActivity(intent);
        phone();
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (bridge) {
            while (seenMessages < bridge.messages.size()) print(bridge.messages.get(seenMessages++));
        }
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        if (sc == null) {
            sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, sc);
        }
        sc.withIntent(intent).startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        if (n == null) {
            print("service " + intent.getComponent().getShortClassName() + " started");
            return;
        }
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId());
        print("service " + simpleName(name) + " started: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
            + " (channel " + (channel == null ? "none" : channel.getName()) + ")");
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> sc = services.remove(intent.getComponent().getClassName());
        if (sc == null) return;
        sc.destroy();
        print("service " + simpleName(intent.getComponent().getClassName()) + " stopped");
    }

    private void startActivity(Intent intent) {
        print("started " + intent.getAction() + " " + intent.getDataString());
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** The user presses the action labelled LABEL on a notification that the app posted. */
    private void press(String label) throws PendingIntent.CanceledException {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (label.contentEquals(a.title)) {
                    a.actionIntent.send();
                    return;
                }
            }
        }
        print("no action " + label);
    }

    // The phone's audio: communication devices, ringer, vibrator, sounds, wake locks.
    private static final Map<String, Integer> DEVICE_TYPES = Map.of(
        "speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        "headset", AudioDeviceInfo.TYPE_WIRED_HEADSET, "bluetooth", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final Map<String, AudioDeviceInfo> devices = new HashMap<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioDeviceInfo routed;
    private int tonesSeen;
    private final List<PowerManager.WakeLock> locks = new ArrayList<>();
    private List<String> phoneSeen;

    {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The phone's default ringtone, a playable 3 s sound
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app.getSystemService(PowerManager.class))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        phoneSeen = phoneState();
    }

    private AudioDeviceInfo device(String name) {
        return devices.computeIfAbsent(name, n -> AudioDeviceInfoBuilder.newBuilder().setType(DEVICE_TYPES.get(n)).build());
    }

    /** The communication devices the phone has now (speaker, earpiece, headset, bluetooth). */
    private void devices(String names) {
        List<AudioDeviceInfo> list = new ArrayList<>();
        for (String n : names.split("\\s+")) if (!n.isEmpty()) list.add(device(n));
        shadowOf(audio).setAvailableCommunicationDevices(list);
    }

    /** What the phone does by itself: a new communication device is taken and its listeners told; prints what changed. */
    private void phone() {
        AudioDeviceInfo d = audio.getCommunicationDevice();
        if (d != routed) {
            routed = d;
            audio.setSpeakerphoneOn(isSpeaker(d));
            shadowOf(audio).callOnCommunicationDeviceChangedListeners(d);
        }
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        for (; tonesSeen < tones.size(); tonesSeen++) print("tone " + tones.get(tonesSeen).type() + " started");
        List<String> now = phoneState();
        for (int i = 0; i < now.size(); i++) if (i >= phoneSeen.size() || !now.get(i).equals(phoneSeen.get(i))) print(now.get(i));
        phoneSeen = now;
    }

    private List<String> phoneState() {
        MediaPlayer p = players.stream()
            .filter(x -> shadowOf(x).getState() == ShadowMediaPlayer.State.STARTED).findFirst().orElse(null);
        List<String> state = new ArrayList<>(List.of(
            "audio mode " + audio.getMode() + " speaker " + isSpeaker(audio.getCommunicationDevice()),
            "vibrating " + shadowOf(app.getSystemService(Vibrator.class)).isVibrating(),
            p == null ? "sound playing false" : "sound " + shadowOf(p).getSourceUri() + " playing true looping " + p.isLooping()));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        if (lock != null && !locks.contains(lock)) locks.add(lock);
        for (PowerManager.WakeLock l : locks) state.add("wake lock " + shadowOf(l).getTag() + " held " + l.isHeld());
        return state;
    }

    private static boolean isSpeaker(AudioDeviceInfo d) {
        return d != null && d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }
}
