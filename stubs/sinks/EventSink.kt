// Stand-in for an event sink that keeps what it is handed.
package sinks

import payloads.EventPayload

class EventSink {
  val delivered = ArrayList<EventPayload>()

  fun deliver(payload: EventPayload) {
    delivered.add(payload)
  }
}
