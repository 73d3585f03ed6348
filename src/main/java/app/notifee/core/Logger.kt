/*
 * Forwards errors to Android's log together with the throwable's stack trace.
 */
package app.notifee.core

import android.util.Log

object Logger {
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
