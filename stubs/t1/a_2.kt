// Stand-in for React Native's logger (FLog): errors and warnings to Android's log.
package t1

import android.util.Log

object a_2 {
  @JvmStatic fun f(tag: String, message: String) = Log.e(tag, message)

  @JvmStatic fun q(tag: String, message: String) = Log.w(tag, message)
}
