// Stand-in for React Native's performance debug overlay: a dialog with a status indicator, a status
// label and a tooltip label, bound to the profiler state.
package devoverlay

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class DebugOverlay(val context: Context) {
  val statusIndicator = View(context).apply { background = GradientDrawable() }
  val statusLabel = TextView(context)
  val tooltipLabel = TextView(context)
  val dialog = Dialog(context).apply {
    setContentView(LinearLayout(context).apply {
      addView(statusIndicator)
      addView(statusLabel)
      addView(tooltipLabel)
    })
  }
  var boundState: Any? = null

  fun bind(profilerState: Any?) {
    boundState = profilerState
  }
}

class DebugSettingsHolder(var overlay: DebugOverlay?, var profilerState: Any?)
