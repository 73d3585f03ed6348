// Stand-ins for a future relay (hands a provider's value on unless its holder was cancelled) and a
// runnable that holds a permit until it is released.
package executors

import futures.SettableFuture
import java.util.concurrent.Semaphore
import java.util.function.Supplier

class FutureRelay(val resultHolder: SettableFuture, val provider: Supplier<Any?>)

class LockedRunnable(val lock: Semaphore) {
  fun release() = lock.release()
}
