// Stand-in for the media-room SDK's logging (c7, shortened names), which can't be had here: writes to
// the Android log at the level's priority.
package c7

import android.util.Log

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

object Logging {
    var loggingLevel = LogLevel.INFO

    fun log(level: LogLevel, throwable: Throwable?, message: String) {
        Log.println(Log.VERBOSE + level.ordinal, "Room", message + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }
}
