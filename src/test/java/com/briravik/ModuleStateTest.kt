/*
 * Checks the module's stored settings and its state readers. Tokens and the uploader flag go to
 * shared preferences, and the status calls report defaults before a ride and live values after
 * one. Battery optimisation follows the shadow PowerManager, a notification repost restarts only a
 * running ride, and JS emits need an active React instance.
 */
package com.briravik

import android.content.Context
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleStateTest {
  private val host = Host()
  private val m = host.module
  private val prefs = host.prefs

  @After fun tearDown() = host.end()

  @Test fun tokensAndUploaderFlagAreStored() {
    call { m.setAccessToken("a1", it) }
    call { m.setRideUploadToken(3, "r3", it) }
    call { m.setRideUploadToken(4, "r4", it) }
    call { m.setUploaderEnabled(true, it) }
    assertEquals("a1", prefs.getString("access_token", null))
    assertEquals("r3", prefs.getString("ride_upload_token_3", null))
    // Setting a ride token also stores a nonzero issue time for it.
    assertTrue(prefs.getLong("ride_upload_token_issued_at_3", 0) > 0)
    assertTrue(prefs.getBoolean("kotlin_periodic_upload_enabled", false))
    // An empty token removes every per-ride token key, including ride 4's and the issue times,
    // while the access token stays.
    call { m.setRideUploadToken(3, "", it) }
    assertFalse(prefs.all.keys.any { it.startsWith("ride_upload_token_") })
    assertEquals("a1", prefs.getString("access_token", null))
  }

  @Test fun stateReadsFollowTheRide() {
    // Defaults before any ride: not running, ride 0, GPS state unknown, no rideId key, service not
    // alive and not in a stop zone.
    assertEquals(false, call { m.isRunning(it) })
    assertEquals(0, call { m.getActiveRideId(it) })
    assertEquals("unknown", call { m.getGpsState(it) })
    assertEquals(false, (call { m.getRecordingState(it) } as ReadableMap).hasKey("rideId"))
    assertEquals(false, call { m.isServiceAlive(it) })
    assertEquals(false, call { m.getStopZoneState(it) })
    host.startRide(8)
    val before = call { m.getRecordingState(it) } as ReadableMap
    assertEquals(true, before.getBoolean("isRecording"))
    // No fix has arrived yet, so no last-position keys are present.
    assertFalse(before.hasKey("lastLat"))
    host.fix(52.0, 13.0, T0)
    val after = call { m.getRecordingState(it) } as ReadableMap
    assertEquals(52.0, after.getDouble("lastLat"), 1e-4)
    assertEquals(true, after.getBoolean("serviceAlive"))
    assertEquals(true, call { m.isRunning(it) })
    assertEquals(8, call { m.getActiveRideId(it) })
    // The fix time comes back as a Double, as bridge numbers do.
    assertEquals(T0.toDouble(), call { m.getLastGpsFixTime(it) })
    assertEquals(true, call { m.isServiceAlive(it) })
  }

  @Test fun batteryOptimizationsFollowThePlatform() {
    assertEquals(false, call { m.isIgnoringBatteryOptimizations(it) })
    val pm = host.app.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(pm).setIgnoringBatteryOptimizations(host.app.packageName, true)
    assertEquals(true, call { m.isIgnoringBatteryOptimizations(it) })
  }

  @Test fun repostNotificationRestartsOnlyAnActiveRide() {
    // With no active ride, the repost starts no service.
    call { m.repostNotification(it) }
    assertEquals(null, shadowOf(host.app).nextStartedService)
    host.startRide(2)
    call { m.repostNotification(it) }
    // The repost arrives as a start intent that runServices delivers; the service keeps ride 2 and
    // posts a foreground notification.
    host.runServices()
    assertEquals(2, host.service!!.rideId)
    assertTrue(shadowOf(host.service!!).lastForegroundNotification != null)
  }

  @Test fun emitToJsNeedsAnActiveInstance() {
    // emitToJs returns whether it sent, and the event name is recorded as the first argument of
    // the JS call.
    assertTrue(m.emitToJs("ev", Arguments.createMap()))
    assertEquals("ev", host.ctx.jsCalls.single().args[0])
    host.ctx.activeInstance = false
    assertFalse(m.emitToJs("ev", Arguments.createMap()))
  }
}
