// Stand-in for Kotlin's intercepted(): the continuation as its context's dispatcher resumes it.
package com.facebook.react.uimanager

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

object E_2 {
  @JvmStatic fun x(continuation: Continuation<Any?>): Continuation<Any?> =
      continuation.context[ContinuationInterceptor]?.interceptContinuation(continuation) ?: continuation
}
