// Stand-in for the media-room SDK's tracks (v6, shortened names), which can't be had here: the
// published screen video track with its capturer and the microphone track with its audio sink.
package v6

import g6.ScreenAudioCapturer
import livekit.org.webrtc.VideoCapturer

enum class TrackSource { SCREEN_SHARE, MICROPHONE }

open class Track

class VideoTrack(val capturer: VideoCapturer) : Track()

class AudioTrack : Track() {
    val sink = AudioSink()
}

/** Where extra audio is mixed into the microphone track. */
class AudioSink {
    var capturer: ScreenAudioCapturer? = null
}

class TrackPublication(val track: Track?)
