// Stand-in for a database statement run as a suspend function of the "flag" its runner hands it.
package D2

class b_2(val block: suspend (Boolean) -> Any?)
