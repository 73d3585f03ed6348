// Stand-in for a settable future (as in Guava's AbstractFuture): it holds a value once set, or its
// cancelled state once cancelled; the first of the two wins.
package futures

import worker.RetryResult

class CancelledState(val interrupted: Boolean)

class SetValue(val value: Any?)

open class SettableFuture {
  @Volatile var state: Any? = null
    private set

  fun set(value: Any?): Boolean = complete(SetValue(value))

  fun setRetry(retry: RetryResult): Boolean = set(retry)

  fun cancel(mayInterruptIfRunning: Boolean): Boolean = complete(CancelledState(mayInterruptIfRunning))

  /**
   * Gives null while unset or cancelled, where Guava's get blocks or throws instead.
   */
  fun get(): Any? = (state as? SetValue)?.value

  private fun complete(newState: Any): Boolean = synchronized(this) {
    if (state != null) return false
    state = newState
    true
  }
}
