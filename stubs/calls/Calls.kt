// Stand-ins for a task result with completion callbacks, the callbacks' holder, and the handler that
// hands a completed result to it.
package calls

class CallResult {
  val lock = Any()
  var completed = false
  var value: Any? = null
  val callbacks = ArrayList<CompletionHandler>()

  fun complete(result: Any?) {
    val pending = synchronized(lock) {
      value = result
      completed = true
      ArrayList(callbacks).also { callbacks.clear() }
    }
    pending.forEach { it.complete(this) }
  }
}

open class CallbackHolder {
  var result: Any? = null
  var error: Exception? = null
  var cancelled = false

  open fun onSuccess(value: Any?) {
    result = value
  }

  open fun onError(e: Exception) {
    error = e
  }

  open fun onCancel() {
    cancelled = true
  }
}

class CompletionHandler(private val holder: CallbackHolder?, private val kind: Int) {
  fun complete(result: CallResult) {
    holder?.onSuccess(result.value)
  }
}
