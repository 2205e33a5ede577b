// Stand-in for the media-room SDK's screen audio capturer (g6, shortened name), which can't be had
// here: holds the projection it captures from; no device audio is recorded, so audioRecord stays unset.
package g6

import android.media.AudioRecord
import android.media.projection.MediaProjection

class ScreenAudioCapturer(val mediaProjection: MediaProjection) {
    var volume = 1.0f
    var audioRecord: AudioRecord? = null
}
