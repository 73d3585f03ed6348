// Stand-in for kotlinx.coroutines' FlowCollector: c is emit, run as a suspend function.
package z6

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class c_2(private val block: suspend (Any?) -> Unit) {
  fun c(value: Any?, continuation: Continuation<Any?>): Any? =
      block.startCoroutineUninterceptedOrReturn(value, continuation)
}
