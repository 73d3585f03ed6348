// Stand-in for one observer of a key: it keeps the last value and hands each value to its listener.
package entries

class ObserverEntry(val key: String, private val listener: (String, Any?) -> Unit) {
  var lastValue: Any? = null

  fun notifyValue(key: String, value: Any?) = listener(key, value)
}
