// Stand-in for notifee's buffer of notification events, flushed to JS once a React context exists.
package io.invertase.notifee

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

class d_2 {
  @JvmField val a = ArrayList<Any?>()

  fun c(context: ReactContext?, event: Any?) {
    context?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("app.notifee.notification-event", event)
  }
}
