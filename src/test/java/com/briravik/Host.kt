/*
 * Test harness that stands in for the React Native host and for Android's service manager. It
 * builds the bridge module from its package, feeds started service intents into a Robolectric
 * service controller, simulates GPS fixes and waits for the ledger's background handler. The
 * top-level call turns a promise-based bridge method into a blocking return value. Tests create
 * one Host, use startRide and fix, and must call end afterwards so the service and the store's
 * static flags do not leak into the next test.
 */
package com.briravik

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.ledger.LocalTrackpointStore
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays the React Native host and Android's service manager for the tests and the example. */
class Host(val onCreate: (RideLocationService) -> Unit = {}) {
  val app: Application = RuntimeEnvironment.getApplication()
  val ctx = ReactApplicationContext(app).apply { activeInstance = true }
  // The package must create exactly one module; single() throws otherwise.
  val module = RideLocationPackage().createNativeModules(ctx).single() as RideLocationModule
  // Holds the one live service controller; null means no service is running.
  var controller: ServiceController<RideLocationService>? = null
  val service get() = controller?.get()
  val prefs get() = app.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)

  init {
    // Fine location is granted up front, so the module and service find the location permission
    // already held.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
  }

  /** Hands each started service intent to the service, ending it once it stops itself. */
  fun runServices() {
    while (true) {
      // Drains started intents until none remain. The service is created on first use and reused
      // afterwards, and onCreate runs once per creation, before the first intent is delivered.
      val intent = shadowOf(app).nextStartedService ?: break
      val c = controller ?: Robolectric.buildService(RideLocationService::class.java, intent).create()
          .also { controller = it; onCreate(it.get()) }
      c.withIntent(intent).startCommand(0, 1)
      // A service that stopped itself is destroyed and forgotten, so the next intent creates a new
      // one.
      if (shadowOf(c.get()).isStoppedBySelf) end()
    }
  }

  fun end() {
    controller?.destroy()
    controller = null
    // These flags are static on LocalTrackpointStore and would otherwise carry into later tests.
    LocalTrackpointStore.missedWriteFlag = false
    LocalTrackpointStore.corruptionFallback = false
  }

  /** Feeds a GPS fix through the shadow LocationManager and waits until the ledger wrote it. */
  fun fix(lat: Double, lng: Double, timeMs: Long, speed: Float = 8f, accuracy: Float = 5f) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      latitude = lat
      longitude = lng
      time = timeMs
      this.speed = speed
      this.accuracy = accuracy
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Idling the main looper delivers the location to its listeners before the ledger is flushed.
    shadowOf(Looper.getMainLooper()).idle()
    flushLedger()
  }

  fun flushLedger() {
    val latch = CountDownLatch(1)
    // A countdown posted behind the ledger's queued work ends the wait only after the earlier
    // writes have run; with no handler there is nothing to wait for.
    LocalTrackpointStore.handler?.post { latch.countDown() } ?: return
    // Waits at most five seconds and does not fail if the latch times out.
    latch.await(5, TimeUnit.SECONDS)
  }

  /** Starts a ride as JS would and lets the service run it. */
  fun startRide(rideId: Int) {
    val options = JavaOnlyMap().apply {
      // A zero interval and a zero distance filter request no spacing between location updates.
      putInt("intervalSec", 0)
      putDouble("distanceFilterM", 0.0)
    }
    call { module.start(rideId, options, it) }
    runServices()
  }
}

/** Runs a bridge call and returns what it resolved; a rejection throws with its code. */
fun call(timeoutMs: Long = 10_000, block: (Promise) -> Unit): Any? {
  val p = PromiseImpl()
  block(p)
  // Fails the calling test if the promise does not settle within the timeout.
  check(p.await(timeoutMs)) { "promise not settled" }
  // A rejection becomes an exception that carries the reject code and message.
  p.rejectCode?.let { throw IllegalStateException("$it: ${p.rejectMessage}") }
  return p.value
}

/**
 * Base fix timestamp in epoch milliseconds, shared by the ride tests.
 */
const val T0 = 1_700_000_000_000L
