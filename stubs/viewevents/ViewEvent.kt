// Stand-in for a view event.
package viewevents

data class ViewEvent(val viewTag: Int, val name: String)
