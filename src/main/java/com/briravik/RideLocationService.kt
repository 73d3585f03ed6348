/*
 * Runs as a sticky foreground service whose intent action selects capture, title update, drain or
 * stop, with GPS fixes delivered on the main looper. Each kept fix is appended to a JSON-lines
 * capture file, posted to the ledger's writer thread, folded into running totals in preferences
 * and emitted to JS. Uploads run on uploaderScope under uploadMutex: uploadNow parks one batch of
 * pending ledger rows in a processing file, posts it and marks the rows, and the drain repeats
 * this. The processing and capture files let the ledger be refilled through
 * recoverLeftoverProcessingFile and reconcileJsonlIntoLedgerForRide.
 */
package com.briravik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import app.bridge.BridgeCoroutine
import app.ledger.LocalTrackpointStore
import app.ledger.MigrationFix
import app.ledger.PeriodicUploadLoop
import app.ledger.PostStopRefreshLoop
import app.ledger.TickInfo
import app.ledger.UploadTriggerTask
import app.network.NetworkState
import app.tasks.TaskRunnable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground GPS service of a ride. Kept fixes go to the capture file, the ledger and JS; the ledger's
 * pending rows are uploaded in batches to the upload address.
 */
class RideLocationService : Service(), LocationListener {

  /**
   * The same preferences file that startRide and RideDiagnostics use; the active ride, upload
   * tokens, gps_state and the running totals live here.
   */
  private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
  private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  /**
   * Judges each fix before it is kept; its stopped flag is what isCurrentlyInStopZone reports.
   */
  private val stopZone = LocalTrackpointStore.StopZoneFilter()
  /**
   * True only while updates are registered, which lets stopCapture run repeatedly and makes
   * onLocationChanged drop callbacks that arrive after removal.
   */
  private var capturing = false
  /**
   * Fixes whose reported accuracy radius exceeds this many metres are dropped; each start sets it
   * from the intent or back to 50.
   */
  private var accuracyThresholdM = 50f
  /**
   * Set once and never cleared here, so later starts keep the first periodic loop rather than
   * adding another.
   */
  private var periodicJob: Job? = null
  private var lastGateReason: String? = null

  /**
   * Volatile because the uploader coroutines read it on IO threads while intents and location
   * callbacks write it on the main thread.
   */
  @Volatile var rideId = 0
  @Volatile var currentChallengeTitle: String? = null
  @Volatile var gpsCaptureStoppedForFinish = false

