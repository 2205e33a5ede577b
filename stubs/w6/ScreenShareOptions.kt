// Stand-in for the media-room SDK's screen share options (w6, shortened name), which can't be had
// here: the consent result, the notification to show under its id, and the share-ended callback.
package w6

import android.app.Notification
import android.content.Intent

class ScreenShareOptions(
    val data: Intent,
    val notificationId: Int,
    val notification: Notification,
    val onStop: () -> Unit,
)
