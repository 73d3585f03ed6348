package app.view

import android.content.Context
import android.widget.LinearLayout

/**
 * Behaves exactly as LinearLayout; setName keeps nothing.
 */
class NamedLayout(context: Context) : LinearLayout(context) {
    internal fun setName(name: String) {
        // No-op: the name is accepted but not used.
    }
}
