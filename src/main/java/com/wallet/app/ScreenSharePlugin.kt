/*
 * Captures the device screen through MediaProjection and publishes it, plus microphone audio, to a
 * room joined with a url and token supplied by the caller. start parks those parameters in fields.
 * On Android 13 and above it may first ask for notification permission, then it opens the system
 * capture-consent activity. projectionResult takes the parked parameters, connects the room,
 * enables the screen-share and microphone sources, and tries to mix system audio into the
 * microphone track. The room field marks a live session, and isSharing, start,
 * setMicrophoneEnabled and teardown all branch on it. stop, the notification's stop action and the
 * capture's end callback all run teardown on the main scope, while handleOnDestroy does its own
 * cleanup.
 */
package com.wallet.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import c7.LogLevel
import c7.Logging
import com.capacitorjs.plugins.localnotifications.NotificationHelper
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import f6.RoomFactory
import f6.RoomListener
import g6.ScreenAudioCapturer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.ScreenCapturerAndroid
import m6.Room
import m6.connectRoom
import v6.AudioTrack
import v6.TrackSource
import v6.VideoTrack
import w6.ScreenShareOptions
import a9.NotificationActions

/**
 * 原生屏幕共享：通过 MediaProjection 采集屏幕并发布到房间。
 * Android 13 及以上在内部动态申请通知权限。
 */
@CapacitorPlugin(
    name = "ScreenShare",
    permissions = [
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"]),
    ],
)
class ScreenSharePlugin : Plugin() {

    /**
     * Coroutines launched here resume on the main thread, and SupervisorJob keeps one failing
     * child from cancelling its siblings; handleOnDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Non-null marks an active session; teardown nulls it before releasing anything, so a second
     * teardown returns at its null check.
     */
    private var room: Room? = null
    /**
     * Kept so teardown and handleOnDestroy can release the AudioRecord of the system-audio
     * capturer attached to the mic track.
     */
    private var screenAudioCapturer: ScreenAudioCapturer? = null

    // 通知文本
    private var textTitle = "正在共享屏幕"
    /**
     * These defaults are overwritten only by non-blank options in start, so a later start without
     * them reuses the previous session's text.
     */
    private var textBody = "会议室正在共享你的屏幕"
    private var textStop = "停止共享"

