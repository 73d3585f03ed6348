// The app's callback that runs when the full-screen dialog has been dismissed: kind 7 marks the
// dialog hidden and resolves the queued promises.
package lambdas

import app.ui.dialog.DialogManager
import app.ui.dialog.DialogState

open class VoidCallback(private val kind: Int) {
  open fun invoke() {
    DialogManager.dialog = null
    DialogManager.state = DialogState.HIDDEN
    // The dialog reference and state are reset before draining, so anything the drain runs already
    // finds the dialog hidden.
    DialogManager.drainPromises()
  }
}
