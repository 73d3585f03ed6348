// Stand-in for React Native's logger: warnings to Android's log.
package logging

import android.util.Log

object ReactLogger {
  @JvmStatic fun logWarning(tag: String, message: String) {
    Log.w(tag, message)
  }
}
