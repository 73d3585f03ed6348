// Stand-in for a screen state holder: its state value and its navigator.
package state

class StateHolder(@JvmField val value: Int) {
  @JvmField var navigator: Any? = null
}
