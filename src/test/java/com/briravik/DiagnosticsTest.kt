/*
 * Checks the module's native diagnostics. App state changes become per-ride events, truncation
 * drops events up to a sequence number, and the service log reads the older file before the newer
 * one. Each test drives the module through a Host and ends the service in tearDown.
 */
package com.briravik

import com.facebook.react.bridge.ReadableArray
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
  private val host = Host()
  private val m = host.module

  @After fun tearDown() = host.end()

  /**
   * Reads the pending diagnostic events for one ride as a bridge array.
   */
  private fun pending(ride: Int) = call { m.getPendingNativeDiagnostics(ride, it) } as ReadableArray

  @Test fun appStateChangeIsWrittenOnceForTheRide() {
    // Set before the ride starts, this value becomes the "from" of the first recorded change.
    call { m.setAppState("active", it) }
    host.startRide(31)
    call { m.setAppState("background", it) }
    // The space-padded value must not yield a second event, so only one change, from active to
    // background, is expected.
    call { m.setAppState(" background", it) }
    val events = pending(31)
    assertEquals(1, events.size())
    val e = events.getMap(0)!!
    assertEquals("app.state_change", e.getString("eventType"))
    val payload = JSONObject(e.getString("payloadJson")!!)
    assertEquals("active", payload.getString("from"))
    assertEquals("background", payload.getString("to"))
    // Events are kept per ride, so another ride id sees none.
    assertEquals(0, pending(32).size())
  }

  @Test fun truncateKeepsLaterEvents() {
    host.startRide(33)
    for (s in listOf("a", "b", "c")) call { m.setAppState(s, it) }
    // Sequence numbers are read as doubles, the way bridge numbers arrive.
    val seqs = pending(33).let { a -> (0 until a.size()).map { a.getMap(it)!!.getDouble("seq") } }
    assertEquals(3, seqs.size)
    // Truncating up to the second sequence number leaves only the third event pending.
    assertEquals(1, call { m.truncateNativeDiagnosticsUpTo(seqs[1], it) })
    assertEquals(listOf(seqs[2]), pending(33).let { a -> (0 until a.size()).map { a.getMap(it)!!.getDouble("seq") } })
  }

  @Test fun serviceLogReadsPreviousFileFirst() {
    DiagWriter.init(host.app)
    // Fills the log file past a million characters, so the next log call adds a rotation marker.
    // The read must begin with the old content and end with the newest line.
    File(host.app.filesDir, "ride_service.log").writeText("old\n" + "x".repeat(1_000_001) + "\n")
    DiagWriter.log("T", "newest line")
    val log = call { m.getServiceLog(it) } as String
    assertTrue(log.startsWith("old\n"))
    assertTrue(log.contains("[ROTATE]"))
    assertTrue(log.trimEnd().endsWith("[T] newest line"))
  }
}
