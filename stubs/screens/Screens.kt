// Stand-ins for react-native-screens' sheet, container and button views.
package screens

import android.content.Context
import android.view.View

enum class AppearState { WILL_APPEAR, DID_APPEAR, WILL_DISAPPEAR, DID_DISAPPEAR }

class SheetView(context: Context) : View(context) {
  val appearStates = ArrayList<AppearState>()
  var progress = 0f
    private set

  fun dispatchAppearState(state: AppearState, target: SheetView) {
    target.appearStates.add(state)
  }

  fun setProgress(progress: Float, animated: Boolean) {
    this.progress = progress
  }
}

class ContainerView(context: Context) : View(context) {
  @JvmField var needsLayout = false
}

class ButtonView(context: Context) : View(context) {
  @JvmField var needsLayout = false
}
