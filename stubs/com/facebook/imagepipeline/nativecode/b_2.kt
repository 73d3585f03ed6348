// Stand-in for Kotlin's ResultKt helpers as the compiled code names them: e makes a failure value,
// t throws the failure a result holds.
package com.facebook.imagepipeline.nativecode

import results.FailureValue

object b_2 {
  @JvmStatic fun e(exception: Throwable): Any = FailureValue(exception)

  @JvmStatic fun t(result: Any?) {
    if (result is FailureValue) throw result.exception
  }
}
