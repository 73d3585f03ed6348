/*
 * Creates the Dialog on the first show from the owner's application context and reuses it
 * afterwards, replacing its content with the owner's latest error title and stack each time.
 */
package app.devtools

import android.app.Dialog
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.devsupport.RedBoxContent

/** The RedBox: a dialog created on the first show, showing [owner]'s current error each time. */
class RedBoxDialog {
    var owner: DevSupportManagerBase? = null
    var content: RedBoxContent? = null
    var dialog: Dialog? = null
    private var title: String? = null

    /**
     * Takes effect only before the first show, since the title is applied once, when the dialog is
     * created.
     */
    fun setTitle(title: String) {
        this.title = title
    }

    fun show() {
        val manager = owner ?: return
        val shown = dialog ?: Dialog(manager.applicationContext).also { d ->
            d.setTitle(title)
            dialog = d
        }
        content?.let { shown.setContentView(it.createView(manager.applicationContext, manager.lastErrorTitle, manager.lastErrorStack)) }
        shown.show()
    }
}
