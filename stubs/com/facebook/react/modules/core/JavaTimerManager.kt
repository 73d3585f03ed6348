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

  fun postFrameCallback(type: FrameCallbackType, callback: Choreographer.FrameCallback) = synchronized(callbacks) {
    callbacks.getOrPut(type) { ArrayList() }.add(callback)
    if (!posted) {
      posted = true
      Choreographer.getInstance().postFrameCallback(::doFrame)
    }
  }

  fun removeFrameCallback(type: FrameCallbackType, callback: Choreographer.FrameCallback) = synchronized(callbacks) {
    callbacks[type]?.remove(callback)
  }

  fun count(type: FrameCallbackType) = synchronized(callbacks) { callbacks[type]?.size ?: 0 }

  private fun doFrame(frameTimeNanos: Long) {
    val due = synchronized(callbacks) {
      posted = false
      // Callbacks run in the HashMap's order of their types, whereas React Native's
      // ReactChoreographer runs its queues in callback-type order.
      callbacks.values.flatten().also { callbacks.clear() }
    }
    due.forEach { it.doFrame(frameTimeNanos) }
  }
}

class JavaTimerManager(
    @JvmField val reactApplicationContext: ReactApplicationContext,
    @JvmField val reactChoreographer: ReactChoreographer,
) {
  @JvmField val idleCallbackGuard = Any()
  /** Whether the idle frame callback is registered. */
  @JvmField var frameCallbackPosted = false
  /** Whether JS asked for idle events. */
  @JvmField var sendIdleEvents = false
  @JvmField val isPaused = AtomicBoolean(false)
  @JvmField val isRunningTasks = AtomicBoolean(false)
  @JvmField var currentIdleCallback: IdleCallbackTask? = null
  @JvmField val idleFrameCallback = FrameCallbackTask(0, this)
  @JvmField val jsTimers: JSTimers = reactApplicationContext.getJSModule(JSTimers::class.java)
}
