// Stand-in for React Native's JavaTimerManager and ReactChoreographer: the timer manager's lock,
// flags, idle frame callback and JS timers, and a registry of frame callbacks by type that runs each
// registered callback once on the next Choreographer frame.
package com.facebook.react.modules.core

import android.view.Choreographer
import app.ui.callbacks.FrameCallbackTask
import app.ui.callbacks.FrameCallbackType
import app.ui.callbacks.IdleCallbackTask
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.atomic.AtomicBoolean

interface JSTimers : JavaScriptModule {
  fun callIdleCallbacks(frameTime: Double)
}

class ReactChoreographer {
  private val callbacks = HashMap<FrameCallbackType, ArrayList<Choreographer.FrameCallback>>()
  private var posted = false

  fun b(type: FrameCallbackType, callback: Choreographer.FrameCallback) = synchronized(callbacks) {
    callbacks.getOrPut(type) { ArrayList() }.add(callback)
    if (!posted) {
      posted = true
      Choreographer.getInstance().postFrameCallback(::doFrame)
    }
  }

  fun d(type: FrameCallbackType, callback: Choreographer.FrameCallback) = synchronized(callbacks) {
    callbacks[type]?.remove(callback)
  }

  fun count(type: FrameCallbackType) = synchronized(callbacks) { callbacks[type]?.size ?: 0 }

  private fun doFrame(frameTimeNanos: Long) {
    val due = synchronized(callbacks) {
      posted = false
      callbacks.values.flatten().also { callbacks.clear() }
    }
    due.forEach { it.doFrame(frameTimeNanos) }
  }
}

class JavaTimerManager(@JvmField val f: ReactApplicationContext, @JvmField val h: ReactChoreographer) {
  @JvmField val k = Any()
  /** Whether the idle frame callback is registered. */
  @JvmField var s = false
  /** Whether JS asked for idle events. */
  @JvmField var t = false
  @JvmField val m = AtomicBoolean(false)
  @JvmField val n = AtomicBoolean(false)
  @JvmField var q: IdleCallbackTask? = null
  @JvmField val p = FrameCallbackTask(0, this)
  @JvmField val g: JSTimers = f.getJSModule(JSTimers::class.java)
}
