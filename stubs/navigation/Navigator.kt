// Stand-in for a navigator that keeps which screens it shows.
package navigation

class Navigator {
  val shown = HashSet<Int>()

  fun show(screen: Int) {
    shown.add(screen)
  }

  fun hide(screen: Int) {
    shown.remove(screen)
  }
}
