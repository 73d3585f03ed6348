// Stand-ins for kotlinx.coroutines' cancellable continuation as the compiled channel receive uses it:
// w_2.k makes a waiter for a continuation, w_2.f checks that a context is still active, and u_2 is
// the producer scope whose context is checked.
package w6

import results.ResultUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import results.FailureValue

class u_2(private val scope: CoroutineScope) {
  fun b(): CoroutineContext = scope.coroutineContext
}

object w_2 {
  @JvmStatic fun f(context: CoroutineContext) = context.ensureActive()

  @JvmStatic fun k(delegate: Continuation<Any?>) = Waiter(delegate)
}

/**
 * A receiver parked in a channel cell. Resumed once, with a value or a failure: before [r] asks, [r]
 * returns the value; after, the delegate is resumed with it.
 */
class Waiter(private val delegate: Continuation<Any?>) {
  private var decided = false
  private var suspended = false
  private var value: Any? = null
  var segment: y6.k? = null
    private set
  var index = -1
    private set

  /** Notes the cell the waiter is parked in. */
  fun a(segment: y6.k, index: Int) {
    this.segment = segment
    this.index = index
  }

  /**
   * onCancellation is ignored here; kotlinx.coroutines runs it when the continuation was already
   * cancelled.
   */
  fun f(value: Any?, onCancellation: Any?) = resumeWith(value)

  fun resumeWith(value: Any?) {
    val resumeNow = synchronized(this) {
      // A repeat resume is silently dropped here; kotlinx.coroutines throws IllegalStateException
      // instead.
      if (decided) return
      decided = true
      this.value = value
      suspended
    }
    if (resumeNow) {
      delegate.resumeWith(if (value is FailureValue) Result.failure(value.exception) else Result.success(value))
    }
  }

  fun r(): Any? = synchronized(this) {
    if (!decided) {
      suspended = true
      return COROUTINE_SUSPENDED
    }
    ResultUtils.throwOnFailure(value)
    value
  }

  /** Drops the parked cell after a failed park. */
  fun y() {
    segment = null
    index = -1
  }
}
