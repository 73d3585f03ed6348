/*
 * A fun interface, so a lambda can be passed wherever this comparison is expected.
 */
package app.bridge

/** A comparison handed in as a function; its result is a Number whose sign orders the two. */
fun interface ComparisonFunction {
    fun invoke(first: Any?, second: Any?): Any?
}
