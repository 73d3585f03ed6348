// Stand-in for kotlinx.coroutines' emitAll of a list into a collector target.
package d7

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object a_2 {
  @JvmStatic fun a(items: List<*>, target: Y.k, continuation: Continuation<Any?>): Any? =
      suspend { for (item in items) target.block(item) }.startCoroutineUninterceptedOrReturn(continuation)
}
