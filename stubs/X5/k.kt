// Stand-in for Kotlin's Unit as the compiled code names it.
package X5

object k {
  @JvmField val a: Unit = Unit
}
