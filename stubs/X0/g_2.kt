// Stand-in for the consumer a compiled channel-receive loop runs for: its scope (f), its handler (g),
// its channel (h) and its counter holder (i).
package X0

class g_2(@JvmField val f: Any?, @JvmField val g: Any?, @JvmField val h: Any?, @JvmField val i: Any?)
