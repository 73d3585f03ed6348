// Stand-in for React Native's SimpleSettableFuture: set once with a value or an exception; get waits.
package com.facebook.react.common.futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class SimpleSettableFuture {
  private val done = CountDownLatch(1)
  private var value: Any? = null
  private var exception: Exception? = null

  fun set(result: Any?) {
    check(done.count > 0) { "Result has already been set!" }
    value = result
    done.countDown()
  }

  fun setException(e: Exception) {
    check(done.count > 0) { "Result has already been set!" }
    exception = e
    done.countDown()
  }

  fun get(): Any? {
    done.await()
    exception?.let { throw ExecutionException(it) }
    return value
  }
}