  /**
   * SupervisorJob keeps one failing coroutine from cancelling its siblings; the whole scope is
   * cancelled in onDestroy.
   */
  val uploaderScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Held for all of uploadNow, so batches from the periodic loop, drains and the bridge run
   * strictly one after another.
   */
  val uploadMutex = Mutex()
  var uploadIntervalMs = 30_000L
  @Volatile internal var lastTickInfo: TickInfo? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    DiagWriter.init(this)
    instance = this
    isAlive = true
    // Blocks onCreate on the main thread for up to 10 seconds while the ledger opens on the writer
    // thread.
    openLedger()
  }

  /** Starts the ledger's writer thread, opens the ledger on it and recovers the capture file. */
  private fun openLedger() {
    LocalTrackpointStore.appContext = applicationContext
    // One dedicated looper thread, so all ledger writes posted to handler run in posting order and
    // off the main thread.
    val thread = HandlerThread("ride-ledger-writer").apply { start() }
    LocalTrackpointStore.writerThread = thread
    LocalTrackpointStore.handler = Handler(thread.looper)
    val latch = CountDownLatch(1)
    LocalTrackpointStore.handler!!.post(TaskRunnable(18, this, latch))
    // The result of await is not checked: after at most 10 s the wait ends whether or not the
    // latch reached zero, and recovery runs next either way.
    latch.await(10, TimeUnit.SECONDS)
    LocalTrackpointStore.autoRecover(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent, which the system passes when it recreates this sticky service, falls through
    // to startCapture and so to the stored active ride.
    when (intent?.action) {
      ACTION_STOP, ACTION_STOP_FULL -> endRide()
      ACTION_STOP_GPS -> {
        stopCapture()
        // Set before startInForeground so the notification switches to the pending count at once.
        gpsCaptureStoppedForFinish = true
        startInForeground(currentChallengeTitle)
        uploaderScope.launch { UploadTriggerTask(3, this@RideLocationService).run() }
        uploaderScope.launch { PostStopRefreshLoop(this@RideLocationService).run(this) }
      }
      ACTION_UPDATE_TITLE -> {
        currentChallengeTitle = intent.getStringExtra("challenge_title")
        prefs.edit().putString("challenge_title", currentChallengeTitle).apply()
        startInForeground(currentChallengeTitle)
      }
      ACTION_DRAIN -> {
        // A drain can arrive while no ride is held in memory; if none is stored either, rideId
        // stays 0 and uploadNow skips with no_ride.
        if (rideId <= 0) rideId = prefs.getInt("active_ride_id", 0)
        startInForeground(currentChallengeTitle)
        uploaderScope.launch { UploadTriggerTask(0, this@RideLocationService).run() }
      }
      else -> startCapture(intent)
    }
    return START_STICKY
  }

  private fun startCapture(intent: Intent?) {
    // A positive extra wins and otherwise the stored active ride is used; e.g. extra 0 with 42
    // stored gives 42, and both absent give 0.
    rideId = intent?.getIntExtra(EXTRA_RIDE_ID, 0)?.takeIf { it > 0 } ?: prefs.getInt("active_ride_id", 0)
    if (rideId <= 0) {
      stopSelf()
      return
    }
    currentChallengeTitle = intent?.getStringExtra("challenge_title") ?: prefs.getString("challenge_title", null)
    // A start without the extra, such as a sticky restart, resets the threshold to 50 m.
    accuracyThresholdM = intent?.getFloatExtra(EXTRA_ACCURACY, 50f) ?: 50f
    gpsCaptureStoppedForFinish = false
    startInForeground(currentChallengeTitle)
    // Removes any earlier registration first, so a repeated start does not register this listener
    // twice.
    stopCapture()
    try {
      // The interval extra is in seconds and becomes milliseconds, e.g. 5 gives 5000; the distance
      // filter is in metres.
      locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          (intent?.getIntExtra(EXTRA_INTERVAL, 5) ?: 5) * 1000L,
          intent?.getFloatExtra(EXTRA_DISTANCE, 5f) ?: 5f,
          this,
          Looper.getMainLooper())
      capturing = true
      prefs.edit().putString("gps_state", "searching").apply()
    } catch (e: SecurityException) {
      prefs.edit().putString("gps_state", "permission_denied").apply()
      DiagWriter.log("SVC", "location permission missing: ${e.message}")
    }
    if (periodicJob == null) {
      periodicJob = uploaderScope.launch { PeriodicUploadLoop(this@RideLocationService).run(this) }
    }
  }

  private fun stopCapture() {
    if (!capturing) return
    locationManager.removeUpdates(this)
    capturing = false
    prefs.edit().putString("gps_state", "stopped").apply()
  }

  /** GPS off, the active ride cleared, the service stopped. */
  private fun endRide() {
    stopCapture()
    gpsCaptureStoppedForFinish = false
    // With active_ride_id gone, a later null-intent restart finds no ride and stops itself instead
    // of resuming this one.
    prefs.edit().remove("active_ride_id").putString("gps_state", "stopped").apply()
    rideId = 0
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onLocationChanged(location: Location) {
    if (!capturing || rideId <= 0) return
    // When the fix was handled, kept apart from location.time, the fix's own time; it becomes
    // last_fix_at_ms and goes to the ledger.
    val now = System.currentTimeMillis()
    // Written before the accuracy and stop-zone checks, so it records the last fix received even
    // when that fix is then dropped.
    prefs.edit().putLong("last_gps_fix_time", location.time).apply()
    // A fix without accuracy passes; with the default 50 m, 62 m is dropped and exactly 50 m is
    // kept.
    if (location.hasAccuracy() && location.accuracy > accuracyThresholdM) return
    val speed = if (location.hasSpeed()) location.speed.toDouble() else null
    // A fix rejected here changes no totals and reaches neither the capture file, the ledger nor
    // JS.
    if (!stopZone.accept(location.time, speed, location.latitude, location.longitude)) return

    val ride = rideId
    val iso = Instant.ofEpochMilli(location.time).toString()
    val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null
    val altitude = if (location.hasAltitude()) location.altitude else null
    val heading = if (location.hasBearing()) location.bearing.toDouble() else null
    // Nanoseconds to milliseconds by integer division, e.g. 12_345_678_901 ns gives 12_345 ms.
    val ert = location.elapsedRealtimeNanos / 1_000_000
    // Short keys that reconcileJsonlIntoLedgerForRide reads back; r is put first and always has
    // more keys after it, which that method's text filter relies on.
    val line = JSONObject().put("r", ride).put("t", iso).put("ert", ert)
        .put("lat", location.latitude).put("lng", location.longitude)
    accuracy?.let { line.put("acc", it) }
    altitude?.let { line.put("alt", it) }
    speed?.let { line.put("spd", it) }
    heading?.let { line.put("hdg", it) }
    // Appended under the shared lock, so a reconcile that reads under the same lock never sees
    // half a line.
    synchronized(NATIVE_CAPTURES_LOCK) { File(filesDir, CAPTURES).appendText(line.toString() + "\n") }

    val h = LocalTrackpointStore.handler
    // Without a writer the fix survives only in the capture file, and a flag records that the
    // ledger missed it.
    if (h == null) {
      LocalTrackpointStore.raiseMissedWriteFlag("writer_unavailable")
    } else {
      // Raised before posting and lowered in finally, so pendingCount covers fixes queued but not
      // yet written, whether the insert succeeds or not.
      LocalTrackpointStore.pendingCount.incrementAndGet()
      h.post {
        try {
          LocalTrackpointStore.insertFix(location.latitude, location.longitude, ride, now, accuracy,
              altitude, speed, heading, ert, iso)
        } catch (e: Exception) {
          LocalTrackpointStore.raiseMissedWriteFlag("insert_failed: ${e.message}")
        } finally {
          LocalTrackpointStore.pendingCount.decrementAndGet()
        }
      }
    }

    // Adds the haversine distance from the previous kept fix; with no last_lat, as right after
    // startRide resets for a new ride, it adds 0.
    val distance = prefs.getFloat("total_distance_m", 0f) +
        if (prefs.contains("last_lat")) LocalTrackpointStore.haversineMeters(
            prefs.getFloat("last_lat", 0f).toDouble(), prefs.getFloat("last_lng", 0f).toDouble(),
            location.latitude, location.longitude).toFloat() else 0f
    val fixes = prefs.getInt("total_fixes_count", 0) + 1
    // One apply stores all totals together; the new values are visible in memory at once and reach
    // disk later.
    prefs.edit()
        .putString("gps_state", "active")
        .putLong("last_fix_at_ms", now)
        .putFloat("last_lat", location.latitude.toFloat())
        .putFloat("last_lng", location.longitude.toFloat())
        .putFloat("last_speed_ms", speed?.toFloat() ?: 0f)
        .putFloat("last_accuracy_m", accuracy?.toFloat() ?: 0f)
        .putFloat("total_distance_m", distance)
        .putInt("total_fixes_count", fixes)
        .apply()

    val event = Arguments.createMap()
    event.putInt("rideId", ride)
    event.putString("recordedAt", iso)
    event.putDouble("latitude", location.latitude)
    event.putDouble("longitude", location.longitude)
    accuracy?.let { event.putDouble("accuracy", it) }
    speed?.let { event.putDouble("speed", it) }
    event.putDouble("totalDistanceM", distance.toDouble())
    event.putInt("totalFixesCount", fixes)
    // With no module instance the event is not sent, but the totals above have already advanced.
    RideLocationModule.instance?.emitToJs("RideLocationFix", event)
  }

  fun isCurrentlyInStopZone(): Boolean = stopZone.stopped

  /** Posts the ongoing notification; while capture is stopped for finish it shows what is pending. */
  fun startInForeground(title: String?) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Ride recording", NotificationManager.IMPORTANCE_LOW))
    val text =
        if (gpsCaptureStoppedForFinish) "Uploading ride: ${LocalTrackpointStore.getPendingCount(rideId)} points pending"
        else "Recording your ride"
    val notification = Notification.Builder(this, CHANNEL_ID)
        .setContentTitle(title ?: "Ride in progress")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true)
        .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  fun isNetworkOnline(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    // Only isConnected of this state is returned; a missing capabilities object counts as not
    // validated and as not roaming.
    @Suppress("DEPRECATION")
    val state = NetworkState(
        cm.activeNetworkInfo?.isConnected == true,
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        cm.isActiveNetworkMetered,
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) ?: true)
    return state.isConnected
  }

  fun isPeriodicUploadEnabled() = prefs.getBoolean("kotlin_periodic_upload_enabled", false)

  /** Logs why a periodic tick was gated, once for each change of reason. */
  fun diagPeriodicGate(reason: String, detail: String) {
    // Repeats of the same reason log nothing; e.g. offline, offline, no_token logs twice.
    if (reason == lastGateReason) return
    lastGateReason = reason
    DiagWriter.log("UPLOAD", "periodic_gate reason=$reason detail=$detail")
  }

  /** Sends the ride's next batch of pending rows. Returns the points sent, 0 when skipped, -1 on failure. */
  suspend fun uploadNow(reason: String): Int = uploadMutex.withLock {
    val ride = rideId
    val rideToken = prefs.getString("ride_upload_token_$ride", null)
    // A per-ride token wins over the general access token; auth records which one was used, or
    // missing.
    val token = rideToken ?: prefs.getString("access_token", null)
    val auth = if (rideToken != null) "ride_token" else if (token != null) "access_token" else "missing"
    // Records why the call was skipped in lastTickInfo and returns 0, which also ends a drain.
    fun skip(why: String): Int {
      lastTickInfo = TickInfo(false, auth, 0, null, 0, why, null)
      return 0
    }
    if (ride <= 0) return skip("no_ride")
    if (token == null) return skip("no_token")
    if (!isNetworkOnline()) return skip("offline")
    val rows = LocalTrackpointStore.getTrackpoints(ride, 0L, BATCH_SIZE, true)
    if (rows.isEmpty()) return skip("no_pending")

    val batchSeq = LocalTrackpointStore.getNextBatchSeq(ride)
    val pts = JSONArray()
    for (r in rows) {
      pts.put(JSONObject().put("recorded_at", r.recordedAt).put("elapsed_realtime_ms", r.elapsedRealtimeMs)
          .put("latitude", r.latitude).put("longitude", r.longitude).put("accuracy", r.accuracy)
          .put("altitude", r.altitude).put("speed", r.speed).put("heading", r.heading))
    }
    // SHA-256 of the array's JSON text as 64 lowercase hex digits, stored in the batch line as bh.
    val hash = MessageDigest.getInstance("SHA-256").digest(pts.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
    val batchLine = JSONObject().put("r", ride).put("bh", hash).put("pts", pts).toString()
    // The batch is written out before the request, so a crash during the upload leaves it for
    // recoverLeftoverProcessingFile.
    val processing = File(filesDir, PROCESSING)
    processing.writeText(batchLine)

    var status = -1
    try {
      val conn = URL("${getString(R.string.upload_url)}?ride=$ride&batch=$batchSeq").openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.doOutput = true
      conn.connectTimeout = 10_000
      conn.readTimeout = 20_000
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.setRequestProperty("Content-Type", "application/x-ndjson")
      conn.outputStream.use { out -> for (i in 0 until pts.length()) out.write((pts.getJSONObject(i).toString() + "\n").toByteArray()) }
      status = conn.responseCode
      conn.disconnect()
      // Any status outside 2xx throws, e.g. 401 gives the message http_401, and the call returns
      // -1.
      check(status in 200..299) { "http_$status" }
      // If the ledger does not confirm the marks, the batch counts as failed even though the
      // server accepted it.
      check(LocalTrackpointStore.markUploadedAndConfirm(ArrayList(rows.map { it.id }), batchSeq)) { "confirm_failed" }
    } catch (e: Exception) {
      DiagWriter.log("UPLOAD", "upload reason=$reason ride=$ride batch=$batchSeq failed: ${e.message}")
      lastTickInfo = TickInfo(true, auth, 0, batchSeq, status, null, e.message ?: e.javaClass.simpleName)
      // Removed on failure too, so only a crash during the request leaves the file behind.
      processing.delete()
      return -1
    }
    synchronized(NATIVE_CAPTURES_LOCK) { File(filesDir, UPLOADED).appendText(batchLine + "\n") }
    processing.delete()
    DiagWriter.log("UPLOAD", "uploaded reason=$reason ride=$ride batch=$batchSeq points=${rows.size}")
    lastTickInfo = TickInfo(true, auth, rows.size, batchSeq, status, null, null)
    rows.size
  }

  /** Sends batches until none is pending or one fails; returns the points sent. */
  suspend fun runUploadDrainToCompletion(reason: String): Long {
    var total = 0L
    while (true) {
      val sent = uploadNow(reason)
      // 0 (skipped or nothing left) and -1 (failed) both stop the loop; e.g. 500, 500, 234 then 0
      // returns 1234.
      if (sent <= 0) return total
      total += sent
    }
  }

  /**
   * Runs the drain for a caller holding a raw Continuation; the return is either the value or
   * COROUTINE_SUSPENDED, and in that case the value later goes to the continuation.
   */
  fun `runUploadDrainToCompletion$app_release`(reason: String, continuation: Continuation<Any?>): Any? {
    val drain: suspend () -> Any? = { runUploadDrainToCompletion(reason) }
    return drain.startCoroutineUninterceptedOrReturn(continuation)
  }

  fun `uploadNowFromBridge$app_release`(reason: String, continuation: Continuation<Any?>): Any? {
    val upload: suspend () -> Any? = { uploadNow(reason) }
    return upload.startCoroutineUninterceptedOrReturn(continuation)
  }

  /** Drains the ledger for the bridge and settles [promise] with the points sent. */
  @Suppress("UNCHECKED_CAST")
  suspend fun bridgetoFlushLedger(promise: Promise, drainOnly: Boolean) {
    // Unless drainOnly is set, the ride's capture-file lines are imported into the ledger first,
    // so they can be part of the drain.
    if (!drainOnly) reconcileJsonlIntoLedgerForRide(rideId)
    (BridgeCoroutine(this, promise, null, 6) as suspend (Any?) -> Any?).invoke(null)
  }

  /** A batch left in flight by a crash: its points go back into the ledger as pending. */
  fun recoverLeftoverProcessingFile(): Int {
    val processing = File(filesDir, PROCESSING)
    // No file means no batch was left in flight; nothing is inserted and 0 is returned.
    if (!processing.exists()) return 0
    val batch = JSONObject(processing.readText())
    val pts = batch.getJSONArray("pts")
    val now = System.currentTimeMillis()
    val fixes = (0 until pts.length()).map { i ->
      val p = pts.getJSONObject(i)
      // isNull is true for a missing key as well as for JSON null, and put with a null value in
      // uploadNow leaves the key out, so both come back as null.
      fun opt(key: String) = if (p.isNull(key)) null else p.getDouble(key)
      MigrationFix(batch.getInt("r"), p.getString("recorded_at"),
          if (p.isNull("elapsed_realtime_ms")) null else p.getLong("elapsed_realtime_ms"),
          p.getDouble("latitude"), p.getDouble("longitude"), opt("accuracy"), opt("altitude"),
          opt("speed"), opt("heading"), "recovered_processing", now, null, null)
    }
    val attempted = LocalTrackpointStore.bulkInsert(fixes, 30_000L)
    // Deleted only after bulkInsert returns; if it throws, the file stays.
    processing.delete()
    DiagWriter.log("UPLOAD", "recovered leftover processing batch points=${fixes.size} attempted=$attempted")
    return attempted
  }

  /** Imports the ride's lines of the capture file into the ledger; returns the rows attempted. */
  fun reconcileJsonlIntoLedgerForRide(rideId: Int): Int {
    val file = File(filesDir, CAPTURES)
    if (!file.exists()) return 0
    // A text filter applied before parsing; the trailing comma keeps ride 4 from matching lines of
    // ride 42.
    val needle = "\"r\":$rideId,"
    val now = System.currentTimeMillis()
    // Read under the lock so no append is half written at that moment; parsing happens after the
    // lock is released.
    val lines = synchronized(NATIVE_CAPTURES_LOCK) { file.readLines() }
    // Lines that fail to parse or lack t, lat or lng are skipped rather than failing the import.
    val fixes = lines.filter { it.contains(needle) }.mapNotNull { line ->
      try {
        val o = JSONObject(line)
        fun opt(key: String) = if (o.has(key)) o.getDouble(key) else null
        MigrationFix(rideId, o.getString("t"), if (o.has("ert")) o.getLong("ert") else null,
            o.getDouble("lat"), o.getDouble("lng"), opt("acc"), opt("alt"), opt("spd"), opt("hdg"),
            "reconciled", now, null, null)
      } catch (_: Exception) { null }
    }
    return LocalTrackpointStore.bulkInsert(fixes, 30_000L)
  }

  override fun onDestroy() {
    stopCapture()
    uploaderScope.cancel()
    LocalTrackpointStore.shutdown(this)
    // Cleared only while it still refers to this instance.
    if (instance === this) instance = null
    isAlive = false
    super.onDestroy()
  }

  companion object {
    private const val PREFS = "mep_ride_location_state"
    private const val CAPTURES = "mep_native_captures.jsonl"
    private const val UPLOADED = "mep_uploaded_batches.jsonl"
    private const val PROCESSING = "mep_upload_batch.processing"
    private const val CHANNEL_ID = "ride_location"
    private const val NOTIFICATION_ID = 4711
    private const val BATCH_SIZE = 500
    const val ACTION_STOP = "com.briravik.ride_location.STOP"
    const val ACTION_STOP_GPS = "com.briravik.ride_location.STOP_GPS"
    const val ACTION_STOP_FULL = "com.briravik.ride_location.STOP_FULL"
    const val ACTION_UPDATE_TITLE = "com.briravik.ride_location.UPDATE_TITLE"
    const val ACTION_DRAIN = "com.briravik.ride_location.DRAIN"
    private const val EXTRA_RIDE_ID = "ride_id"
    private const val EXTRA_INTERVAL = "interval_sec"
    private const val EXTRA_DISTANCE = "distance_filter_m"
    private const val EXTRA_ACCURACY = "accuracy_threshold_m"

    /** Guards the capture and uploaded-batch files. */
    @JvmField val NATIVE_CAPTURES_LOCK = Any()

    @Volatile @JvmStatic var instance: RideLocationService? = null
    @Volatile @JvmStatic var isAlive = false
    @Volatile @JvmStatic var lastKnownAppState = "unknown"

    /** Stores the ride as the active one and starts the service in the foreground for it. */
    @JvmStatic
    fun startRide(ctx: Context, rideId: Int, title: String?, intervalSec: Int, distanceFilterM: Float,
        accuracyThresholdM: Float) {
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val editor = prefs.edit()
      // Totals reset only when the ride changes; starting the same ride again keeps its distance,
      // fix count and last position.
      if (prefs.getInt("active_ride_id", 0) != rideId) {
        editor.putLong("started_at_ms", System.currentTimeMillis())
            .putFloat("total_distance_m", 0f).putInt("total_fixes_count", 0).putLong("last_fix_at_ms", 0L)
            .remove("last_lat").remove("last_lng").remove("last_speed_ms").remove("last_accuracy_m")
      }
      editor.putInt("active_ride_id", rideId)
      if (title != null) editor.putString("challenge_title", title)
      // commit writes synchronously, so the stored active ride is in place before the service is
      // started.
      editor.commit()
      val intent = Intent(ctx, RideLocationService::class.java)
          .putExtra(EXTRA_RIDE_ID, rideId)
          .putExtra("challenge_title", title)
          .putExtra(EXTRA_INTERVAL, intervalSec)
          .putExtra(EXTRA_DISTANCE, distanceFilterM)
          .putExtra(EXTRA_ACCURACY, accuracyThresholdM)
      // After startForegroundService the service must call startForeground soon; startCapture does
      // so through startInForeground unless it finds no ride.
      ctx.startForegroundService(intent)
    }

    /**
     * Uploads the live service's next batch of its own ride through the bridge and calls cb(true) once
     * the upload call returned; cb(false) without a live service or when the call failed.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun pullRideUpdates(ctx: Context, rideId: Int, cb: (Boolean) -> Unit) {
      val svc = instance
      if (svc == null) {
        cb(false)
        return
      }
      svc.uploaderScope.launch(block = BridgeCoroutine(svc, cb, null, 7) as suspend CoroutineScope.() -> Unit)
    }
  }
}
