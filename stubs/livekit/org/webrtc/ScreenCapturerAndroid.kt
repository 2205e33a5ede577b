// Stand-in for the media-room SDK's WebRTC screen capturer (livekit.org.webrtc), which can't be had
// here: takes its MediaProjection from the consent result as the system grants it; renders nothing.
package livekit.org.webrtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

interface VideoCapturer {
    fun stopCapture()
}

class ScreenCapturerAndroid(context: Context, data: Intent) : VideoCapturer {
    val mediaProjection: MediaProjection? =
        (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
            .getMediaProjection(Activity.RESULT_OK, data)

    override fun stopCapture() {
        mediaProjection?.stop()
    }
}
