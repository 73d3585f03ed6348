/*
 * Drives whole rides through the module and the service: start a ride, feed fixes, then read
 * counts from the module state, the native capture buffer and the ledger. Covers dropping
 * inaccurate fixes and thinning stationary ones, the two-step stop that keeps the service alive
 * for uploading, title updates and restart after boot. Each start or stop goes through
 * runServices, so the service has handled the intent before the assertions run.
 */
package com.briravik

import android.content.Intent
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RideRecordingTest {
  private val host = Host()
  private val m = host.module

  @After fun tearDown() = host.end()

  @Test fun recordsFixesFromStart() {
    host.startRide(7)
    assertTrue(RideLocationService.isAlive)
    host.fix(52.0, 13.0, T0)
    // 0.001 degrees of latitude is about 111 m, which the distance assertion accepts within 1 m.
    host.fix(52.001, 13.0, T0 + 10_000)
    val state = call { m.getRecordingState(it) } as ReadableMap
    assertEquals(7, state.getInt("rideId"))
    assertEquals(2, state.getInt("totalFixesCount"))
    assertEquals(111.0, state.getDouble("totalDistanceM"), 1.0)
    assertEquals("active", state.getString("gpsState"))
    // Peeking returns both captures, and the count right after it is still 2.
    assertEquals(2, (call { m.peekNativeCaptures(7, it) } as ReadableArray).size())
    assertEquals(2, call { m.getNativeCapturedCount(7, it) })
    // The ledger count comes back as a Double.
    assertEquals(2.0, call { m.getLedgerCount(7, it) })
    // Each recorded fix is also emitted to JS as a RideLocationFix event.
    assertEquals(2, host.ctx.jsCalls.count { it.method == "emit" && it.args[0] == "RideLocationFix" })
  }

  @Test fun thinsInaccurateAndParkedFixes() {
    host.startRide(3)
    // A fix with 80 m accuracy is not captured.
    host.fix(52.0, 13.0, T0, accuracy = 80f)
    assertEquals(0, call { m.getNativeCapturedCount(3, it) })
    // Thirteen stationary fixes 5 s apart at one spot keep only 6 captures and put the ride in a
    // stop zone.
    for (i in 0..12) host.fix(52.0, 13.0, T0 + i * 5_000L, speed = 0f)
    assertEquals(6, call { m.getNativeCapturedCount(3, it) })
    assertEquals(true, call { m.getStopZoneState(it) })
    // A fix about 1.1 km north, 70 s after the first, leaves the stop zone.
    host.fix(52.01, 13.0, T0 + 70_000)
    assertEquals(false, call { m.getStopZoneState(it) })
    // The ledger holds 7 rows: 6 from the parked stretch and 1 from the moving fix, with nothing
    // from the inaccurate fix.
    assertEquals(7.0, call { m.getLedgerCount(3, it) })
  }

  @Test fun stopEndsTheRide() {
    host.startRide(4)
    call { m.stop(it) }
    host.runServices()
    // The service's isAlive flag is cleared once the stop has ended the service.
    assertFalse(RideLocationService.isAlive)
    assertEquals(false, call { m.isRunning(it) })
    assertEquals("stopped", call { m.getGpsState(it) })
  }

  @Test fun stopGpsKeepsServiceThenStopFullEnds() {
    host.startRide(5)
    // Stopping only GPS keeps the service running and switches its notification to upload
    // progress.
    call { m.stopGpsCapture(it) }
    host.runServices()
    val svc = host.service!!
    assertTrue(svc.gpsCaptureStoppedForFinish)
    assertEquals("Uploading ride: 0 points pending", shadowOf(shadowOf(svc).lastForegroundNotification).contentText)
    // Fixes that arrive after the GPS stop are not captured, yet the module still reports the ride
    // as running.
    host.fix(52.0, 13.0, T0)
    assertEquals(0, call { m.getNativeCapturedCount(5, it) })
    assertEquals(true, call { m.isRunning(it) })
    // A full stop ends the service and clears the active ride id.
    call { m.stopServiceCompletely(it) }
    host.runServices()
    assertFalse(RideLocationService.isAlive)
    assertEquals(0, call { m.getActiveRideId(it) })
  }

  @Test fun updateTitleReachesStateAndNotification() {
    host.startRide(6)
    // The new title reaches the service, the recording state and the foreground notification.
    call { m.updateNotificationTitle("Alpine loop", it) }
    host.runServices()
    assertEquals("Alpine loop", host.service!!.currentChallengeTitle)
    assertEquals("Alpine loop", (call { m.getRecordingState(it) } as ReadableMap).getString("challengeTitle"))
    val n = shadowOf(host.service!!).lastForegroundNotification
    assertEquals("Alpine loop", shadowOf(n).contentTitle)
  }

  @Test fun bootReceiverRestartsStoredRideOnly() {
    // Without a stored active ride, a boot broadcast starts nothing.
    RideBootReceiver().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertNull(shadowOf(host.app).nextStartedService)
    // commit writes synchronously so the receiver reads ride 9; the quick-boot action also starts
    // the service.
    host.prefs.edit().putInt("active_ride_id", 9).commit()
    RideBootReceiver().onReceive(host.app, Intent("android.intent.action.QUICKBOOT_POWERON"))
    host.runServices()
    assertEquals(9, host.service!!.rideId)
  }
}
