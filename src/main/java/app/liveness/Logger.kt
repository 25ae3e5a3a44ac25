/*
 * Writes to android.util.Log under one fixed tag: d at debug level, log at info level.
 */
package app.liveness

import android.util.Log

class Logger(private val tag: String) {
    fun d(msg: String) {
        Log.d(tag, msg)
    }

    fun log(msg: String) {
        Log.i(tag, msg)
    }
}
