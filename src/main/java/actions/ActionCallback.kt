// The app's callback that runs once the full-screen dialog is shown: kind 7 hides it again, which
// finishes through VoidCallback(7).
package actions

import app.ui.dialog.DialogManager
import lambdas.VoidCallback

open class ActionCallback(private val kind: Int) {
  open fun invoke() {
    val dialog = DialogManager.dialog
    // Without a dialog the same VoidCallback is invoked at once; otherwise it is handed to
    // dismissSafely.
    if (dialog != null) dialog.dismissSafely(VoidCallback(kind)) else VoidCallback(kind).invoke()
  }
}