    /**
     * Fired by the notification's stop action; work is launched on the main scope so teardown runs
     * the same way as on the other stop paths.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch {
                teardown()
                notifyListeners("screenShareStopped", JSObject())
            }
        }
    }
    /**
     * Tracks registration because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private var receiverRegistered = false

    @PluginMethod
    fun isSupported(call: PluginCall) {
        call.resolve(JSObject().put("supported", true))
    }

    @PluginMethod
    fun isSharing(call: PluginCall) {
        call.resolve(JSObject().put("sharing", room != null))
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val url = call.getString("url")
        val token = call.getString("token")
        // A null or empty url or token rejects before any field is touched.
        if (url.isNullOrEmpty() || token.isNullOrEmpty()) {
            call.reject("missing-params")
            return
        }
        // While a session exists, start resolves started without reconnecting and without applying
        // new notification text, because it returns before those options are read.
        if (room != null) {
            call.resolve(JSObject().put("started", true))
            return
        }
        // Parked in fields because the permission and activity callbacks receive only the call.
        pendingUrl = url
        pendingToken = token
        call.getString("notifTitle")?.takeIf { it.isNotBlank() }?.let { textTitle = it }
        call.getString("notifBody")?.takeIf { it.isNotBlank() }?.let { textBody = it }
        call.getString("notifStop")?.takeIf { it.isNotBlank() }?.let { textStop = it }

        // Android 13 及以上先申请通知权限，再启动 MediaProjection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // afterNotifPermission does not check the outcome, so projection is launched whether
            // the permission was granted or denied.
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "afterNotifPermission")
                return
            }
        }
        launchProjection(call)
    }

    private fun launchProjection(call: PluginCall) {
        val mgr = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The consent activity's result comes back to projectionResult together with this same
        // call.
        startActivityForResult(call, mgr.createScreenCaptureIntent(), "projectionResult")
    }

    @PermissionCallback
    fun afterNotifPermission(call: PluginCall) {
        launchProjection(call)
    }

    @ActivityCallback
    fun projectionResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // Declining consent resolves with cancelled true instead of rejecting, so the web side can
        // tell a refusal from an error.
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            pendingUrl = null
            pendingToken = null
            call.resolve(JSObject().put("started", false).put("cancelled", true))
            return
        }
        val data = result.data!!
        // The parameters are read and cleared before connecting, so the next start begins with
        // fresh values.
        val url = pendingUrl
        val token = pendingToken
        pendingUrl = null
        pendingToken = null
        if (url == null || token == null) {
            call.reject("no-pending-params")
            return
        }
        scope.launch {
            var r: Room? = null
            try {
                r = RoomFactory.create(context.applicationContext)
                r.connectRoom(listener = RoomListener(), url = url, token = token)
                val lp = r.localParticipant
                // 共享结束回调：清理并通知前端。
                val options = ScreenShareOptions(data, NOTIFICATION_ID, buildNotification()) {
                    scope.launch {
                        teardown()
                        this@ScreenSharePlugin.notifyListeners("screenShareStopped", JSObject())
                    }
                }
                lp.setSourceEnabled(TrackSource.SCREEN_SHARE, true, options)
                // The microphone track is enabled here because attachSystemAudio can only mix
                // system audio into an existing mic track.
                lp.setSourceEnabled(TrackSource.MICROPHONE, true, null)
                attachSystemAudio(r)
                // room is assigned only after both sources are enabled, so isSharing reports false
                // while connecting, and a second start in that window passes the room == null
                // check.
                room = r
                registerStopReceiver()
                call.resolve(JSObject().put("started", true))
            } catch (e: Throwable) {
                // The partly built room is stored so teardown can disable whatever was enabled and
                // disconnect it; if RoomFactory.create threw, r is still null and teardown only
                // unregisters the receiver.
                room = r
                teardown()
                call.reject(e.message ?: "screen-share-failed")
            }
        }
    }

    @PluginMethod
    fun setMicrophoneEnabled(call: PluginCall) {
        // A missing enabled value counts as false, so a bare call turns the microphone off.
        val enabled = call.getBoolean("enabled", false) ?: false
        scope.launch {
            val r = room
            // With no session the call resolves enabled false rather than rejecting.
            if (r == null) {
                call.resolve(JSObject().put("enabled", false))
                return@launch
            }
            try {
                r.localParticipant.setSourceEnabled(TrackSource.MICROPHONE, enabled, null)
                call.resolve(JSObject().put("enabled", enabled))
            } catch (e: Throwable) {
                call.reject(e.message ?: "screen-share-mic-failed")
            }
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        scope.launch {
            // Resolves started false even when nothing was sharing, because teardown returns early
            // when room is null.
            teardown()
            call.resolve(JSObject().put("started", false))
        }
    }

    /**
     * 把系统内部音频通过 ScreenAudioCapturer 混入本地麦克风音轨一并发布。
     * 不支持或挂接失败时静默降级（只丢内部音）。
     */
    private suspend fun attachSystemAudio(r: Room) {
        // Below Android 10 this returns before the foreground service is started, so nothing needs
        // stopping.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // 采集内部音频需要 RECORD_AUDIO；未授权直接返回，不启动前台服务。
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return
        // 先启动内部音频专用的前台服务。
        ScreenAudioForegroundService.start(context)
        // 屏幕轨/麦克风轨刚发布时可能尚未就绪：最多轮询 15 次，每次间隔 200ms（约 3s）。
        for (i in 0 until 15) {
            val screenPub = r.localParticipant.getTrackPublication(TrackSource.SCREEN_SHARE)
            val screenVideo = screenPub?.track as? VideoTrack
            val micPub = r.localParticipant.getTrackPublication(TrackSource.MICROPHONE)
            val micAudio = micPub?.track as? AudioTrack
            if (screenVideo != null && micAudio != null) {
                val videoCapturer = screenVideo.capturer
                val screenCapturer = videoCapturer as? ScreenCapturerAndroid
                // Only a ScreenCapturerAndroid with a non-null mediaProjection yields a capturer;
                // otherwise an error is logged, capturer is null, and the loop retries after the
                // delay.
                val capturer = if (screenCapturer == null) {
                    if (LogLevel.ERROR >= Logging.loggingLevel) {
                        Logging.log(
                            LogLevel.ERROR, null,
                            "Tried to create screen audio capturer but passed track does not contain a screen capturer: $videoCapturer",
                        )
                    }
                    null
                } else {
                    val projection = screenCapturer.mediaProjection
                    if (projection != null) {
                        ScreenAudioCapturer(projection)
                    } else {
                        if (LogLevel.ERROR >= Logging.loggingLevel) {
                            Logging.log(
                                LogLevel.ERROR, null,
                                "Tried to create screen audio capturer but the capturer doesn't have a media projection. Have you called startCapture?",
                            )
                        }
                        null
                    }
                }
                if (capturer != null) {
                    try {
                        capturer.volume = 1.0f
                        // Setting the mic sink's capturer mixes system audio into the published
                        // microphone track; the field keeps the capturer for release later.
                        micAudio.sink.capturer = capturer
                        screenAudioCapturer = capturer
                        return
                    } catch (_: Throwable) {
                        // 挂接失败时释放已创建的 AudioRecord。
                        runCatching { capturer.audioRecord?.release(); capturer.audioRecord = null }
                    }
                }
            }
            delay(200)
        }
        // 未能挂接：只丢内部音，停止前台服务。
        ScreenAudioForegroundService.stop(context)
    }

