// Stand-in for the media-room SDK's room factory and listener (f6, shortened names), which can't be
// had here: creates a room that connects to no server.
package f6

import android.content.Context
import m6.Room

object RoomFactory {
    fun create(context: Context) = Room(context)
}

open class RoomListener
