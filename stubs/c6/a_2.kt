// Stand-in for Kotlin's coroutine intrinsics as the compiled code names them.
package c6

object a_2 {
  @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
