/*
 * Runs a phone-call style audio session for a Capacitor web layer: ringing and ringback,
 * communication audio mode, speaker or earpiece routing, CPU and proximity wake locks, and a
 * foreground service whose hangup broadcast is forwarded to JavaScript. JavaScript typically calls
 * startRing and stopRing while a call is pending, then prepareAudio or startCall, setSpeaker
 * during the call, and stopCall at the end. Whichever step first changes the audio mode saves the
 * original, and cleanupAll restores it along with every other resource. The wanted route lives in
 * desiredSpeaker and is enforced by a delayed retry chain and, on API 31+, a communication-device
 * listener with a limited self-heal budget. Route changes reach JavaScript as speakerRouteChanged
 * events, sent only when the value differs from the last one sent.
 */
package com.wallet.app

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Maps the notifications alias to POST_NOTIFICATIONS so that startCall can request it on API 33+.
 */
@CapacitorPlugin(
    name = "CallAudio",
    permissions = [
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"])
    ]
)
class CallAudioPlugin : Plugin() {
    /**
     * Audio mode in effect before this plugin first changed it, restored by cleanupAll only while
     * modeSaved is true.
     */
    private var savedMode = AudioManager.MODE_NORMAL
    /**
     * Ring, ringback and call setup all switch modes, so this flag makes only the first of them
     * record the original mode, never a mode this plugin set itself; cleanupAll clears it.
     */
    private var modeSaved = false
    /**
     * True means speaker and false means earpiece or headset; null means no call is active, and
     * the route guard then ignores device changes.
     */
    private var desiredSpeaker: Boolean? = null
    /**
     * Kept so that the listener is registered at most once and can be removed again in
     * unregisterRouteGuard.
     */
    private var routeListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    /**
     * Ring resources here and below are released by stopRingInternal and nulled there.
     */
    private var ringPlayer: MediaPlayer? = null
    private var ringback: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    /**
     * Set only on API 26+; it blocks a second focus request and serves as the hasFocus value in
     * getAudioState.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set only after startService succeeds; afterNotifPermission restarts the service only while
     * it is true, and cleanupAll stops the service only while it is true.
     */
    private var serviceRunning = false
    private var receiverRegistered = false

