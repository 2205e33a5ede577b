package com.wallet.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import updateserver.UpdateServer;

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
    /** The app's own running activities, by class name. */
    public final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>(Map.of(MainActivity.class.getName(), controller));
    private final List<String> out = new ArrayList<>();
    private int seenMessages;
    private int answeredRequest = -1;
    private WebView web; // the DApp page's WebView; the shadow keeps what it was given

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
            case "back":
                back();
                break;
            case "navigate":
                navigate(arg);
                break;
            case "page":
                page(arg);
                break;
            case "video":
                video(arg.split("\\s+"));
                break;
            case "updates":
                updates(arg);
                break;
            case "result":
                answerConsent(arg);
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
            case "notifications":
                listNotifications();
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
        // As Activity's own dispatch of the answer does, so that a later request reaches the user again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The user's answer on the consent screen the app opened: "ok" hands back the projection token as
     * the system grants it ("ok bare": a result without one), "cancel" none.
     */
    private void answerConsent(String answer) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return;
        Intent data = null;
        if (answer.startsWith("ok")) {
            data = new Intent();
            if (!answer.endsWith("bare")) {
                Bundle extras = new Bundle();
                extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
                data.putExtras(extras);
            }
        }
        shadowOf(activity).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The projection service's side of a granted projection: allows audio and video, does nothing. */
    private static Binder projectionToken() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[] { IMediaProjection.class },
            (p, m, a) -> m.getName().equals("asBinder") ? token
                : m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null);
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        return token;
    }

    /** The user presses the action titled LABEL on a notification the app posted. */
    private void press(String label) throws Exception {
        for (Notification n : posted()) {
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (label.contentEquals(a.title)) {
                    a.actionIntent.send();
                    return;
                }
            }
        }
        print("no action " + label);
    }

    /** What the notification shade shows: each notification's title, text and action labels. */
    private void listNotifications() {
        List<Notification> all = posted();
        if (all.isEmpty()) print("notifications none");
        for (Notification n : all) {
            List<CharSequence> labels = new ArrayList<>();
            if (n.actions != null) for (Notification.Action a : n.actions) labels.add(a.title);
            print("notification " + texts(n) + " " + labels);
        }
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** A notification's title and text, as the shade shows them. */
    private static String texts(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The installed app's signing certificate, as the device's package manager holds it. */
    private void sign(String hex) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature(hex) });
    }

    /** A video file of N bytes that the user has: at a path, or ("media") in MediaStore, printing its uri. */
    private void video(String[] pathAndSize) throws Exception {
        byte[] bytes = new byte[Integer.parseInt(pathAndSize[1])];
        new Random(4).nextBytes(bytes);
        OutputStream os;
        if (pathAndSize[0].equals("media")) {
            Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            print("video " + uri);
            os = app.getContentResolver().openOutputStream(uri);
        } else {
            new File(pathAndSize[0]).getParentFile().mkdirs();
            os = new FileOutputStream(pathAndSize[0]);
        }
        try (os) {
            os.write(bytes);
        }
    }

    private UpdateServer updateServer;

    /** The update server serves the bundle zips in DIR; the app's config points the updater at it (a check each second) and the updater restarts with it. */
    private void updates(String dir) throws Exception {
        if (updateServer != null) updateServer.stop();
        updateServer = new UpdateServer(new File(dir));
        bridge.config.put("CapacitorUpdater", new JSObject().put("updateUrl", updateServer.url + "/updates").put("periodCheckDelay", 1));
        Plugin updater = bridge.getPlugin("CapacitorUpdater");
        updater.handleOnDestroy();
        updater.load();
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
        endFinishedActivities();
        synchronized (bridge) {
            while (seenMessages < bridge.messages.size()) print(bridge.messages.get(seenMessages++));
        }
        webView();
    }

    /** The open page navigates: its WebViewClient may stop it, else the WebView loads the URL. */
    private void navigate(String url) {
        if (web == null) { print("webview none"); return; }
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) {
            web.loadUrl(url);
            load(url);
        }
    }

    /** The page's script calls NAME.METHOD(json) on the JavaScript interface its WebView holds. */
    private void page(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        String[] name = w[0].split("\\.", 2);
        Object js = web == null ? null : shadowOf(web).getJavascriptInterface(name[0]);
        if (js == null) { print("webview has no " + name[0]); return; }
        Method m = js.getClass().getMethod(name[1], String.class);
        if (m.isAnnotationPresent(JavascriptInterface.class)) m.invoke(js, w.length > 1 ? w[1] : "");
    }

    /** Notices a WebView coming into the activity (it loads what it was given) or leaving it. */
    private void webView() {
        WebView now = findWebView(activity.findViewById(android.R.id.content));
        if (now == web) return;
        if (web != null) print("webview removed");
        web = now;
        if (web == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        print("webview shown, margins top " + lp.topMargin + " bottom " + lp.bottomMargin);
        if (shadowOf(web).getLastLoadedUrl() != null) load(shadowOf(web).getLastLoadedUrl());
    }

    /** A load as the WebView does it: the URL goes into its history, then the page starts. */
    private void load(String url) {
        print("webview loaded " + url);
        ShadowWebView s = shadowOf(web);
        s.pushEntryToHistory(url);
        ReflectionHelpers.setField(s, "lastEvaluatedJavascript", null); // print only what this page start gets
        s.getWebViewClient().onPageStarted(web, url, null);
        if (s.getLastEvaluatedJavascript() != null) print("webview script " + s.getLastEvaluatedJavascript());
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) return; // bound to another app's service (the browser's), not started
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        if (sc == null) {
            sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, sc);
        }
        sc.withIntent(intent).startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        if (n == null) {
            print("service " + simpleName(name) + " started");
            return;
        }
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId());
        print("service " + simpleName(name) + " started: " + texts(n) + " (channel " + (channel == null ? "none" : channel.getName()) + ")");
    }

    private void stopService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc == null) return;
        sc.destroy();
        print("service " + simpleName(name) + " stopped");
    }

    /** The app's own activities start (a running singleTask one gets onNewIntent); others are printed. */
    private void startActivity(Intent intent) throws Exception {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            Object color = intent.getExtras() == null ? null : intent.getExtras().get("android.support.customtabs.extra.TOOLBAR_COLOR");
            String what = intent.getAction() != null || c == null ? intent.getAction() : c.flattenToShortString();
            print("started " + what + " " + intent.getDataString()
                + (color == null ? "" : String.format(" toolbarColor=#%08X", color))
                + (intent.hasExtra(Intent.EXTRA_REFERRER) ? " referrer=" + intent.getParcelableExtra(Intent.EXTRA_REFERRER) : ""));
            return;
        }
        ActivityController<? extends Activity> ac = activities.get(c.getClassName());
        if (ac != null && app.getPackageManager().getActivityInfo(c, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            ac.newIntent(intent);
            return;
        }
        activities.put(c.getClassName(), Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup());
        print("activity " + simpleName(c.getClassName()) + " started");
    }

    /** The user comes back to the app: the latest of its activities resumes. */
    private void back() {
        List<ActivityController<? extends Activity>> running = new ArrayList<>(activities.values());
        running.get(running.size() - 1).pause().resume();
    }

    private void endFinishedActivities() {
        activities.values().removeIf(ac -> {
            if (!ac.get().isFinishing()) return false;
            ac.pause().stop().destroy();
            print("activity " + ac.get().getClass().getSimpleName() + " finished");
            return true;
        });
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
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
