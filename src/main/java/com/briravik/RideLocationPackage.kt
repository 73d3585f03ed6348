/*
 * Exposes a single RideLocationModule to React Native for each React context, and adds no view
 * managers.
 */
package com.briravik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [RideLocationModule] with React Native.
 */
class RideLocationPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(RideLocationModule(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()

  /**
   * Declared without override, this method always returns null.
   */
  fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null
}
