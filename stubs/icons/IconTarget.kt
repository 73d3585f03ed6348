// Stand-in for an icon-bearing view wrapper: the icon goes into its ImageView.
package icons

import android.graphics.drawable.Drawable
import android.widget.ImageView

class IconTarget(val view: ImageView) {
  fun setIcon(drawable: Drawable) = view.setImageDrawable(drawable)
}
