// Stand-in for Kotlin's Continuation as the compiled code names it.
package b6

typealias c_2 = kotlin.coroutines.Continuation<Any?>
