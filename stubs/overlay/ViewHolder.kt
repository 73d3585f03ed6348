// Stand-in for the dev overlay's holder: the window manager, the overlay view and its context.
package overlay

class ViewHolder(@JvmField val context: Any?, @JvmField val windowManager: Any?) {
  @JvmField var overlayView: Any? = null
}
