// Stand-in for the Play install-referrer client library, which task 12 reaches by reflection. There is
// no Play Store service on this machine, so the client reports SERVICE_UNAVAILABLE to its listener.
package referrer

import android.content.Context
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

interface InstallReferrerStateListener {
  fun onInstallReferrerSetupFinished(responseCode: Int)
  fun onInstallReferrerServiceDisconnected()
}

class InstallReferrerClient private constructor(val context: Context) {
  /**
   * Always reports SERVICE_UNAVAILABLE at once, without binding; the real client binds to the Play
   * Store's referrer service first.
   */
  fun startConnection(listener: InstallReferrerStateListener) =
      listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE)

  class Builder(private val context: Context) {
    fun build() = InstallReferrerClient(context)
  }

  companion object {
    /**
     * The real library keeps these codes in the nested InstallReferrerResponse class.
     */
    const val OK = 0
    const val SERVICE_UNAVAILABLE = 1

    @JvmStatic fun newBuilder(context: Context): Builder = Builder(context)
  }
}

class InstallReferrerConnector {
  var clientInstance: Any? = null
  var listenerProxy: Any? = null
  /** The response code of the last finished setup; null until then. */
  var responseCode: Int? = null
  var connected = false

  companion object {
    val clientClass: Class<*> = Class.forName("referrer.InstallReferrerClient")
    val listenerClass: Class<*> = Class.forName("referrer.InstallReferrerStateListener")
  }
}

/** Routes the listener's calls to the connector. */
class ReferrerHandler(private val kind: Int, private val connector: InstallReferrerConnector) :
    InvocationHandler {
  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    when (method.name) {
      "onInstallReferrerSetupFinished" -> {
        connector.responseCode = args!![0] as Int
        connector.connected = connector.responseCode == InstallReferrerClient.OK
      }
      "onInstallReferrerServiceDisconnected" -> connector.connected = false
      "hashCode" -> return System.identityHashCode(proxy)
      "equals" -> return proxy === args?.get(0)
      "toString" -> return "ReferrerHandler"
    }
    return null
  }
}
