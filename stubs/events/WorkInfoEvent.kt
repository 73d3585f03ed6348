// Stand-in for a work-info change event.
package events

data class WorkInfoEvent(val workId: String, val state: String)
