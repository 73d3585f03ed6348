// Stand-in for a native module's state: enabled flag, React context, and a queue of pending requests
// indexed by key, so a request for a key already queued is merged into it.
package modules

import com.facebook.react.bridge.ReactContext

class PendingRequest(val key: String, val items: MutableList<Any?>) {
  @Volatile var sent = false
}

class ModuleState {
  var enabled: Boolean? = null
  var context: ReactContext? = null
  /** Whether the module runs: enabled, with a context. */
  var active = false
    private set
  val byKey = HashMap<String, PendingRequest>()
  val queue: MutableList<PendingRequest> = object : ArrayList<PendingRequest>() {
    override fun add(element: PendingRequest): Boolean {
      byKey[element.key] = element
      return super.add(element)
    }
  }

  fun refresh() {
    active = enabled == true && context != null
  }

  /** Merges into the queued request of the same key, unless that one was sent already. */
  fun tryMerge(request: PendingRequest): Boolean {
    val queued = byKey[request.key] ?: return false
    if (queued.sent) return false
    queued.items.addAll(request.items)
    return true
  }
}
