// Stand-ins for an event dispatcher (hands each event to its listener) and a holder of a settable
// future.
package dispatch

import events.WorkInfoEvent
import futures.SettableFuture

class EventDispatcher(private val listener: (WorkInfoEvent?, Boolean) -> Unit) {
  fun dispatch(event: WorkInfoEvent?, sticky: Boolean) = listener(event, sticky)
}

class FutureHolder(val settable: SettableFuture)
