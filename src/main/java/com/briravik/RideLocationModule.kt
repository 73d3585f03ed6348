/*
 * Connects the JavaScript side to the ride GPS service and to the ride data kept on the device.
 * Start, stop and title changes go to RideLocationService as start calls or action Intents, while
 * the state queries read the SharedPreferences file mep_ride_location_state or the service's
 * static fields. Two JSONL files in filesDir are managed here: mep_native_captures.jsonl holds one
 * JSON fix per line, and mep_uploaded_batches.jsonl holds uploaded batches. Each method matches
 * lines for a ride by the substring "r":<id>, and every method that rewrites a file holds
 * RideLocationService.NATIVE_CAPTURES_LOCK while it does. Ledger and diagnostics calls forward to
 * LocalTrackpointStore and RideDiagnostics. Every bridge method settles its promise itself or
 * hands it on, and failures become a rejection or a neutral value such as 0, false or an empty
 * array.
 */
package com.briravik

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import app.ledger.LocalTrackpointStore
import app.ledger.MigrationFix
import app.ledger.RideDiagnostics
import org.json.JSONObject
import tasks.LedgerDeleteTask

/**
 * JS bridge for the foreground GPS service. See `RideLocationService`.
 */
class RideLocationModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

  /**
   * Register this module instance as the live one for the process.
   */
  init {
    // Because this runs for every new module, the most recently constructed module always wins the
    // companion slot, and events sent through instance go to it.
    instance = this
  }

  override fun getName(): String = "RideLocationModule"

  /**
   * Send an event to the JS side via DeviceEventEmitter. Returns `true`
   * iff the emit was attempted (a React Native instance was active when
   * called); `false` when no instance is active or the emit threw.
   */
  fun emitToJs(eventName: String, payload: WritableMap): Boolean {
    // The hasActiveReactInstance check means no JS module is requested while no React instance is
    // active, for example during a reload. The Boolean result lets callers tell a dropped event
    // from an attempted one.
    return try {
      if (ctx.hasActiveReactInstance()) {
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, payload)
        true
      } else {
        false
      }
    } catch (e: Exception) {
      android.util.Log.w("RideLocationModule", "emitToJs($eventName) failed: ${e.message}")
      false
    }
  }

  override fun invalidate() {
    // The identity check stops an older module that is invalidated after a newer one was
    // constructed from clearing the newer registration.
    if (instance === this) instance = null
    super.invalidate()
  }

  /**
   * Start the service for a ride. JS hands the rideId here so the
   * service can use it.
   */
  @ReactMethod
  fun start(rideId: Int, options: ReadableMap?, promise: Promise) {
    try {
      // Each option falls back to a default when options is null or the key is absent: 5 s
      // interval, 5 m distance filter and 50 m accuracy threshold. JS numbers arrive as doubles,
      // so the two metre values are narrowed to Float, e.g. 12.5 becomes 12.5f.
      val title =
          if (options != null && options.hasKey("challengeTitle"))
              options.getString("challengeTitle")
          else null
      val intervalSec =
          if (options != null && options.hasKey("intervalSec")) options.getInt("intervalSec")
          else 5
      val distanceFilterM =
          if (options != null && options.hasKey("distanceFilterM"))
              options.getDouble("distanceFilterM").toFloat()
          else 5f
      val accuracyThresholdM =
          if (options != null && options.hasKey("accuracyThresholdM"))
              options.getDouble("accuracyThresholdM").toFloat()
          else 50f

      // The promise resolves true as soon as startRide returns without throwing. That confirms the
      // request was issued, not that any fix has arrived.
      RideLocationService.startRide(
          ctx = ctx,
          rideId = rideId,
          title = title,
          intervalSec = intervalSec,
          distanceFilterM = distanceFilterM,
          accuracyThresholdM = accuracyThresholdM,
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_START_FAIL", e.message, e)
    }
  }

  /**
   * Store the access token in SharedPreferences for the service.
   */
  @ReactMethod
  fun setAccessToken(accessToken: String, promise: Promise) {
    try {
      // The token shares the same preferences file as the ride state. apply() updates the
      // in-memory preferences at once but writes to disk asynchronously, so true does not mean the
      // value is already on disk.
      ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
          .edit()
          .putString("access_token", accessToken)
          .apply()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ACCESS_TOKEN_STORE_FAIL", e.message, e)
    }
  }

  /**
   * Store (or, for a non-positive rideId or an empty token, clear all)
   * per-ride upload tokens together with their issue time.
   */
  @ReactMethod
  fun setRideUploadToken(rideId: Int, token: String, promise: Promise) {
    try {
      val prefs = ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
      val editor = prefs.edit()
      // Only a positive rideId with a non-empty token stores anything. The issue time is saved as
      // epoch ms next to the token under a key suffixed with the same ride id.
      if (rideId > 0 && token.isNotEmpty()) {
        editor.putString("ride_upload_token_$rideId", token)
        editor.putLong("ride_upload_token_issued_at_$rideId", System.currentTimeMillis())
      } else {
        // This branch does not clear only the given ride. For example, setRideUploadToken(0, "x")
        // or setRideUploadToken(7, "") removes the tokens of every ride, because every matching
        // prefix is dropped regardless of id.
        for ((key, _) in prefs.all) {
          if (key != null && (key.startsWith("ride_upload_token_") ||
                  key.startsWith("ride_upload_token_issued_at_"))) {
            editor.remove(key)
          }
        }
      }
      // The removals and puts are committed together by one apply, so a reader never sees only
      // part of the clear.
      editor.apply()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_UPLOAD_TOKEN_STORE_FAIL", e.message, e)
    }
  }

  @ReactMethod
  fun setUploaderEnabled(enabled: Boolean, promise: Promise) {
    try {
      // Only the flag is stored here. Nothing in this module reads kotlin_periodic_upload_enabled
      // back.
      ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("kotlin_periodic_upload_enabled", enabled)
          .apply()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("UPLOADER_FLAG_FAIL", e.message, e)
    }
  }

  /**
   * True iff SharedPreferences holds a positive active ride id.
   */
  @ReactMethod
  fun isRunning(promise: Promise) {
    try {
      val prefs = ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
      // A missing key reads as 0, so a ride counts as running only for ids of 1 or more. For
      // example, a stored -1 resolves false.
      val rideId = prefs.getInt("active_ride_id", 0)
      promise.resolve(rideId > 0)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_QUERY_FAIL", e.message, e)
    }
  }

  /** Active ride id from SharedPreferences, 0 when none or on failure. */
  @ReactMethod
  fun getActiveRideId(promise: Promise) {
    try {
      promise.resolve(
          ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
              .getInt("active_ride_id", 0))
    } catch (e: Exception) {
      promise.resolve(0)
    }
  }

  @ReactMethod
  fun getGpsState(promise: Promise) {
    try {
      // The null coalescing covers a stored null as well as an absent key, so JS always receives a
      // string.
      val gpsState = ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
          .getString("gps_state", "unknown")
      promise.resolve(gpsState ?: "unknown")
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_GPS_STATE_FAIL", e.message, e)
    }
  }

  /**
   * Read the native ride-recording state from SharedPreferences.
   * `isRecording` is always set; the remaining fields only when a ride
   * is active:
   * - `rideId`
   * - `challengeTitle`
   * - `startedAtMs`
   * - `lastFixAtMs`
   * - `lastLat` / `lastLng`
   * - `lastSpeedMs`
   * - `lastAccuracyM`
   * - `totalDistanceM`
   * - `totalFixesCount`
   * - `gpsState`
   * - `serviceAlive`      ([RideLocationService.isAlive])
   */
  @ReactMethod
  fun getRecordingState(promise: Promise) {
    try {
      val prefs = ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
      val rideId = prefs.getInt("active_ride_id", 0)
      val state = Arguments.createMap()
      // isRecording is always present. Every other field is written only inside this branch, so
      // with no active ride JS gets a map with this single key.
      state.putBoolean("isRecording", rideId > 0)
      if (rideId > 0) {
        state.putInt("rideId", rideId)
        state.putString("challengeTitle", prefs.getString("challenge_title", "") ?: "")
        // Epoch milliseconds are far below 2^53, so converting the Long to a JS-friendly double
        // loses no precision.
        state.putDouble("startedAtMs", prefs.getLong("started_at_ms", 0L).toDouble())
        state.putDouble("lastFixAtMs", prefs.getLong("last_fix_at_ms", 0L).toDouble())
        // The contains checks make an unknown position absent, instead of reporting a misleading
        // 0,0 location.
        if (prefs.contains("last_lat")) {
          // Coordinates are stored as Float. Near latitude 48 one float step is about 3.8e-6
          // degrees, roughly 0.4 m, and widening to double does not restore precision lost on
          // write.
          state.putDouble("lastLat", prefs.getFloat("last_lat", 0f).toDouble())
        }
        if (prefs.contains("last_lng")) {
          state.putDouble("lastLng", prefs.getFloat("last_lng", 0f).toDouble())
        }
        if (prefs.contains("last_speed_ms")) {
          state.putDouble("lastSpeedMs", prefs.getFloat("last_speed_ms", 0f).toDouble())
        }
        if (prefs.contains("last_accuracy_m")) {
          state.putDouble("lastAccuracyM", prefs.getFloat("last_accuracy_m", 0f).toDouble())
        }
        state.putDouble("totalDistanceM", prefs.getFloat("total_distance_m", 0f).toDouble())
        state.putInt("totalFixesCount", prefs.getInt("total_fixes_count", 0))
        state.putString("gpsState", prefs.getString("gps_state", "unknown") ?: "unknown")
        // serviceAlive comes from the service's static flag, not from preferences. It can
        // therefore be false while isRecording is true, for example when the service has died but
        // its stored ride id remains.
        state.putBoolean("serviceAlive", RideLocationService.isAlive)
      }
      promise.resolve(state)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_GET_STATE_FAIL", e.message, e)
    }
  }

  /**
   * Send the STOP action to the service.
   */
  @ReactMethod
  fun stop(promise: Promise) {
    try {
      val i = Intent(ctx, RideLocationService::class.java).apply {
        action = "com.briravik.ride_location.STOP"
      }
      // A plain startService is used. On Android 8 and later the platform throws
      // IllegalStateException when the app is in the background, and that exception arrives here
      // as a RIDE_LOC_STOP_FAIL rejection.
      ctx.startService(i)

      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_STOP_FAIL", e.message, e)
    }
  }

  // ─── delivery-path modes ──────────────────────────────────────
  //
  //   stopGpsCapture         — sends the STOP_GPS action to the service.
  //   stopServiceCompletely  — sends the STOP_FULL action to the service.

  @ReactMethod
  fun stopGpsCapture(promise: Promise) {
    try {
      val i = Intent(ctx, RideLocationService::class.java).apply {
        action = "com.briravik.ride_location.STOP_GPS"
      }
      // Delivery is the same as stop. Only the action string differs, and what each action does is
      // decided by the service.
      ctx.startService(i)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_STOP_GPS_FAIL", e.message, e)
    }
  }

  @ReactMethod
  fun stopServiceCompletely(promise: Promise) {
    try {
      val i = Intent(ctx, RideLocationService::class.java).apply {
        action = "com.briravik.ride_location.STOP_FULL"
      }
      ctx.startService(i)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_STOP_FULL_FAIL", e.message, e)
    }
  }

  /**
   * Re-post the persistent foreground notification by restarting the
   * service for the active ride, if any.
   */
  @ReactMethod
  fun repostNotification(promise: Promise) {
    try {
      // With no active ride this resolves true without doing anything, so JS cannot tell whether
      // the notification was re-posted.
      val prefs = ctx.getSharedPreferences("mep_ride_location_state", android.content.Context.MODE_PRIVATE)
      val rideId = prefs.getInt("active_ride_id", 0)
      if (rideId > 0) {
        // The ride is restarted with fixed settings that can differ from those passed to start: a
        // null title, 5 s, a 0 m distance filter and a 50 m accuracy threshold.
        RideLocationService.startRide(
            ctx = ctx,
            rideId = rideId,
            title = null,
            intervalSec = 5,
            distanceFilterM = 0f,
            accuracyThresholdM = 50f,
        )
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_REPOST_FAIL", e.message, e)
    }
  }

  /**
   * True iff the live service reports it is in a stop zone; false when
   * no service is alive.
   */
  @ReactMethod
  fun getStopZoneState(promise: Promise) {
    try {
      val svc = RideLocationService.instance
      // With no live service instance the result is false, so "not in a stop zone" and "no
      // service" look the same to JS.
      promise.resolve(svc?.isCurrentlyInStopZone() ?: false)
    } catch (e: Exception) {
      promise.reject("STOPZONE_QUERY_FAIL", e.message, e)
    }
  }

  /**
   * Update the persistent notification's title text via the service.
   */
  @ReactMethod
  fun updateNotificationTitle(title: String, promise: Promise) {
    try {
      // The new title travels as the challenge_title extra on the UPDATE_TITLE Intent.
      val i = Intent(ctx, RideLocationService::class.java).apply {
        action = "com.briravik.ride_location.UPDATE_TITLE"
        putExtra("challenge_title", title)
      }
      ctx.startService(i)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_UPDATE_TITLE_FAIL", e.message, e)
    }
  }

  /**
   * Record the most recent JS-side app state. On change it is logged and,
   * while a service is alive with an active ride, an `app.state_change`
   * diagnostic is written.
   */
  @ReactMethod
  fun setAppState(state: String, promise: Promise) {
    try {
      // Trimming first means " active" and "active" count as the same state, so no change is
      // recorded between them.
      val normalized = state.trim()
      val previous = RideLocationService.lastKnownAppState
      // Repeating the current state writes nothing. Only a real transition updates the static
      // field, logs a from -> to line and may emit a diagnostic.
      if (previous != normalized) {
        RideLocationService.lastKnownAppState = normalized
        DiagWriter.log("APPSTATE", "$previous -> $normalized")
        try {
          // The ride id is read only while a service instance exists. Otherwise 0 is used, so no
          // diagnostic is written even if preferences still hold a ride.
          val activeRideId =
              if (RideLocationService.instance != null)
                  ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
                      .getInt("active_ride_id", 0)
              else 0
          if (activeRideId > 0) {
            RideDiagnostics.writeEvent(
                ctx, activeRideId, "app.state_change", "info",
                mapOf(
                    "from" to previous,
                    "to" to normalized,
                ))
          }
        } catch (_: Exception) {
          // Never let diagnostics break the state-tracker contract.
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("APPSTATE_FAIL", e.message, e)
    }
  }

  /**
   * Read all DiagWriter logs. Resolves an empty string on failure.
   */
  @ReactMethod
  fun getServiceLog(promise: Promise) {
    try {
      // DiagWriter.init runs before every read. A failure in either call resolves an empty string
      // instead of rejecting.
      DiagWriter.init(ctx)
      promise.resolve(DiagWriter.readAllLogs())
    } catch (e: Exception) {
      promise.resolve("")
    }
  }

  /**
   * Time of the last GPS fix as epoch ms (0 when unknown), resolved as a
   * number.
   */
  @ReactMethod
  fun getLastGpsFixTime(promise: Promise) {
    try {
      val prefs = ctx.getSharedPreferences("mep_ride_location_state", android.content.Context.MODE_PRIVATE)
      // This reads last_gps_fix_time, a different key from the last_fix_at_ms that
      // getRecordingState reports as lastFixAtMs.
      val lastFixMs = prefs.getLong("last_gps_fix_time", 0L)
      promise.resolve(lastFixMs.toDouble())
    } catch (e: Exception) {
      promise.reject("RIDE_LOC_LAST_FIX_FAIL", e.message, e)
    }
  }

  /** Reports [RideLocationService.isAlive]; false on failure. */
  @ReactMethod
  fun isServiceAlive(promise: Promise) {
    try {
      // The static flag is reported as is, and this works even when no ride is active.
      promise.resolve(RideLocationService.isAlive)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * True iff the app is currently on the battery-optimization whitelist for
   * this package.
   */
  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    try {
      // The check is made against this app's own package name taken from the context.
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      promise.resolve(pm.isIgnoringBatteryOptimizations(ctx.packageName))
    } catch (e: Exception) {
      promise.reject("BATTERY_OPT_QUERY_FAIL", e.message, e)
    }
  }

  /**
   * The native-capture JSONL in app internal storage (`getFilesDir()`).
   */
  private fun captureFile(): File = File(ctx.filesDir, "mep_native_captures.jsonl")

  /**
   * Converts one capture line into a JS row. The short keys t, lat and lng are required and become
   * captured_at, latitude and longitude. ert, acc, alt, spd and hdg are optional and become
   * elapsed_realtime_ms, accuracy, altitude, speed and heading. Any missing required key or
   * invalid JSON makes getString or getDouble throw, which yields null.
   */
  private fun parseLineAsRow(line: String): WritableMap? {
    return try {
      val json = JSONObject(line)
      val map = Arguments.createMap()
      map.putString("captured_at", json.getString("t"))
      if (json.has("ert")) map.putDouble("elapsed_realtime_ms", json.getDouble("ert"))
      map.putDouble("latitude", json.getDouble("lat"))
      map.putDouble("longitude", json.getDouble("lng"))
      if (json.has("acc")) map.putDouble("accuracy", json.getDouble("acc"))
      if (json.has("alt")) map.putDouble("altitude", json.getDouble("alt"))
      if (json.has("spd")) map.putDouble("speed", json.getDouble("spd"))
      if (json.has("hdg")) map.putDouble("heading", json.getDouble("hdg"))
      map
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Read-only view of the native-capture rows for a ride. Does not
   * rewrite the JSONL file. Resolves an empty array on failure.
   */
  @ReactMethod
  fun peekNativeCaptures(rideId: Int, promise: Promise) {
    try {
      val arr = Arguments.createArray()
      val file = captureFile()
      if (!file.exists()) {
        promise.resolve(arr)
        return
      }
      // For rideId 12 the needle is "r":12, with a trailing comma. That comma keeps ride 120 from
      // matching, but it also means a line where r is the last field does not match.
      val needle = "\"r\":$rideId,"
      file.bufferedReader(Charsets.UTF_8).use { reader ->
        var line = reader.readLine()
        while (line != null) {
          // A matching line that fails to parse is skipped silently, so the array can be shorter
          // than the count of matching lines.
          if (line.isNotBlank() && line.contains(needle)) {
            parseLineAsRow(line)?.let { arr.pushMap(it) }
          }
          line = reader.readLine()
        }
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      Log.e("RideLocationModule", "peekNativeCaptures FAILED: rideId=$rideId error=${e.message}", e)
      promise.resolve(Arguments.createArray())
    }
  }

  /**
   * Number of native-capture lines for a ride currently on disk.
   * Resolves 0 on failure.
   */
  @ReactMethod
  fun getNativeCapturedCount(rideId: Int, promise: Promise) {
    try {
      val file = captureFile()
      if (!file.exists()) {
        promise.resolve(0)
        return
      }
      // This count reads without NATIVE_CAPTURES_LOCK and does not parse lines, so malformed
      // matching lines are counted. It can therefore exceed the number of rows peekNativeCaptures
      // returns.
      val needle = "\"r\":$rideId,"
      var count = 0
      file.bufferedReader(Charsets.UTF_8).use { reader ->
        var line = reader.readLine()
        while (line != null) {
          if (line.contains(needle)) count++
          line = reader.readLine()
        }
      }
      promise.resolve(count)
    } catch (e: Exception) {
      promise.resolve(0)
    }
  }

  /**
   * Returns native diagnostics pending for a specific ride.
   */
  @ReactMethod
  fun getPendingNativeDiagnostics(rideId: Int, promise: Promise) {
    try {
      // Each event is treated as a map with fixed keys and types. A missing key or a different
      // type makes a cast throw, which rejects the whole call rather than skipping one event.
      val events = RideDiagnostics.readPending(rideId, ctx)
      val arr = Arguments.createArray()
      for (e in events) {
        val m = Arguments.createMap()
        // seq is widened to a double because the bridge has no 64-bit integer type.
        m.putDouble("seq", (e["seq"] as Long).toDouble())
        m.putInt("rideId", e["rideId"] as Int)
        m.putString("occurredAt", e["occurredAt"] as String)
        m.putString("source", e["source"] as String)
        m.putString("eventType", e["eventType"] as String)
        m.putString("severity", e["severity"] as String)
        m.putString("payloadJson", e["payloadJson"] as String)
        arr.pushMap(m)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("DIAG_READ_FAIL", e.message, e)
    }
  }

  /**
   * Truncates the native diagnostics queue up to and including `upTo`
   * and resolves the truncation result.
   */
  @ReactMethod
  fun truncateNativeDiagnosticsUpTo(upTo: Double, promise: Promise) {
    try {
      // JS passes the sequence as a double. toLong truncates toward zero, so 42.9 becomes 42, and
      // the result of truncateUpTo is resolved unchanged.
      val seq = upTo.toLong()
      val retained = RideDiagnostics.truncateUpTo(ctx, seq)
      promise.resolve(retained)
    } catch (e: Exception) {
      promise.reject("DIAG_TRUNCATE_FAIL", e.message, e)
    }
  }

  /**
   * Same result as [peekNativeCaptures] for the ride; `afterId` is not used.
   */
  @ReactMethod
  fun getTrackpointsSince(rideId: Int, @Suppress("UNUSED_PARAMETER") afterId: Int, promise: Promise) {
    peekNativeCaptures(rideId, promise)
  }

  /**
   * Ask the service to upload now; resolves with the callback's result.
   */
  @ReactMethod
  fun requestUploadNow(rideId: Int, promise: Promise) {
    try {
      // Resolution is deferred to the callback passed to pullRideUpdates, which resolves with its
      // Boolean argument.
      RideLocationService.pullRideUpdates(ctx, rideId) { anyDrained -> promise.resolve(anyDrained) }
    } catch (e: Exception) {
      promise.reject("UPLOAD_NOW_FAIL", e.message, e)
    }
  }

  /** Drain the ledger now through the live service. */
  @ReactMethod
  fun drainLedgerNow(promise: Promise) {
    try {
      val svc = RideLocationService.instance
      // With no live service this starts one carrying the DRAIN action and resolves -1.0
      // immediately. That value tells JS the drain was only requested, not performed.
      if (svc == null) {
        // Service not alive — start it with the DRAIN action and resolve -1.
        val startIntent = Intent(ctx, RideLocationService::class.java).apply {
          action = "com.briravik.ride_location.DRAIN"
        }
        // From Android 8 on, a service started from the background must use
        // startForegroundService. Older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ctx.startForegroundService(startIntent)
        } else {
          ctx.startService(startIntent)
        }
        promise.resolve(-1.0)
        return
      }
      // The promise is handed to bridgetoFlushLedger inside a coroutine on the service's
      // uploaderScope, so on this path this method does not resolve it itself.
      svc.uploaderScope.launch {
        svc.bridgetoFlushLedger(promise, drainOnly = true)
      }
    } catch (e: Exception) {
      promise.reject("DRAIN_FAIL", e.message, e)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by NativeEventEmitter on the JS side. No-op.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by NativeEventEmitter on the JS side. No-op.
  }

  /**
   * Read and remove the uploaded-batch entries for [rideId] from the
   * native backup file. Returns an array of
   * { batch_hash, point_count, points_json }; lines of other rides are
   * kept.
   */
  @ReactMethod
  fun drainUploadedBatches(rideId: Int, promise: Promise) {
    try {
      val resultArr = Arguments.createArray()
      val file = File(ctx.filesDir, "mep_uploaded_batches.jsonl")
      if (!file.exists()) { promise.resolve(resultArr); return }
      // The lock covers the whole read and rewrite of this file, so lines added by other holders
      // of the lock cannot be lost between reading and writing.
      synchronized(RideLocationService.NATIVE_CAPTURES_LOCK) {
        val needle = "\"r\":$rideId,"
        val remaining = StringBuilder()
        file.bufferedReader(Charsets.UTF_8).use { reader ->
          while (true) {
            val line = reader.readLine() ?: break
            if (line.isNotBlank()) {
              // Every matching line is removed from the file, whether it is returned, has no pts
              // array or fails to parse.
              if (line.contains(needle)) {
                try {
                  val obj = JSONObject(line)
                  // The continue skips a matching batch with no pts array. Because the line is not
                  // appended to remaining, it is dropped from the file without being returned.
                  val pts = obj.optJSONArray("pts") ?: continue
                  val rowMap = Arguments.createMap()
                  rowMap.putString("batch_hash", obj.optString("bh", ""))
                  rowMap.putInt("point_count", pts.length())
                  rowMap.putString("points_json", pts.toString())
                  resultArr.pushMap(rowMap)
                } catch (_: Exception) { /* malformed line, skip */ }
              } else {
                // Only non-blank lines of other rides are kept, so blank lines disappear on every
                // rewrite.
                remaining.append(line).append('\n')
              }
            }
          }
        }
        // When nothing remains the file is deleted. If deletion fails it is truncated to empty
        // instead, so later exists checks or reads see no stale lines.
        if (remaining.isEmpty()) {
          if (!file.delete()) file.writeText("")
        } else {
          file.writeText(remaining.toString())
        }
      }
      promise.resolve(resultArr)
    } catch (e: Exception) {
      Log.e("RideLocationModule", "drainUploadedBatches FAILED: rideId=$rideId error=${e.message}", e)
      // On failure the promise resolves an empty array instead of rejecting. If the failure came
      // during the rewrite, the file may keep lines whose data was never returned.
      promise.resolve(Arguments.createArray())
    }
  }

  @ReactMethod
  fun getLedgerCount(rideId: Int, promise: Promise) {
    try {
      // The count is resolved as a double, because JS numbers carry no separate integer type.
      promise.resolve(LocalTrackpointStore.getCount(rideId).toDouble())
    } catch (e: Exception) { promise.reject("LEDGER_GET_COUNT_FAIL", e.message, e) }
  }

  @ReactMethod
  fun getLedgerPendingCount(rideId: Int, promise: Promise) {
    try {
      promise.resolve(LocalTrackpointStore.getPendingCount(rideId).toDouble())
    } catch (e: Exception) { promise.reject("LEDGER_GET_PENDING_COUNT_FAIL", e.message, e) }
  }

  @ReactMethod
  fun getLedgerTrackpoints(
    rideId: Int,
    afterSequence: Double,
    limit: Int,
    onlyUnsynced: Boolean,
    promise: Promise,
  ) {
    try {
      // afterSequence arrives as a double and is truncated to a Long before it is used as the
      // afterId bound. onlyUnsynced is passed through as isForPending.
      val rows = LocalTrackpointStore.getTrackpoints(
        rideId,
        afterId = afterSequence.toLong(),
        limit = limit,
        isForPending = onlyUnsynced,
      )
      val arr = Arguments.createArray()
      for (r in rows) {
        val map = Arguments.createMap()
        map.putDouble("id", r.id.toDouble())
        map.putInt("ride_id", r.rideId)
        map.putString("recorded_at", r.recordedAt)
        // Nullable columns are put only when set, so JS sees missing keys instead of nulls.
        r.elapsedRealtimeMs?.let { map.putDouble("elapsed_realtime_ms", it.toDouble()) }
        map.putDouble("latitude", r.latitude)
        map.putDouble("longitude", r.longitude)
        r.accuracy?.let { map.putDouble("accuracy", it) }
        r.altitude?.let { map.putDouble("altitude", it) }
        r.speed?.let { map.putDouble("speed", it) }
        r.heading?.let { map.putDouble("heading", it) }

        arr.pushMap(map)
      }
      promise.resolve(arr)
    } catch (e: Exception) { promise.reject("LEDGER_GET_TRACKPOINTS_FAIL", e.message, e) }
  }

  @ReactMethod
  fun getLedgerHealth(promise: Promise) {
    try {
      val diag = LocalTrackpointStore.getDiagnostics()
      val map = Arguments.createMap()
      // A flag is true only when the diagnostics map holds exactly true, so an absent or
      // non-Boolean entry reads false.
      map.putBoolean("helper_open", diag["helper_open"] == true)
      map.putBoolean("corruption_fallback", diag["corruption_fallback"] == true)
      map.putBoolean("writer_thread_alive", diag["writer_thread_alive"] == true)
      map.putInt("pending_count", (diag["pending_count"] as? Int) ?: 0)
      map.putBoolean("missed_write_flag", diag["missed_write_flag"] == true)
      // total_rows is read only as a Long. An absent or differently typed value becomes -1.0,
      // which tells it apart from an empty ledger.
      map.putDouble("total_rows", (diag["total_rows"] as? Long)?.toDouble() ?: -1.0)
      promise.resolve(map)
    } catch (e: Exception) { promise.reject("LEDGER_HEALTH_FAIL", e.message, e) }
  }

  @ReactMethod
  fun migrateInsertFixBatch(fixes: ReadableArray, promise: Promise) {
    try {
      val list = mutableListOf<MigrationFix>()
      // Entries that are null maps, or that have a null or empty recorded_at, are skipped. A
      // missing required number such as ride_id or latitude throws instead and rejects the whole
      // batch.
      for (i in 0 until fixes.size()) {
        val f = fixes.getMap(i) ?: continue
        val recordedAt = f.getString("recorded_at") ?: continue
        if (recordedAt.isEmpty()) continue
        // Numeric timestamps come from JS as doubles and are truncated with toLong. captured_at
        // defaults to the current time and source defaults to migrated, while uploaded_at and
        // batch_seq stay null when absent or null.
        list.add(
          MigrationFix(
            rideId = f.getInt("ride_id"),
            recordedAt = recordedAt,
            elapsedRealtimeMs = if (f.hasKey("elapsed_realtime_ms") && !f.isNull("elapsed_realtime_ms")) f.getDouble("elapsed_realtime_ms").toLong() else null,
            latitude = f.getDouble("latitude"),
            longitude = f.getDouble("longitude"),
            accuracy = if (f.hasKey("accuracy") && !f.isNull("accuracy")) f.getDouble("accuracy") else null,
            altitude = if (f.hasKey("altitude") && !f.isNull("altitude")) f.getDouble("altitude") else null,
            speed = if (f.hasKey("speed") && !f.isNull("speed")) f.getDouble("speed") else null,
            heading = if (f.hasKey("heading") && !f.isNull("heading")) f.getDouble("heading") else null,
            source = f.getString("source") ?: "migrated",
            capturedAt = if (f.hasKey("captured_at") && !f.isNull("captured_at")) f.getDouble("captured_at").toLong() else System.currentTimeMillis(),
            uploadedAt = if (f.hasKey("uploaded_at") && !f.isNull("uploaded_at")) f.getDouble("uploaded_at").toLong() else null,
            batchSeq = if (f.hasKey("batch_seq") && !f.isNull("batch_seq")) f.getDouble("batch_seq").toLong() else null,
          )
        )
      }
      // The result of bulkInsert is resolved as is. The list can be empty when every entry was
      // skipped.
      promise.resolve(LocalTrackpointStore.bulkInsert(list, 30000L))
    } catch (e: Exception) {
      promise.reject("LEDGER_MIGRATE_BATCH_FAIL", e.message, e)
    }
  }

  @ReactMethod
  fun migrateLiveJsonlToLedger(rideId: Int, promise: Promise) {
    try {
      // The capture file is only read and is left unchanged. Removing lines is done by
      // drainNativeCaptures and clearRideFiles.
      val file = File(ctx.filesDir, "mep_native_captures.jsonl")
      if (!file.exists()) { promise.resolve(0); return }
      val fixes = mutableListOf<MigrationFix>()
      val needle = "\"r\":$rideId,"
      // One timestamp is taken before reading, so every fix migrated in this call shares the same
      // capturedAt.
      val capturedAtMs = System.currentTimeMillis()
      file.bufferedReader(Charsets.UTF_8).use { reader ->
        while (true) {
          val line = reader.readLine() ?: break
          if (line.isNotBlank() && line.contains(needle)) {
            try {
              val obj = JSONObject(line)
              val recordedAt = obj.optString("t", "")
              // A line with no t or an empty t is skipped. A missing lat or lng throws inside the
              // try, and the catch skips that line too.
              if (recordedAt.isEmpty()) continue
              // The rideId comes from the argument, not from the line. A line only needs to
              // contain the needle to be assigned to this ride.
              fixes.add(
                MigrationFix(
                  rideId = rideId,
                  recordedAt = recordedAt,
                  elapsedRealtimeMs = if (obj.has("ert")) obj.getLong("ert") else null,
                  latitude = obj.getDouble("lat"),
                  longitude = obj.getDouble("lng"),
                  accuracy = if (obj.has("acc")) obj.getDouble("acc") else null,
                  altitude = if (obj.has("alt")) obj.getDouble("alt") else null,
                  speed = if (obj.has("spd")) obj.getDouble("spd") else null,
                  heading = if (obj.has("hdg")) obj.getDouble("hdg") else null,
                  source = "migrated_kotlin",
                  capturedAt = capturedAtMs,
                  uploadedAt = null,
                  batchSeq = null,
                )
              )
            } catch (_: Exception) { /* malformed line */ }
          }
        }
      }
      promise.resolve(LocalTrackpointStore.bulkInsert(fixes, 30000L))
    } catch (e: Exception) {
      promise.reject("LEDGER_MIGRATE_LIVE_JSONL_FAIL", e.message, e)
    }
  }

  @ReactMethod
  fun migrateUploadedJsonlToLedger(rideId: Int, promise: Promise) {
    try {
      // The uploaded-batch file is only read, and other rides' batches are ignored.
      val file = File(ctx.filesDir, "mep_uploaded_batches.jsonl")
      if (!file.exists()) { promise.resolve(0); return }
      val fixes = mutableListOf<MigrationFix>()
      val needle = "\"r\":$rideId,"
      val now = System.currentTimeMillis()
      file.bufferedReader(Charsets.UTF_8).use { reader ->
        while (true) {
          val line = reader.readLine() ?: break
          if (line.isBlank()) continue
          if (!line.contains(needle)) continue
          try {
            val obj = JSONObject(line)
            // Each batch's pts array is expanded into one fix per point. Points that are not
            // objects or lack recorded_at are skipped, and a malformed line drops all of its
            // remaining points.
            val pts = obj.optJSONArray("pts") ?: continue
            for (i in 0 until pts.length()) {
              val p = pts.optJSONObject(i) ?: continue
              val recordedAt = p.optString("recorded_at", "")
              if (recordedAt.isEmpty()) continue
              // Unlike the live-capture migration, these rows set uploadedAt as well, to the same
              // instant as capturedAt.
              fixes.add(
                MigrationFix(
                  rideId = rideId,
                  recordedAt = recordedAt,
                  elapsedRealtimeMs = if (p.has("elapsed_realtime_ms") && !p.isNull("elapsed_realtime_ms")) p.getLong("elapsed_realtime_ms") else null,
                  latitude = p.getDouble("latitude"),
                  longitude = p.getDouble("longitude"),
                  accuracy = if (p.has("accuracy") && !p.isNull("accuracy")) p.getDouble("accuracy") else null,
                  altitude = if (p.has("altitude") && !p.isNull("altitude")) p.getDouble("altitude") else null,
                  speed = if (p.has("speed") && !p.isNull("speed")) p.getDouble("speed") else null,
                  heading = if (p.has("heading") && !p.isNull("heading")) p.getDouble("heading") else null,
                  source = "migrated_kotlin_uploaded",
                  capturedAt = now,
                  uploadedAt = now,
                  batchSeq = null,
                )
              )
            }
          } catch (_: Exception) { /* malformed line */ }
        }
      }
      promise.resolve(LocalTrackpointStore.bulkInsert(fixes, 30000L))
    } catch (e: Exception) {
      promise.reject("LEDGER_MIGRATE_UPLOADED_JSONL_FAIL", e.message, e)
    }
  }

  @ReactMethod
  fun clearLedgerForRide(rideId: Int, promise: Promise) {
    try {
      // When the store has no handler or database, nothing is posted, but the promise still
      // resolves true.
      val handler = LocalTrackpointStore.handler
      val database = LocalTrackpointStore.database
      if (handler != null && database != null) {
        // The task is only posted, not awaited, so true means the delete was queued, not finished.
        handler.post(LedgerDeleteTask(database, rideId, 3))
      }
      promise.resolve(true)
    } catch (e: Exception) { promise.reject("LEDGER_CLEAR_FAIL", e.message, e) }
  }

  /**
   * Posts the reset to the ledger's write handler and waits up to 5 s
   * for it to finish.
   */
  @ReactMethod
  fun resetUploadedAtForRide(rideId: Int, promise: Promise) {
    try {
      val handler = LocalTrackpointStore.handler
      val database = LocalTrackpointStore.database
      if (handler != null && database != null) {
        // The latch is passed into the task, and this call waits on it, blocking the calling
        // bridge thread.
        val latch = CountDownLatch(1)
        handler.post(LedgerDeleteTask(database, rideId, 2, latch))
        try {
          // The result of await is ignored. A 5 s timeout or an interrupt still resolves true, so
          // JS cannot tell whether the reset finished.
          latch.await(5, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {}
      }
      promise.resolve(true)
    } catch (e: Exception) { promise.reject("RESET_UPLOADED_AT_FAIL", e.message, e) }
  }

  @ReactMethod
  fun clearRideFiles(rideId: Int, promise: Promise) {
    // delete only this ride's rows; rows from other rides stay intact.
    try {
      // One lock is held across both files, so neither file can be rewritten by another holder of
      // the lock in the middle of the clear.
      synchronized(RideLocationService.NATIVE_CAPTURES_LOCK) {
        val needle = "\"r\":${rideId},"
        val fileNames = arrayOf("mep_native_captures.jsonl", "mep_uploaded_batches.jsonl")
        for (name in fileNames) {
          val file = File(ctx.filesDir, name)
          if (!file.exists()) continue
          val remaining = StringBuilder()
          file.bufferedReader(Charsets.UTF_8).use { reader ->
            var line = reader.readLine()
            while (line != null) {
              // Blank lines are dropped along with this ride's lines, so a file holding only blank
              // lines ends up deleted.
              if (line.isNotBlank() && !line.contains(needle)) {
                remaining.append(line).append('\n')
              }
              line = reader.readLine()
            }
          }
          // The file is deleted when empty, or truncated if deletion fails, so later exists checks
          // find no leftover file.
          if (remaining.isEmpty()) {
            if (!file.delete()) file.writeText("")
          } else {
            file.writeText(remaining.toString())
          }
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      android.util.Log.e("RideLocationModule", "clearRideFiles FAILED: rideId=$rideId error=${e.message}", e)
      // Failure resolves false instead of rejecting, and a failure partway through may leave one
      // file cleared and the other not.
      promise.resolve(false)
    }
  }

  /**
   * Count lines matching this rideId in the native-capture JSONL.
   */
  @ReactMethod
  fun countJsonlLinesForRide(rideId: Int, promise: Promise) {
    try {
      val file = File(ctx.filesDir, "mep_native_captures.jsonl")
      // A missing or zero-length file returns 0 without taking the lock.
      if (!file.exists() || file.length() == 0L) { promise.resolve(0); return }
      val needle = "\"r\":${rideId},"
      var count = 0
      // Unlike getNativeCapturedCount, this count takes NATIVE_CAPTURES_LOCK, so it never observes
      // a file in the middle of a locked rewrite.
      synchronized(RideLocationService.NATIVE_CAPTURES_LOCK) {
        file.bufferedReader(Charsets.UTF_8).use { reader ->
          var line = reader.readLine()
          while (line != null) {
            if (line.isNotBlank() && line.contains(needle)) count++
            line = reader.readLine()
          }
        }
      }
      promise.resolve(count)
    } catch (e: Exception) {
      promise.reject("COUNT_JSONL_FAIL", e.message, e)
    }
  }

  /**
   * Read and remove this ride's rows from the native-capture JSONL.
   * Rows of other rides are kept. Resolves an empty array on failure.
   */
  @ReactMethod
  fun drainNativeCaptures(rideId: Int, promise: Promise) {
    try {
      val arr = Arguments.createArray()
      val file = captureFile()
      if (!file.exists()) {
        promise.resolve(arr)
        return
      }
      // The read and rewrite happen under one lock, so a line appended by another holder of the
      // lock cannot fall between them and be lost.
      synchronized(RideLocationService.NATIVE_CAPTURES_LOCK) {
        val keptLines = StringBuilder()
        val needle = "\"r\":$rideId,"
        file.bufferedReader(Charsets.UTF_8).use { reader ->
          var line = reader.readLine()
          while (line != null) {
            if (line.isNotBlank()) {
              if (line.contains(needle)) {
                // A matching line is removed even when it fails to parse, so such a fix is neither
                // returned nor kept.
                parseLineAsRow(line)?.let { arr.pushMap(it) }
              } else {
                keptLines.append(line).append('\n')
              }
            }
            line = reader.readLine()
          }
        }
        // An empty remainder deletes the file, falling back to truncation, the same way as
        // clearRideFiles.
        if (keptLines.isEmpty()) {
          if (!file.delete()) {
            file.writeText("")
          }
        } else {
          file.writeText(keptLines.toString())
        }
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      Log.e("RideLocationModule", "drainNativeCaptures FAILED: rideId=$rideId error=${e.message}", e)
      promise.resolve(Arguments.createArray())
    }
  }

  companion object {
    /**
     * The currently-alive module, or null. Set in the constructor and
     * cleared in [invalidate].
     */
    @Volatile
    @JvmStatic
    var instance: RideLocationModule? = null
  }
}
