// Stand-ins for AsyncStorage's error types: its base error and the SQLite one.
package a7

open class h_2(message: String?) : Exception(message)

class g_2(message: String?) : h_2(message)
