// Stand-in for React Native's build-info helper: the app's package and version.
package j3

import android.content.Context

object a_2 {
  @JvmStatic fun a(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return "${context.packageName} ${info.versionName ?: ""}".trim()
  }
}
