// Stand-in for the media-room SDK's screen audio capturer (g6, shortened name), which can't be had
// here: made from the share's projection; no device audio is recorded, so audioRecord stays unset.
package g6

import android.media.AudioRecord
import android.media.projection.MediaProjection

class ScreenAudioCapturer(mediaProjection: MediaProjection) {
    var volume = 1.0f
    var audioRecord: AudioRecord? = null
}
