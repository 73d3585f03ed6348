// Stand-in for a kotlinx.coroutines marker the compiled receive loop reads before it rethrows.
package B6

object t_2 {
  @JvmField val a = Any()
}
