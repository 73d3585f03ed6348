// Stand-in for React Native's event emitter module: the JS module through which native code emits
// DeviceEventEmitter events (recorded by the stand-in ReactContext).
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