    /**
     * Only notifies JavaScript with an empty payload; audio, locks and the service are torn down
     * when stopCall runs.
     */
    private val hangupReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            notifyListeners("callHangupRequested", JSObject())
        }
    }

    @PluginMethod
    fun isSupported(call: PluginCall) {
        call.resolve(JSObject().put("supported", true))
    }

    @PluginMethod
    fun startRing(call: PluginCall) {
        // A missing option means incoming: a local ringtone with vibration; false plays a ringback
        // tone on the voice-call stream instead.
        val incoming = call.getBoolean("incoming", true) ?: true
        // Stops any earlier ring first, so repeated startRing calls never stack players, tone
        // generators or vibration.
        stopRingInternal()
        try {
            if (incoming) startIncomingRing() else startRingback()
        } catch (e: Exception) {
            Log.e(TAG, "响铃失败：$e")
        }
        // Resolves with ok true whether or not ringing started; failures only reach the log.
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun stopRing(call: PluginCall) {
        stopRingInternal()
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun prepareAudio(call: PluginCall) {
        val video = call.getBoolean("video") ?: false
        // The speaker option defaults to the video flag: {video:true} gives speaker, {video:true,
        // speaker:false} gives earpiece, and {} gives earpiece.
        val speaker = call.getBoolean("speaker", video) ?: video
        // The ring must stop before entering communication mode, because startIncomingRing left
        // the mode at MODE_RINGTONE.
        stopRingInternal()
        // Does the same audio setup as startCall but starts no foreground service.
        acquireCpu()
        try {
            initCallAudio(speaker)
        } catch (e: Exception) {
            Log.e(TAG, "进入通话音频模式失败：$e")
        }
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun startCall(call: PluginCall) {
        val video = call.getBoolean("video") ?: false
        val speaker = call.getBoolean("speaker", video) ?: video
        stopRingInternal()
        acquireCpu()
        try {
            initCallAudio(speaker)
        } catch (e: Exception) {
            Log.e(TAG, "进入通话音频模式失败：$e")
        }
        // Text extras for CallForegroundService fall back to built-in defaults when JavaScript
        // omits them.
        val intent = Intent(context, CallForegroundService::class.java)
            .putExtra("title", call.getString("title") ?: "通话中")
            .putExtra("body", call.getString("body") ?: "点击返回通话界面")
            .putExtra("hangup", call.getString("hangup") ?: "挂断")
            .putExtra("video", video)
            .putExtra("meeting", call.getBoolean("meeting") ?: false)
        // The service starts before the permission check, so it runs even while notifications are
        // denied; on a later grant afterNotifPermission starts it again with the same intent.
        startService(intent)
        // On API 33+ without the notification permission, resolving is left to
        // afterNotifPermission rather than done here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            pendingServiceIntent = intent
            requestPermissionForAlias("notifications", call, "afterNotifPermission")
        } else {
            call.resolve(JSObject().put("ok", true))
        }
    }

    @PluginMethod
    fun stopCall(call: PluginCall) {
        cleanupAll()
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun setSpeaker(call: PluginCall) {
        // A missing on option counts as false, which is the earpiece.
        val on = call.getBoolean("on") ?: false
        desiredSpeaker = on
        // A manual choice starts a fresh heal budget, so reroutes the system made earlier cannot
        // use it up.
        resetHealWindow()
        // Already on the wanted route: resolve at once without starting a retry chain, after
        // superseding any chain still pending for an older choice.
        if (actualSpeakerOn() == on) {
            // The pending chain's delayed check then sees its id differ from routeSeq and resolves
            // its own call with the current route instead of retrying.
            routeSeq++
            finishRoute(call)
            return
        }
        // The retry chain resolves this call once the route is verified or the attempts run out.
        applyRouteWithRetry(on, call)
    }

    @PluginMethod
    fun getAudioState(call: PluginCall) {
        // Diagnostic snapshot; if a read throws, the call still resolves with the fields filled so
        // far plus an err string.
        val out = JSObject()
        try {
            val am = audio()
            out.put("mode", am.mode)
            out.put("volCall", am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
            out.put("volCallMax", am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL))
            out.put("volMusic", am.getStreamVolume(AudioManager.STREAM_MUSIC))
            out.put("ringerMode", am.ringerMode)
            // focusRequest is only set on API 26+, so older versions report false here even after
            // focus was requested.
            out.put("hasFocus", focusRequest != null)
            out.put("speakerOn", am.isSpeakerphoneOn)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cd = am.communicationDevice
                // -1 stands for no communication device being set.
                out.put("commDevice", cd?.type ?: -1)
                out.put("commAvail", am.availableCommunicationDevices.joinToString(",") { it.type.toString() })
            }
            out.put("musicActive", am.isMusicActive)
            out.put("muteMusic", am.isStreamMute(AudioManager.STREAM_MUSIC))
            out.put("muteCall", am.isStreamMute(AudioManager.STREAM_VOICE_CALL))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Active playback configurations; the usages are AudioAttributes usage integers
                // joined by commas.
                val bubbles = am.activePlaybackConfigurations
                out.put("playCount", bubbles.size)
                out.put("playUsages", bubbles.joinToString(",") { it.audioAttributes.usage.toString() })
            }
            out.put("sdk", Build.VERSION.SDK_INT)
            out.put("model", Build.MODEL)
            out.put("brand", Build.BRAND)
        } catch (e: Exception) {
            out.put("err", e.toString())
        }
        call.resolve(out)
    }

    @PermissionCallback
    fun afterNotifPermission(call: PluginCall) {
        // Restarts only if the service was started and no cleanup has run since, and only once
        // permission is now granted.
        if (serviceRunning && getPermissionState("notifications") == PermissionState.GRANTED) {
            pendingServiceIntent?.let { startService(it) }
        }
        // Cleared whatever the outcome, so later callbacks cannot reuse an intent from an earlier
        // call.
        pendingServiceIntent = null
        // Resolves with ok true even when permission was denied.
        call.resolve(JSObject().put("ok", true))
    }

    /**
     * Intent awaiting the permission result; only startCall sets it.
     */
    private var pendingServiceIntent: Intent? = null

    /**
     * Host teardown runs the full cleanup, so wake locks, focus, audio mode, service and receiver
     * do not outlive the plugin.
     */
    public override fun handleOnDestroy() {
        cleanupAll()
        super.handleOnDestroy()
    }

    private fun audio(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The receiver is registered before the service starts, so that a hangup broadcast it sends
     * can reach the plugin; serviceRunning stays false if starting throws.
     */
    private fun startService(intent: Intent) {
        try {
            registerHangupReceiver()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            serviceRunning = true
        } catch (e: Exception) {
            Log.e(TAG, "启动通话前台服务失败：$e")
        }
    }

    /**
     * Registered on the application context and, on API 33+, not exported, so broadcasts from
     * other apps do not reach it; receiverRegistered keeps it to one registration.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerHangupReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter("com.wallet.app.CALL_HANGUP")
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(hangupReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(hangupReceiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * Shared by prepareAudio and startCall. The guard is installed before applyRoute, so the
     * device change that the route causes is checked against the newly set desiredSpeaker.
     */
    private fun initCallAudio(speakerWanted: Boolean) {
        val am = audio()
        if (!modeSaved) {
            savedMode = am.mode
            modeSaved = true
        }
        requestFocus()
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        desiredSpeaker = speakerWanted
        resetHealWindow()
        registerRouteGuard()
        applyRoute(speakerWanted)
    }

    /**
     * Generation counter for route requests; each new chain and each cleanupAll increments it,
     * making older delayed checks stale.
     */
    private var routeSeq = 0

    /**
     * Applies the route, then checks it after 120, 200, 280, 360 and 440 ms for attempts 0 through
     * 4, so a stubborn route gets five applies and about 1.4 s before giving up; retries reuse the
     * chain's id.
     */
    private fun applyRouteWithRetry(want: Boolean, call: PluginCall?, attempt: Int = 0) {
        // A new request (attempt 0) supersedes any retries still pending
        val id = if (attempt == 0) ++routeSeq else routeSeq
        try {
            applyRoute(want)
        } catch (e: Exception) {
            Log.e(TAG, "切换免提失败：$e")
        }
        // Runs on the main looper, the same thread on which the route guard listener is delivered
        // through mainExecutor.
        Handler(Looper.getMainLooper()).postDelayed({
            // Stale chain: a newer request or a cleanup owns routing now, so this chain only
            // resolves its call.
            if (id != routeSeq) {
                finishRoute(call)
                return@postDelayed
            }
            if (actualSpeakerOn() != want && attempt < ROUTE_MAX_ATTEMPT) {
                applyRouteWithRetry(want, call, attempt + 1)
                return@postDelayed
            }
            // After the last attempt the mismatch is logged, and the call still resolves with the
            // actual route, which may differ from what was asked.
            if (actualSpeakerOn() != want) {
                Log.w(TAG, "路由重试 ${attempt + 1} 次仍未生效：want=$want actual=${actualSpeakerOn()}")
            }
            finishRoute(call)
        }, ROUTE_VERIFY_DELAY_MS + attempt * 80L)
    }

    /**
     * Reports the actual route, not the requested one; heal retries pass a null call, so only the
     * event is emitted.
     */
    private fun finishRoute(call: PluginCall?) {
        val actual = actualSpeakerOn()
        emitRouteChanged(actual)
        call?.resolve(JSObject().put("speaker", actual))
    }

    /**
     * Requests transient gain for voice communication; on API 26+ the request is stored whatever
     * requestAudioFocus returns.
     */
    private fun requestFocus() {
        if (focusRequest != null) return
        val am = audio()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs).build()
            am.requestAudioFocus(req)
            focusRequest = req
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * focusRequest is cleared even if abandoning throws, so the next requestFocus asks again.
     */
    private fun abandonFocus() {
        val am = audio()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "释放音频焦点失败：$e")
        }
        focusRequest = null
    }

    /**
     * Callers do not use the returned match; applyRouteWithRetry re-reads the route itself after a
     * delay.
     */
    private fun applyRoute(want: Boolean): Boolean {
        val am = audio()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val avail = am.availableCommunicationDevices
            // Candidate device types in order of preference
            val priority = if (want) {
                listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            } else {
                listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            }
            var target: AudioDeviceInfo? = null
            for (t in priority) {
                target = avail.firstOrNull { it.type == t }
                if (target != null) break
            }
            if (target != null) {
                am.setCommunicationDevice(target)
            } else {
                Log.w(TAG, "目标设备暂不可用：want speaker=$want，可用=${avail.joinToString(",") { it.type.toString() }}")
                if (!want) am.clearCommunicationDevice()
            }
            actualSpeakerOn() == want
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = want
            actualSpeakerOn() == want
        }
    }

    /**
     * On API 31+ the route counts as speaker only when the communication device is the built-in
     * speaker, so a null device reads as off; read errors also report false.
     */
    private fun actualSpeakerOn(): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio().communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        else {
            @Suppress("DEPRECATION")
            audio().isSpeakerphoneOn
        }
    } catch (e: Exception) {
        Log.w(TAG, "读取当前路由失败：$e")
        false
    }

    /**
     * API 31+ only, installed once per call. A route matching the wish is reported; speaker
     * falling back to earpiece is healed while the budget allows; any other mismatch is accepted
     * as the new wish.
     */
    private fun registerRouteGuard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || routeListener != null) return
        val l = AudioManager.OnCommunicationDeviceChangedListener { device ->
            val want = desiredSpeaker ?: return@OnCommunicationDeviceChangedListener
            val onSpeaker = device?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            if (onSpeaker == want) {
                emitRouteChanged(onSpeaker)
                return@OnCommunicationDeviceChangedListener
            }
            // The system switched the speaker back to the earpiece: re-apply, within the heal budget
            if (want && device?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && allowHeal()) {
                Log.w(TAG, "免提被改回听筒，本窗口内自愈第 $routeHealCount 次")
                Handler(Looper.getMainLooper()).postDelayed({
                    // Checked again after 200 ms in case the user switched off speaker or the
                    // route recovered; a null call means nothing is resolved, and the new chain
                    // supersedes any older one.
                    if (desiredSpeaker == true && !actualSpeakerOn()) applyRouteWithRetry(true, null)
                }, 200L)
                return@OnCommunicationDeviceChangedListener
            }
            // For example, a headset taking over while speaker was wanted makes desiredSpeaker
            // false, so retries and heals stop fighting it.
            desiredSpeaker = onSpeaker
            emitRouteChanged(onSpeaker)
        }
        try {
            audio().addOnCommunicationDeviceChangedListener(context.mainExecutor, l)
            routeListener = l
        } catch (e: Exception) {
            Log.w(TAG, "注册路由守护失败：$e")
        }
    }

    private fun unregisterRouteGuard() {
        // The field is cleared before removal, so a new guard can be installed even if removing
        // this one throws.
        val l = routeListener ?: return
        routeListener = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            audio().removeOnCommunicationDeviceChangedListener(l)
        } catch (e: Exception) {
            Log.w(TAG, "注销路由守护失败：$e")
        }
    }

    /**
     * Sends only on change; cleanupAll resets lastNotifiedSpeaker to null, so the first route of
     * the next call is always sent.
     */
    private fun emitRouteChanged(on: Boolean) {
        if (lastNotifiedSpeaker == on) return
        lastNotifiedSpeaker = on
        notifyListeners("speakerRouteChanged", JSObject().put("speaker", on))
    }

    private var lastNotifiedSpeaker: Boolean? = null

    private var routeHealCount = 0

    private var routeHealWindowStart = 0L

    /**
     * Fixed window: with the window started at 0 s, heals at 1 to 5 s pass, one at 6 s is refused,
     * and one at 10.5 s starts a new window and passes.
     */
    private fun allowHeal(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - routeHealWindowStart > ROUTE_HEAL_WINDOW_MS) {
            routeHealWindowStart = now
            routeHealCount = 0
        }
        if (routeHealCount >= ROUTE_MAX_HEAL) return false
        routeHealCount++
        return true
    }

    /**
     * Restarts the budget at the current time with no heals used.
     */
    private fun resetHealWindow() {
        routeHealCount = 0
        routeHealWindowStart = SystemClock.elapsedRealtime()
    }

    /**
     * Loops the ringtone only in normal ringer mode, vibrates in normal or vibrate mode, and stays
     * silent otherwise. If player setup throws, the player is released and the error goes to
     * startRing, skipping vibration.
     */
    private fun startIncomingRing() {
        val am = audio()
        if (!modeSaved) {
            savedMode = am.mode
            modeSaved = true
        }
        am.mode = AudioManager.MODE_RINGTONE
        val ringer = am.ringerMode
        if (ringer == AudioManager.RINGER_MODE_NORMAL) {
            // Falls back to the system default ringtone URI when no ringtone has been chosen.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (uri != null) {
                val mp = MediaPlayer()
                try {
                    mp.setDataSource(context, uri)
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    )
                    mp.isLooping = true
                    mp.prepare()
                    mp.start()
                } catch (e: Exception) {
                    mp.release()
                    throw e
                }
                // Stored only after playback started, so stopRingInternal never sees a player that
                // failed setup.
                ringPlayer = mp
            }
        }
        if (ringer != AudioManager.RINGER_MODE_SILENT) startVibrate()
    }

    /**
     * Outgoing ringback: communication mode, focus and an earpiece-side route, then a looping tone
     * on the voice-call stream at volume 70 on ToneGenerator's 0 to 100 scale.
     */
    private fun startRingback() {
        val am = audio()
        if (!modeSaved) {
            savedMode = am.mode
            modeSaved = true
        }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        requestFocus()
        applyRoute(false)
        val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
        tg.startTone(ToneGenerator.TONE_SUP_RINGTONE)
        ringback = tg
    }

    @Suppress("DEPRECATION")
    private fun startVibrate() {
        val v = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        } catch (_: Exception) {
            null
        } ?: return
        // Starts at once, vibrates 1000 ms and pauses 1000 ms; repeat index 0 loops the whole
        // pattern until cancel.
        val pattern = longArrayOf(0, 1000, 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            v.vibrate(pattern, 0)
        }
        vibrator = v
    }

    /**
     * Each resource has its own try, so one failure does not leave the others running; calling
     * this with nothing playing does nothing.
     */
    private fun stopRingInternal() {
        try { ringPlayer?.stop(); ringPlayer?.release() } catch (e: Exception) { Log.w(TAG, "停铃声：$e") }
        ringPlayer = null
        try { ringback?.stopTone(); ringback?.release() } catch (e: Exception) { Log.w(TAG, "停回铃：$e") }
        ringback = null
        try { vibrator?.cancel() } catch (e: Exception) { Log.w(TAG, "停震动：$e") }
        vibrator = null
    }

    private var cpuLock: PowerManager.WakeLock? = null

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is not reference-counted,
     * so one release undoes any number of acquires, and it times out after 14,400,000 ms, which is
     * four hours.
     */
    private fun acquireCpu() {
        if (cpuLock?.isHeld == true) return
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val l = cpuLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_TAG)
            l.setReferenceCounted(false)
            l.acquire(4 * 60 * 60 * 1000L)
            cpuLock = l
        } catch (e: Exception) {
            Log.e(TAG, "获取 CPU wake lock 失败：$e")
        }
    }

    private fun releaseCpu() {
        try { if (cpuLock?.isHeld == true) cpuLock?.release() } catch (e: Exception) { Log.w(TAG, "释放 CPU wake lock 失败：$e") }
        // Dropping the field makes the next acquireCpu build a fresh lock.
        cpuLock = null
    }

    /**
     * On devices without proximity screen-off support the lock stays null and nothing happens, yet
     * the call still resolves ok; a held lock times out after one hour.
     */
    @PluginMethod
    fun setProximity(call: PluginCall) {
        val on = call.getBoolean("on") ?: false
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (on) {
                if (proximityLock == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    @Suppress("DEPRECATION")
                    proximityLock = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        PROXIMITY_TAG
                    )
                }
                if (proximityLock?.isHeld != true) proximityLock?.acquire(60 * 60 * 1000L)
            } else {
                releaseProximity()
            }
        } catch (e: Exception) {
            Log.e(TAG, "距离传感器锁失败：$e")
        }
        call.resolve(JSObject().put("ok", true))
    }

    private fun releaseProximity() {
        try { if (proximityLock?.isHeld == true) proximityLock?.release() } catch (e: Exception) { Log.w(TAG, "释放距离锁失败：$e") }
        proximityLock = null
    }

    private var proximityLock: PowerManager.WakeLock? = null

    /**
     * Called by stopCall and on destroy. The guard is removed and desiredSpeaker nulled before the
     * route is cleared, so the reset is neither healed nor treated as a user choice.
     */
    private fun cleanupAll() {
        stopRingInternal()
        releaseProximity()
        releaseCpu()
        unregisterRouteGuard()
        desiredSpeaker = null
        routeHealCount = 0
        routeHealWindowStart = 0L
        // Pending retry chains see a stale id on their next check and finish without retrying.
        routeSeq++
        lastNotifiedSpeaker = null
        try {
            val am = audio()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice() else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
            abandonFocus()
            // Falls back to MODE_NORMAL when no original mode was saved.
            am.mode = if (modeSaved) savedMode else AudioManager.MODE_NORMAL
            modeSaved = false
        } catch (e: Exception) {
            Log.w(TAG, "还原音频状态失败：$e")
        }
        if (serviceRunning) {
            try { context.stopService(Intent(context, CallForegroundService::class.java)) } catch (e: Exception) { Log.w(TAG, "停前台服务失败：$e") }
            serviceRunning = false
        }
        if (receiverRegistered) {
            try { context.applicationContext.unregisterReceiver(hangupReceiver) } catch (e: Exception) { Log.w(TAG, "注销广播失败：$e") }
            receiverRegistered = false
        }
    }

    companion object {
        private const val TAG = "CallAudio"
        private const val CPU_TAG = "sampleapp:callcpu"
        private const val PROXIMITY_TAG = "sampleapp:call"
        /**
         * Base delay of the retry chain; each attempt adds 80 ms to it.
         */
        private const val ROUTE_VERIFY_DELAY_MS = 120L
        private const val ROUTE_MAX_ATTEMPT = 4
        private const val ROUTE_HEAL_WINDOW_MS = 10_000L
        private const val ROUTE_MAX_HEAL = 5
    }
}