    /** 停止共享：释放内部音频采集、停止前台服务、关闭音视频源并断开房间。 */
    private suspend fun teardown() {
        // The receiver is unregistered before the null check, so it is dropped even when no room
        // exists.
        unregisterStopReceiver()
        val r = room ?: return
        val lp = r.localParticipant
        // room is cleared before cleanup starts, so a teardown reached through another stop path
        // returns at the null check.
        room = null
        // 先解除并释放内部音频采集的 AudioRecord，再关闭音视频源并断开房间。
        runCatching {
            (lp.getTrackPublication(TrackSource.MICROPHONE)?.track as? AudioTrack)?.let { it.sink.capturer = null }
        }
        runCatching { screenAudioCapturer?.audioRecord?.release(); screenAudioCapturer?.audioRecord = null }
        screenAudioCapturer = null
        ScreenAudioForegroundService.stop(context)
        // Each step sits in its own runCatching, so one failure does not skip the later releases
        // or the disconnect.
        runCatching { lp.setSourceEnabled(TrackSource.MICROPHONE, false, null) }
        runCatching { lp.setSourceEnabled(TrackSource.SCREEN_SHARE, false, null) }
        runCatching { r.disconnect() }
    }

    override fun handleOnDestroy() {
        // Runs synchronously because the scope is cancelled below; unlike teardown it disconnects
        // first, does not disable sources and emits no screenShareStopped event.
        runCatching { room?.disconnect() }
        // 与 teardown 相同地释放内部音频采集并停止前台服务。
        runCatching { screenAudioCapturer?.audioRecord?.release(); screenAudioCapturer?.audioRecord = null }
        screenAudioCapturer = null
        ScreenAudioForegroundService.stop(context)
        unregisterStopReceiver()
        room = null
        // Cancelling the scope also abandons any projectionResult connection still in progress.
        scope.cancel()
        super.handleOnDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and above a notification needs a channel, so the channel from
            // NotificationHelper is registered before building; registering an existing channel
            // again does not create a duplicate.
            val ch = NotificationHelper.createChannel()
            NotificationHelper.configureChannel(ch)
            nm.createNotificationChannel(ch)
        }
        // If the package has no launch intent, the notification gets no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentIntent = launch?.let {
            PendingIntent.getActivity(
                context, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationHelper.notificationBuilder(context)
        else Notification.Builder(context)
        // setPackage limits the stop broadcast to this app, and registerStopReceiver listens for
        // the same ACTION_STOP.
        val stopPi = PendingIntent.getBroadcast(
            context, 1,
            Intent(ACTION_STOP).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        b.setContentTitle(textTitle)
            .setContentText(textBody)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
        if (contentIntent != null) b.setContentIntent(contentIntent)
        // Android 6 and above uses a Notification.Action built through NotificationActions, while
        // older versions fall back to the deprecated overload that takes an int icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b.addAction(
                NotificationActions.action(
                    NotificationActions.icon(context), textStop, stopPi,
                ).build(),
            )
        } else {
            @Suppress("DEPRECATION")
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, textStop, stopPi)
        }
        return b.build()
    }

    private fun registerStopReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(ACTION_STOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiverCompat(context, stopReceiver, filter)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(stopReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterStopReceiver() {
        if (!receiverRegistered) return
        // runCatching absorbs a failure to unregister, and the flag is reset either way so the
        // next session can register again.
        runCatching { context.unregisterReceiver(stopReceiver) }
        receiverRegistered = false
    }

    /**
     * Written by start and cleared by projectionResult on both success and cancellation.
     */
    private var pendingUrl: String? = null
    private var pendingToken: String? = null

    companion object {
        /**
         * Passed to ScreenShareOptions together with the notification built for the session.
         */
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "ver_screen_share"
        /**
         * Used both by the stop PendingIntent and by the receiver's IntentFilter, so the two must
         * match.
         */
        private const val ACTION_STOP = "com.wallet.app.SCREEN_SHARE_STOP"
    }
}
