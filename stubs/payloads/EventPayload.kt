// Stand-in for an event's payload.
package payloads

data class EventPayload(val name: String, val body: Any?)
