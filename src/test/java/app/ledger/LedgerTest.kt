/*
 * Drives the ledger methods of host.module under Robolectric and checks the value call returns for
 * each. Tests seed the capture and uploaded-batch JSONL files in the app's files directory or push
 * bridge maps, start a ride, migrate, then read counts and rows; host.end runs after every test.
 * Helpers build JSONL lines and MigrationFix rows timed as offsets from T0, so gaps between fixes
 * are set in milliseconds.
 */
package app.ledger

import com.briravik.Host
import com.briravik.T0
import com.briravik.call
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
  private val host = Host()
  private val m = host.module
  private val files = host.app.filesDir

  @After fun tearDown() = host.end()

  /**
   * Instant.toString yields UTC ISO-8601 text ending in Z.
   */
  private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

  private fun line(ride: Int, ms: Long, lat: Double = 52.0, spd: Double = 8.0) =
      """{"r":$ride,"t":"${iso(ms)}","lat":$lat,"lng":13.0,"spd":$spd}"""

  /**
   * One uploaded batch line whose hash is h followed by the ride id, with one point per timestamp
   * given.
   */
  private fun uploaded(ride: Int, vararg ms: Long) =
      """{"r":$ride,"bh":"h$ride","pts":[${ms.joinToString(",") { """{"recorded_at":"${iso(it)}","latitude":52.0,"longitude":13.0}""" }}]}"""

  /**
   * speed is in metres per second, as the 7 / 3.6 conversion in stopZoneRules shows.
   */
  private fun fix(ride: Int, ms: Long, speed: Double, lat: Double = 52.0) =
      MigrationFix(ride, iso(ms), null, lat, 13.0, null, null, speed, null, "t", 0L, null, null)

  @Test fun migrateBatchCountsAndReadsBackInOrder() {
    host.startRide(1)
    val batch = JavaOnlyArray()
    // Times go in out of order (T0+20 s, T0, T0+10 s) with latitudes 52, 53 and 54.
    for ((i, t) in listOf(T0 + 20_000, T0, T0 + 10_000).withIndex()) {
      batch.pushMap(JavaOnlyMap().apply {
        putInt("ride_id", 21); putString("recorded_at", iso(t)); putDouble("latitude", 52.0 + i)
        putDouble("longitude", 13.0)
      })
    }
    // A row without recorded_at, which the count of 3 shows is skipped.
    batch.pushMap(JavaOnlyMap().apply { putInt("ride_id", 21); putDouble("latitude", 1.0) })
    assertEquals(3, call { m.migrateInsertFixBatch(batch, it) })
    assertEquals(3.0, call { m.getLedgerCount(21, it) })
    assertEquals(3.0, call { m.getLedgerPendingCount(21, it) })
    val rows = call { m.getLedgerTrackpoints(21, 0.0, 10, true, it) } as ReadableArray
    // Read back sorted by time: T0 has 53, T0+10 s has 54 and T0+20 s has 52.
    assertEquals(listOf(53.0, 54.0, 52.0), (0 until 3).map { rows.getMap(it)!!.getDouble("latitude") })
    val health = call { m.getLedgerHealth(it) } as ReadableMap
    assertEquals(true, health.getBoolean("helper_open"))
    assertEquals(true, health.getBoolean("writer_thread_alive"))
    assertEquals(3.0, health.getDouble("total_rows"), 0.0)
  }

  @Test fun migratesJsonlFilesOfOneRideThenResetsAndClears() {
    host.startRide(1)
    // Ride 22 has two capture lines and ride 23 has one; only ride 22's lines are migrated.
    File(files, "mep_native_captures.jsonl").writeText(line(22, T0) + "\n" + line(23, T0) + "\n" + line(22, T0 + 1000) + "\n")
    File(files, "mep_uploaded_batches.jsonl").writeText(uploaded(22, T0 + 5000, T0 + 6000) + "\n" + uploaded(23, T0) + "\n")
    assertEquals(2, call { m.migrateLiveJsonlToLedger(22, it) })
    assertEquals(2, call { m.migrateUploadedJsonlToLedger(22, it) })
    assertEquals(4.0, call { m.getLedgerCount(22, it) })
    // The two points from the uploaded batch count toward the total of 4, but not as pending.
    assertEquals(2.0, call { m.getLedgerPendingCount(22, it) })
    assertEquals(0.0, call { m.getLedgerCount(23, it) })
    call { m.resetUploadedAtForRide(22, it) }
    // Resetting uploaded_at makes all four rows pending.
    assertEquals(4.0, call { m.getLedgerPendingCount(22, it) })
    call { m.clearLedgerForRide(22, it) }
    // flushLedger runs between the clear and the count that expects 0, while the reset above is
    // read back with no flush.
    host.flushLedger()
    assertEquals(0.0, call { m.getLedgerCount(22, it) })
  }

  @Test fun autoRecoverThinsParkedStretch() {
    // Thirteen still fixes 5 s apart span 60 s, followed by one fix 0.01° further north at 70 s.
    val lines = (0..12).map { line(24, T0 + it * 5_000L, spd = 0.0) } + line(24, T0 + 70_000, lat = 52.01)
    File(files, "mep_native_captures.jsonl").writeText(lines.joinToString("\n") + "\n")
    host.startRide(1)
    // The count of 7 matches the leave case in stopZoneRules: six parked fixes plus the moved one.
    assertEquals(7.0, call { m.getLedgerCount(24, it) })
  }

  @Test fun captureFileCallsTouchOnlyTheAskedRide() {
    val f = File(files, "mep_native_captures.jsonl")
    f.writeText(line(1, T0) + "\n" + line(12, T0) + "\n" + line(1, T0 + 1000) + "\n")
    File(files, "mep_uploaded_batches.jsonl").writeText(uploaded(1, T0) + "\n" + uploaded(12, T0) + "\n")
    assertEquals(2, (call { m.peekNativeCaptures(1, it) } as ReadableArray).size())
    assertEquals(2, (call { m.getTrackpointsSince(1, 99, it) } as ReadableArray).size())
    assertEquals(2, call { m.getNativeCapturedCount(1, it) })
    assertEquals(2, call { m.countJsonlLinesForRide(1, it) })
    // Draining returns ride 1's entries with captured_at, removes them from the file and leaves
    // ride 12's line.
    val drained = call { m.drainNativeCaptures(1, it) } as ReadableArray
    assertEquals(iso(T0), drained.getMap(0)!!.getString("captured_at"))
    assertEquals(0, call { m.countJsonlLinesForRide(1, it) })
    assertEquals(1, call { m.countJsonlLinesForRide(12, it) })
    assertEquals("h1", (call { m.drainUploadedBatches(1, it) } as ReadableArray).getMap(0)!!.getString("batch_hash"))
    assertEquals(true, call { m.clearRideFiles(12, it) })
    // Both files are gone once ride 12, the only ride left in them, is cleared.
    assertEquals(false, f.exists())
    assertEquals(false, File(files, "mep_uploaded_batches.jsonl").exists())
  }

  @Test fun normalizeTimestampGivesWholeSecondUtc() {
    val n = LocalTrackpointStore::normalizeTimestamp
    // Offsets are converted to UTC and fractional seconds are dropped: 14:05:09.250+02:00 becomes
    // 12:05:09Z.
    assertEquals("2024-05-01T12:05:09Z", n("2024-05-01T14:05:09.250+02:00"))
    // An offset written without a colon is also accepted.
    assertEquals("2024-05-01T12:05:09Z", n("2024-05-01T14:05:09+0200"))
    assertEquals("2024-05-01T12:05:09Z", n("2024-05-01T12:05:09.250Z"))
    assertEquals("2024-05-01T12:05:09Z", n("2024-05-01T12:05:09Z"))
    // Text that is not a full date-time comes back unchanged.
    assertEquals("2024-05-01", n("2024-05-01"))
    assertEquals("2024-05-01 12:05:09 local", n("2024-05-01 12:05:09 local"))
  }

  @Test fun stopZoneRules() {
    val f = LocalTrackpointStore::simulateStopZoneFilter
    // 7 km/h sits in the hysteresis band: it neither starts a stop nor is thinned.
    assertEquals(10, f(ArrayList((0 until 10).map { fix(1, T0 + it * 5_000L, 7 / 3.6) })).size)
    // Parked: slow fixes are kept for 30 s, then one heartbeat every 5 min.
    val parked = (0..72).map { fix(1, T0 + it * 5_000L, 0.0) }
    // 73 fixes over 360 s keep the six slow fixes before the stop plus one heartbeat.
    assertEquals(6 + 1, f(ArrayList(parked)).size)
    // Leaving by distance while still slow ends the stop; out-of-order input is sorted first.
    val leave = ArrayList(parked.take(13) + fix(1, T0 + 65_000, 0.0, lat = 52.001))
    // The list is reversed so the filter has to sort before applying the stop rules.
    leave.reverse()
    val kept = f(leave)
    assertEquals(7, kept.size)
    // 0.001° of latitude is about 111 m, enough to count as leaving while speed stays 0.
    assertEquals(52.001, kept.last().latitude, 0.0)
    // Unparseable times are dropped.
    assertEquals(1, f(arrayListOf(fix(1, T0, 8.0), fix(1, T0, 8.0).copy(recordedAt = "bad"))).size)
  }
}
