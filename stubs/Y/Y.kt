// Stand-ins for a data store's compiled pieces: a collector target (k), a data holder (d_2), a state
// (P_2) and the store (E_2), whose c writes a state's value into the store as a suspend function.
package Y

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class k(val block: suspend (Any?) -> Unit)

class d_2(@JvmField val b: Any?)

class P_2(val value: Any?)

class E_2 {
  @Volatile var current: Any? = null

  companion object {
    @JvmStatic fun c(store: E_2, state: P_2, continuation: Continuation<Any?>): Any? =
        suspend { store.current = state.value }.startCoroutineUninterceptedOrReturn(continuation)
  }
}
