// Stand-ins for Kotlin's Result internals as the compiled code reads them: a failure value, the
// Unit value, making a failure, throwing the failure a result holds, and the failure's exception.
package results

class FailureValue(@JvmField val exception: Throwable) {
  override fun toString() = "Failure($exception)"
}

object UnitValue

object ResultUtils {
  @JvmStatic fun createFailure(exception: Throwable): Any = FailureValue(exception)

  @JvmStatic fun throwOnFailure(result: Any?) {
    if (result is FailureValue) throw result.exception
  }

  @JvmStatic fun exceptionOrNull(result: Any?): Throwable? = (result as? FailureValue)?.exception
}
