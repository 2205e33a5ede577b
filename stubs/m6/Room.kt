// Stand-in for the media-room SDK's room and local participant (m6, shortened names), which can't be
// had here: connects nothing over a network, holds what the local participant publishes.
package m6

import android.app.NotificationManager
import android.content.Context
import f6.RoomListener
import livekit.org.webrtc.ScreenCapturerAndroid
import v6.AudioTrack
import v6.TrackPublication
import v6.TrackSource
import v6.VideoTrack
import w6.ScreenShareOptions

class Room(context: Context) {
    internal var listener: RoomListener? = null
    internal var url: String? = null
    val localParticipant = LocalParticipant(context)

    /** Ends all: every track is unpublished. */
    fun disconnect() {
        TrackSource.values().forEach { localParticipant.unpublish(it) }
        listener = null
        url = null
    }
}

suspend fun Room.connectRoom(listener: RoomListener, url: String, token: String) {
    this.listener = listener
    this.url = url
}

class LocalParticipant internal constructor(private val context: Context) {
    private val published = HashMap<TrackSource, TrackPublication>()
    private var notificationId = 0
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Enabling publishes the source's track once; disabling unpublishes it. */
    suspend fun setSourceEnabled(source: TrackSource, enabled: Boolean, options: ScreenShareOptions?) {
        if (!enabled) return unpublish(source)
        if (published.containsKey(source)) return
        val track = when (source) {
            TrackSource.SCREEN_SHARE -> {
                val o = options ?: throw IllegalArgumentException("screen share needs its options")
                val capturer = ScreenCapturerAndroid(context, o.data)
                // The capture runs with the options' notification shown, as the SDK's capture service does.
                notificationId = o.notificationId
                notifications.notify(notificationId, o.notification)
                VideoTrack(capturer)
            }
            TrackSource.MICROPHONE -> AudioTrack()
        }
        published[source] = TrackPublication(track)
    }

    fun getTrackPublication(source: TrackSource): TrackPublication? = published[source]

    internal fun unpublish(source: TrackSource) {
        val track = published.remove(source)?.track as? VideoTrack ?: return
        track.capturer.stopCapture()
        notifications.cancel(notificationId)
    }
}
