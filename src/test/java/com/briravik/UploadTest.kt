/*
 * Runs uploads end to end against a local UploadServer on port 8787. Each ride is recorded with
 * three fixes and then sent on request, by the drain call, by the periodic loop or when GPS stops.
 * Each test compares the points the server received with the ledger's pending count. The Host hook
 * cuts the service's upload interval to 50 ms, and lastTickInfo tells why a tick sent nothing or
 * failed.
 */
package com.briravik

import app.ledger.LocalTrackpointStore
import com.facebook.react.bridge.ReadableArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  /**
   * The hook runs on each newly created service, before any intent reaches it.
   */
  private val host = Host { it.uploadIntervalMs = 50 }
  private val m = host.module
  /**
   * Nullable so a test can stop the server early, and tearDown then skips it.
   */
  private var server: UploadServer? = UploadServer.start(8787)

  @After fun tearDown() {
    host.end()
    server?.stop()
  }

  private fun recordRide(ride: Int, token: Boolean = true) {
    // Stores a per-ride upload token unless the test wants a ride without one.
    if (token) call { m.setRideUploadToken(ride, "tok-$ride", it) }
    host.startRide(ride)
    // Three fixes 10 s apart, each about 111 m north of the one before.
    for (i in 0 until 3) host.fix(52.0 + i * 0.001, 13.0, T0 + i * 10_000L)
  }

  private fun waitFor(cond: () -> Boolean) {
    // Polls every 20 ms for up to 10 s; on timeout the test's own assertion reports the failure.
    val end = System.currentTimeMillis() + 10_000
    while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
  }

  @Test fun requestUploadNowSendsPendingBatch() {
    recordRide(11)
    // The request resolves true after sending; then the server holds all three points and none
    // stay pending. Draining hands out the one 3-point batch record once, and a second drain
    // returns nothing.
    assertEquals(true, call { m.requestUploadNow(11, it) })
    assertEquals(3, server!!.points(11).size)
    assertEquals(0.0, call { m.getLedgerPendingCount(11, it) })
    val batches = call { m.drainUploadedBatches(11, it) } as ReadableArray
    assertEquals(3, batches.getMap(0)!!.getInt("point_count"))
    assertEquals(0, (call { m.drainUploadedBatches(11, it) } as ReadableArray).size())
  }

  @Test fun drainLedgerNowResolvesCountSent() {
    call { m.setAccessToken("access", it) }
    recordRide(12, token = false)
    // With no ride token, the drain authenticates with the access token and resolves the sent
    // count as a Double.
    assertEquals(3.0, call { m.drainLedgerNow(it) })
    assertEquals(3, server!!.points(12).size)
    assertEquals("access_token", host.service!!.lastTickInfo!!.auth)
  }

  @Test fun drainLedgerNowWithoutServiceStartsIt() {
    // -1 signals that no service exists; the call instead starts one with ACTION_DRAIN.
    assertEquals(-1.0, call { m.drainLedgerNow(it) })
    assertEquals(RideLocationService.ACTION_DRAIN, shadowOf(host.app).nextStartedService.action)
  }

  @Test fun noTokenSendsNothingAndSaysWhy() {
    recordRide(13, token = false)
    assertEquals(true, call { m.requestUploadNow(13, it) })
    // With no token of either kind, the tick skips with no_token and all three rows stay pending.
    assertEquals("no_token", host.service!!.lastTickInfo!!.skippedReason)
    assertEquals(0, server!!.points(13).size)
    assertEquals(3.0, call { m.getLedgerPendingCount(13, it) })
  }

  @Test fun failedSendKeepsRowsPending() {
    // With the server gone, the send is attempted and records an error, leaving the rows pending
    // with no batch recorded.
    server!!.stop()
    server = null
    recordRide(14)
    assertEquals(true, call { m.requestUploadNow(14, it) })
    val tick = host.service!!.lastTickInfo!!
    assertTrue(tick.attempted)
    assertNotNull(tick.errorReason)
    assertEquals(3.0, call { m.getLedgerPendingCount(14, it) })
    assertEquals(0, (call { m.drainUploadedBatches(14, it) } as ReadableArray).size())
  }

  @Test fun periodicLoopSendsOnlyWhileEnabled() {
    recordRide(15)
    // Before the uploader is enabled, several 50 ms ticks pass and send nothing.
    Thread.sleep(300)
    assertEquals(0, server!!.points(15).size)
    call { m.setUploaderEnabled(true, it) }
    waitFor { LocalTrackpointStore.getPendingCount(15) == 0L }
    assertEquals(3, server!!.points(15).size)
  }

  @Test fun stopGpsDrainsPending() {
    recordRide(16)
    // Stopping GPS triggers sending of the pending rows until none remain.
    call { m.stopGpsCapture(it) }
    host.runServices()
    waitFor { server!!.points(16).size == 3 }
    assertEquals(3, server!!.points(16).size)
    waitFor { LocalTrackpointStore.getPendingCount(16) == 0L }
    assertEquals(0L, LocalTrackpointStore.getPendingCount(16))
  }

  @Test fun leftoverProcessingBatchReturnsToLedger() {
    recordRide(17)
    // The ledger is emptied and flushed, then a leftover processing file with one point for ride
    // 17 is written; recovery returns that point as one pending row.
    call { m.clearLedgerForRide(17, it) }
    host.flushLedger()
    java.io.File(host.app.filesDir, "mep_upload_batch.processing").writeText(
        """{"r":17,"bh":"x","pts":[{"recorded_at":"2023-11-14T22:13:20Z","latitude":52.0,"longitude":13.0}]}""")
    assertEquals(1, host.service!!.recoverLeftoverProcessingFile())
    assertEquals(1.0, call { m.getLedgerPendingCount(17, it) })
  }
}
