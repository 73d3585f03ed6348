// Stand-ins for the compiled transaction bodies a Room-style database runs: a_2 runs its statement with
// the flag it was given, c_2 runs its suspend function.
package y0

import D2.b_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import t0.x_2

class a_2(private val flag: Boolean, private val database: x_2, completion: Continuation<Any?>?, private val statement: b_2) :
    Function2<Any?, Any?, Any?> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(receiver: Any?, continuation: Any?): Any? =
      statement.block.startCoroutineUninterceptedOrReturn(flag, continuation as Continuation<Any?>)
}

class c_2(private val database: x_2, completion: Continuation<Any?>?, private val function: Function1<*, *>, private val kind: Int) :
    Function2<Any?, Any?, Any?> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(receiver: Any?, continuation: Any?): Any? =
      (function as Function1<Any?, Any?>).invoke(continuation)
}
