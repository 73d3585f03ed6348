// Stand-in for a worker library's string constants.
package strings

object ResourceStrings {
  const val tag = "ConstraintTrkngWrkr"
}
