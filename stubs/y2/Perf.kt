// Stand-in for React Native's frame-rate monitor and its UI-thread task.
package y2

/** The frame-rate monitor: [c] says whether it runs, [shown] whether its view is up. */
class a_2 {
  @JvmField var c = false
  @JvmField var shown = false

  fun a() {
    c = true
    shown = true
  }
}

/** Kind 2 takes the monitor's view down. */
class b_2(private val monitor: a_2, private val kind: Int) : Runnable {
  override fun run() {
    if (kind == 2) monitor.shown = false
  }
}
