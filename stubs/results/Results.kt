// Stand-ins for Kotlin's Result internals as the compiled code reads them: a failure value, the
// Unit value, and the failure's exception.
package results

class FailureValue(@JvmField val exception: Throwable) {
  override fun toString() = "Failure($exception)"
}

object UnitValue

object ResultUtils {
  @JvmStatic fun exceptionOrNull(result: Any?): Throwable? = (result as? FailureValue)?.exception
}
