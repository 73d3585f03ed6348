package app.devtools

import android.app.Dialog
import com.facebook.react.devsupport.E_2
import com.facebook.react.devsupport.a_2

/** The RedBox: a dialog created on the first show, showing [owner]'s current error each time. */
class RedBoxDialog {
    var owner: a_2? = null
    var content: E_2? = null
    var dialog: Dialog? = null
    private var title: String? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun show() {
        val manager = owner ?: return
        val shown = dialog ?: Dialog(manager.a).also { d ->
            d.setTitle(title)
            dialog = d
        }
        content?.let { shown.setContentView(it.createView(manager.a, manager.k, manager.l)) }
        shown.show()
    }
}
