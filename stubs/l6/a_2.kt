// Stand-in for Kotlin's Function0 as the compiled code names it.
package l6

class a_2(private val action: () -> Unit) {
  fun a() = action()
}
