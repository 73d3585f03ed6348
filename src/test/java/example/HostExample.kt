/*
 * Plays one ride against the ride module as a React Native app would: tokens are set before start,
 * five GPS fixes follow, and counts are read before and after an upload to a local server on port
 * 8787. The ride is stopped last, and then every event sent to JS is printed.
 */
package example

import com.briravik.Host
import com.briravik.T0
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uploadserver.UploadServer

/** Plays the React Native host for one ride: run with -Dtest=HostExample (see README). */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test fun ride() {
    val server = UploadServer.start(8787)
    val host = Host()
    val m = host.module
    println("RideLocationPackage gives: ${m.getName()}")
    // Each call gets a fresh promise and waits up to 10 s for it. A promise still unsettled by
    // then prints as resolved null, because neither value nor rejectCode was set.
    fun js(call: String, block: (Promise) -> Unit) {
      val p = PromiseImpl()
      block(p)
      p.await(10_000)
      println("$call -> " + (p.rejectCode?.let { "rejected $it: ${p.rejectMessage}" } ?: "resolved ${p.value}"))
    }
    js("setAccessToken(\"demo-access\")") { m.setAccessToken("demo-access", it) }
    js("setRideUploadToken(42, \"demo-ride\")") { m.setRideUploadToken(42, "demo-ride", it) }
    val options = JavaOnlyMap().apply {
      putString("challengeTitle", "Morning loop")
      putInt("intervalSec", 0)
      putDouble("distanceFilterM", 0.0)
    }
    js("start(42, $options)") { m.start(42, options, it) }
    host.runServices()
    for (i in 0 until 5) {
      // Each fix steps 0.0005 degrees north and 10 000 ms on, so i = 4 gives lat 48.202 at T0 + 40
      // 000.
      val lat = 48.2 + i * 0.0005
      println("GPS fix: lat=$lat lng=16.37 speed=6 m/s accuracy=4 m")
      host.fix(lat, 16.37, T0 + i * 10_000L, speed = 6f, accuracy = 4f)
    }
    js("getRecordingState()") { m.getRecordingState(it) }
    js("getNativeCapturedCount(42)") { m.getNativeCapturedCount(42, it) }
    js("getLedgerCount(42)") { m.getLedgerCount(42, it) }
    js("getLedgerPendingCount(42)") { m.getLedgerPendingCount(42, it) }
    js("requestUploadNow(42)") { m.requestUploadNow(42, it) }
    println("upload server holds ${server.points(42).size} points for ride 42")
    js("getLedgerPendingCount(42)") { m.getLedgerPendingCount(42, it) }
    js("drainUploadedBatches(42)") { m.drainUploadedBatches(42, it) }
    js("stop()") { m.stop(it) }
    host.runServices()
    js("isRunning()") { m.isRunning(it) }
    println("events emitted to JS:")
    // jsCalls holds every call made through getJSModule's proxy, in call order, so this prints
    // what the module emitted.
    host.ctx.jsCalls.forEach { println("  ${it.module}.${it.method}${it.args}") }
    host.end()
    server.stop()
  }
}
