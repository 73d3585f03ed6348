// Stand-in for React Native's bridgeless host: the last used activity, the current React context, the
// inspector target, and the result its start task was finished with.
package com.facebook.react.runtime

import android.app.Activity
import calls.CallResult
import com.facebook.react.bridge.ReactContext

class ReactHostImpl {
  var lastUsedActivity: Activity? = null
  var currentReactContext: ReactContext? = null
  var reactHostInspectorTarget: ReactHostInspectorTarget? = null
  var startResult: CallResult? = null

  companion object {
    /** Finishes the host's start task with [result]. */
    @JvmStatic fun P(host: ReactHostImpl, result: CallResult) {
      host.startResult = result
    }
  }
}

class ReactHostInspectorTarget {
  var backgroundTraceResumed = false

  fun resumeBackgroundTrace() {
    backgroundTraceResumed = true
  }
}
