// Stand-in for React Native's status bar module: makes the activity's status bar translucent or not.
package com.facebook.react.modules.statusbar

import android.app.Activity
import android.view.WindowManager

object StatusBarModule {
  @JvmStatic fun a(activity: Activity, translucent: Boolean) {
    val flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
    if (translucent) activity.window.addFlags(flag) else activity.window.clearFlags(flag)
  }
}
