// Stand-ins for React Native's blob module and the collector it installs into a React context.
package com.facebook.react.modules.blob

import com.facebook.react.bridge.ReactApplicationContext

class BlobModule {
  var collectorContext: ReactApplicationContext? = null
}

object BlobCollector {
  @JvmStatic fun a(context: ReactApplicationContext?, module: BlobModule?) {
    module?.collectorContext = context
  }
}
