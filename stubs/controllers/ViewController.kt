// Stand-in for a view controller that keeps the events it handled.
package controllers

import viewevents.ViewEvent

class ViewController {
  val handled = ArrayList<ViewEvent>()

  fun handle(event: ViewEvent) {
    handled.add(event)
  }
}
