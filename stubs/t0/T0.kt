// Stand-ins for a Room-style database (x_2) that runs a suspend block handed to it, and a suspend
// source of a key set (P_2).
package t0

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class x_2(private val open: Boolean = true, private val compatibilityMode: Boolean = true) {
  fun p() = open

  fun q() = compatibilityMode

  /** Runs [block] with this database as its receiver. */
  fun v(readOnly: Boolean, block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
      block.invoke(this, continuation)
}

class P_2(private val block: suspend () -> Set<*>) {
  companion object {
    @JvmStatic fun b(source: P_2, continuation: Continuation<Any?>): Any? =
        source.block.startCoroutineUninterceptedOrReturn(continuation)
  }
}
