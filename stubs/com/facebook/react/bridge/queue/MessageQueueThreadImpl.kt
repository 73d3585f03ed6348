// Stand-in for React Native's message queue thread helper that runs a callable into a future.
package com.facebook.react.bridge.queue

import com.facebook.react.common.futures.SimpleSettableFuture
import java.util.concurrent.Callable

object MessageQueueThreadImpl {
  @JvmStatic fun a(future: SimpleSettableFuture, callable: Callable<*>) {
    try {
      future.set(callable.call())
    } catch (e: Exception) {
      future.setException(e)
    }
  }
}
