// Stand-in for React Native's logger (FLog): errors and warnings to Android's log.
package com.facebook.common.logging

import android.util.Log

object FLog {
  @JvmStatic fun e(tag: String, message: String) = Log.e(tag, message)

  @JvmStatic fun w(tag: String, message: String) = Log.w(tag, message)
}
