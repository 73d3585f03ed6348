// Stand-in for Kotlin's suspend-lambda base class as the compiled code uses it: a continuation whose
// invokeSuspend takes the resumed value, or a failure as ResultUtils.createFailure makes it, and whose result (unless it
// suspended) completes the completion.
package d6

import results.ResultUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class g_2(val arity: Int, private val completion: Continuation<Any?>?) : Continuation<Any?> {
  override val context: CoroutineContext
    get() = completion?.context ?: EmptyCoroutineContext

  abstract fun invokeSuspend(result: Any?): Any?

  open fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
      throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

  override fun resumeWith(result: Result<Any?>) {
    val outcome =
        try {
          val value = invokeSuspend(result.fold({ it }, { ResultUtils.createFailure(it) }))
          if (value === COROUTINE_SUSPENDED) return
          Result.success(value)
        } catch (e: Throwable) {
          Result.failure(e)
        }
    // A null completion drops the outcome here, whereas Kotlin's BaseContinuationImpl throws on
    // it.
    completion?.resumeWith(outcome)
  }
}
