// Stand-in for a font-loading target: the typeface goes onto its TextView.
package fonts

import android.graphics.Typeface
import android.widget.TextView

class TypefaceTarget(val view: TextView) {
  fun applyTypeface(typeface: Typeface) {
    view.typeface = typeface
  }
}
