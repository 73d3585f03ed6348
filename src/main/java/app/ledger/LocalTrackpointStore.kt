/*
 * Keeps a per-ride SQLite ledger of GPS fixes and the state needed to write, page, upload-mark and
 * recover them. openOrCreateAndEnsureSchema sets database, and insertFix and the read queries use
 * it directly on the calling thread. bulkInsert and markUploadedAndConfirm instead post a task to
 * handler and block on a latch, so both return 0 or false until handler has been assigned.
 * corruptionFallback, once raised, makes the write and read paths return empty results.
 * autoRecover re-reads a JSONL capture file, thins each ride with StopZoneFilter and bulk-inserts
 * the result, and shutdown quits the writer thread and clears the shared fields.
 */
package app.ledger

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.task.TaskRunnable
import com.briravik.DiagWriter
import com.briravik.RideLocationService
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * LocalTrackpointStore — durable local GPS fix ledger.
 */
object LocalTrackpointStore {
    private const val TAG = "LocalTrackpointStore"

    /**
     * Stays null until openOrCreateAndEnsureSchema finishes or table creation fails; shutdown sets
     * it back to null.
     */
    var database: android.database.sqlite.SQLiteDatabase? = null
    var writerThread: HandlerThread? = null
    var handler: Handler? = null
    /**
     * Nothing in this object ever sets this back to false, so after one open or schema failure the
     * ledger stays in fallback for the rest of the process.
     */
    @Volatile var corruptionFallback = false
    /**
     * Only read for diagnostics and shutdown logging and reset to 0 here; no code in this object
     * increments it.
     */
    val pendingCount = AtomicInteger(0)
    /**
     * In-memory copy of the flag that raiseMissedWriteFlag and clearMissedWriteFlag mirror into
     * shared preferences.
     */
    @Volatile var missedWriteFlag = false
    /**
     * raiseMissedWriteFlag needs this to persist the flag and write the diagnostic event; while it
     * is null the flag lives only in memory.
     */
    @Volatile var appContext: android.content.Context? = null

    // ── bulk insert pending rows ─────────────────────────────────────────

    private val stopRadiusMeters = 50.0
    /**
     * Along with stopRadiusMeters, this means a rider counts as stopped after at least 30 s of
     * slow fixes that stay under 50 m from the first slow fix.
     */
    private val stopMinDurationMs = 30_000L
    /**
     * While stopped, at most one fix is kept per 5 minutes (300,000 ms) since the last kept fix.
     */
    private val rideGapMs = 300_000L
    /**
     * Leaving a stop needs more than 10 km/h, which is higher than the 5 km/h used to start
     * anchoring, so speeds between the two do not flip the state.
     */
    private const val maxStopSpeedKmh = 10.0

    /**
     * Below this speed a fix is treated as slow and may start or extend a stop anchor; a null
     * speed counts as 0.
     */
    private const val minMovingSpeedKmh = 5.0

    // Posts the rows to the writer thread and waits up to timeoutMs for the reported count.
    fun bulkInsert(rows: List<MigrationFix>, timeoutMs: Long): Int {
        // Checked before the handler, so an empty list returns 0 even when the ledger is not open.
        if (rows.isEmpty()) return 0
        if (corruptionFallback) {
            DiagWriter.log("LEDGER", "bulkInsertFixes: corruption fallback active, refusing ${rows.size} rows")
            return 0
        }
        // A missing handler or database also gives 0, so callers cannot tell it apart from rows
        // that were refused or ignored.
        val h = handler ?: return 0
        val db = database ?: return 0
        val latch = CountDownLatch(1)
        val result = Ref.IntRef()
        h.post(TaskRunnable(db, rows, result, latch, 3))
        // On timeout or interrupt, the method returns whatever result holds at that moment, which
        // is 0 unless the task has set it. The posted task stays queued and may still write
        // afterwards.
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {}
        return result.element
    }

    /**
     * Strings shorter than 19 characters pass through unchanged. Non-Z strings are parsed with the
     * offset patterns and re-rendered in UTC to whole seconds, so 14:30:05.250+02:00 becomes
     * 12:30:05Z. Z strings lose any fraction after the seconds. Because of the unique (ride_id,
     * recorded_at) index, two fixes from the same second then collide.
     */
    fun normalizeTimestamp(raw: String): String {
        if (raw.length < 19) return raw
        if (!raw.endsWith("Z")) {
            val formats = arrayOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
            )
            // Output is fixed to whole seconds with a literal Z, so any milliseconds that were
            // parsed are dropped.
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            for (pattern in formats) {
                try {
                    // Patterns are tried in order and the first one that parses wins. A fresh
                    // formatter is built each time, and any exception simply moves on to the next
                    // pattern.
                    val parsed = SimpleDateFormat(pattern, Locale.US).parse(raw)
                    if (parsed != null) {
                        return utc.format(parsed!!)
                    }
                } catch (_: Exception) { }
            }
            // If no pattern matches, the original text is stored as it is, with its offset or
            // fraction intact.
            return raw
        }
        // Index 19 is the character right after the seconds, so ".123Z" is cut and Z is appended
        // after the seconds.
        if (raw.length > 20 && raw[19] == '.') {
            return raw.substring(0, 19) + "Z"
        }
        return raw
    }

    /**
     * Writes on the caller's thread instead of the writer handler, and does not check
     * corruptionFallback. With CONFLICT_IGNORE and the unique index, a second fix for the same
     * ride and normalised second is dropped without an error.
     */
    fun insertFix(
        lat: Double, lng: Double, rideId: Int, eventTsMs: Long,
        accuracy: Double?, altitude: Double?, speed: Double?, heading: Double?,
        elapsedRealtimeMs: Long?, recordedAt: String,
    ) {
        // Unlike the other methods, this throws instead of returning quietly when the ledger is
        // not open.
        val db = database ?: throw IllegalStateException("ledger db is null")
        val isoStr = normalizeTimestamp(recordedAt)
        db.insertWithOnConflict("local_trackpoints", null, android.content.ContentValues().apply {
            put("ride_id", rideId)
            put("recorded_at", isoStr)
            put("elapsed_realtime_ms", elapsedRealtimeMs)
            put("latitude", lat)
            put("longitude", lng)
            if (accuracy != null) put("accuracy", accuracy) else putNull("accuracy")
            if (altitude != null) put("altitude", altitude) else putNull("altitude")
            if (speed != null) put("speed", speed) else putNull("speed")
            if (heading != null) put("heading", heading) else putNull("heading")
            put("source", "kotlin")
            // captured_at holds the event time passed in, while recorded_at holds the normalised
            // text.
            put("captured_at", eventTsMs)
            putNull("uploaded_at")
            putNull("batch_seq")
        }, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Returns true only when the task releases the latch within 2 s and reports success. An empty
     * list returns true without touching the database. A false result after a timeout does not
     * mean the rows stayed unmarked, because the queued task can still run later.
     */
    fun markUploadedAndConfirm(ids: java.util.ArrayList<Long>, batchSeq: Long): Boolean {
        if (ids.isEmpty()) return true
        val h = handler ?: return false
        val db = database ?: return false
        val success = Ref.BooleanRef()
        val latch = CountDownLatch(1)
        h.post(MarkUploadedTask(db, ids, batchSeq, success, latch))
        try {
            if (latch.await(2_000, TimeUnit.MILLISECONDS) && success.element) return true
        } catch (_: InterruptedException) {
        }
        return false
    }

    // ── open / schema ────────────────────────────────────────────────────

    // Opens the ledger database and creates the table and indexes; on failure the corruption fallback is raised.
    fun openOrCreateAndEnsureSchema(service: RideLocationService) {
        // The file lives in the app's standard database directory, and the same name is reused
        // below to find it for backup.
        val path = service.getDatabasePath("mep_local_trackpoints.sqlite").absolutePath
        DiagWriter.log("LEDGER", "openOrCreate: path=$path")
        // When opening fails, the main file and any WAL file are copied to names with a
        // millisecond timestamp. The originals stay in place, database is not assigned, and the
        // fallback is raised.
        val db = try {
            SQLiteDatabase.openOrCreateDatabase(path, null)
        } catch (e: Throwable) {
            DiagWriter.log("LEDGER", "openOrCreate threw: ${e.javaClass.simpleName}: ${e.message}")
            try {
                val dbFile = service.getDatabasePath("mep_local_trackpoints.sqlite")
                if (dbFile.exists()) {
                    val now = System.currentTimeMillis()
                    val backup = File(dbFile.parentFile, "mep_local_trackpoints.sqlite.corrupt.openOrCreate_threw.$now")
                    // COPY_ATTRIBUTES without REPLACE_EXISTING makes the copy fail if the target
                    // exists. The timestamp suffix keeps the names distinct from one call to the
                    // next.
                    Files.copy(dbFile.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
                    val wal = File(dbFile.parentFile, "mep_local_trackpoints.sqlite-wal")
                    if (wal.exists()) {
                        val walBackup = File(dbFile.parentFile, "mep_local_trackpoints.sqlite-wal.corrupt.openOrCreate_threw.$now")
                        Files.copy(wal.toPath(), walBackup.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
                    }
                    Log.w(TAG, "Backed up corrupt DB to ${backup.name}")
                }
            } catch (e1: Exception) {
                // A failed backup is only logged, and the fallback below is still raised.
                Log.e(TAG, "backupCorruptFile failed: ${e1.message}", e1)
            }
            corruptionFallback = true
            return
        }
        DiagWriter.log("LEDGER", "openOrCreate: db opened, version=${db.version}")
        try {
            // WAL is best effort. The boolean result is logged, and a failure does not stop the
            // open.
            DiagWriter.log("LEDGER", "PRAGMA: enableWriteAheadLogging -> ${db.enableWriteAheadLogging()}")
        } catch (e: Throwable) {
            DiagWriter.log("LEDGER", "enableWriteAheadLogging threw: ${e.message}")
        }
        for ((label, sql) in listOf(
            "synchronous_FULL" to "PRAGMA synchronous = FULL",
            "temp_store_MEMORY" to "PRAGMA temp_store = MEMORY",
            "foreign_keys_ON" to "PRAGMA foreign_keys = ON",
        )) {
            try {
                db.execSQL(sql)
                DiagWriter.log("LEDGER", "PRAGMA: $label OK")
            } catch (e: Throwable) {
                DiagWriter.log("LEDGER", "PRAGMA: $label threw: ${e.message}")
            }
        }
        try {
            db.rawQuery("PRAGMA wal_autocheckpoint = 100", null).use { c -> c.moveToFirst() }
            DiagWriter.log("LEDGER", "PRAGMA: wal_autocheckpoint_100 OK")
        } catch (e: Throwable) {
            DiagWriter.log("LEDGER", "PRAGMA: wal_autocheckpoint_100 threw: ${e.message}")
        }
        try {
            // Only table creation is fatal. When it fails, database is still assigned along with
            // the fallback, so getDiagnostics reports helper_open as true.
            db.execSQL("CREATE TABLE IF NOT EXISTS local_trackpoints (\n  id INTEGER PRIMARY KEY AUTOINCREMENT,\n  ride_id INTEGER NOT NULL,\n  recorded_at TEXT NOT NULL,\n  elapsed_realtime_ms INTEGER,\n  latitude REAL NOT NULL,\n  longitude REAL NOT NULL,\n  accuracy REAL,\n  altitude REAL,\n  speed REAL,\n  heading REAL,\n  source TEXT NOT NULL,\n  captured_at INTEGER NOT NULL,\n  uploaded_at INTEGER,\n  batch_seq INTEGER\n)")
            DiagWriter.log("LEDGER", "schema: local_trackpoints OK")
        } catch (e: Throwable) {
            DiagWriter.log("LEDGER", "schema: local_trackpoints threw: ${e.message}")
            corruptionFallback = true
            database = db
            return
        }
        // Index failures are non-fatal. If the unique index is missing, CONFLICT_IGNORE in
        // insertFix no longer drops duplicate seconds. The partial index covers only rows not yet
        // uploaded.
        for ((label, sql) in listOf(
            "uniq_ride_recorded" to "CREATE UNIQUE INDEX IF NOT EXISTS idx_ltp_ride_recorded ON local_trackpoints(ride_id, recorded_at)",
            "idx_pending" to "CREATE INDEX IF NOT EXISTS idx_ltp_pending ON local_trackpoints(ride_id, recorded_at) WHERE uploaded_at IS NULL",
            "idx_ride_id" to "CREATE INDEX IF NOT EXISTS idx_ltp_ride_id ON local_trackpoints(ride_id)",
        )) {
            try {
                db.execSQL(sql)
                DiagWriter.log("LEDGER", "index: $label OK")
            } catch (e: Throwable) {
                DiagWriter.log("LEDGER", "index: $label threw (non-fatal): ${e.message}")
            }
        }
        // database is assigned only after all schema steps, so readers see null until the open is
        // complete.
        database = db
        DiagWriter.log("LEDGER", "openOrCreateAndEnsureSchema: complete")
    }

    // ── ledger picker queries ────────────────────────────────────────────

    fun getPendingCount(rideId: Int): Long {
        // Returns 0 for a closed ledger, for fallback, and for a query error alike.
        val db = database ?: return 0L
        if (corruptionFallback) return 0L
        return try {
            db.rawQuery("SELECT COUNT(*) FROM local_trackpoints WHERE ride_id = ? AND uploaded_at IS NULL",
                arrayOf(rideId.toString())).use { c ->
                if (c.moveToFirst()) c.getLong(0) else 0L
            }
        } catch (e: Exception) {
            Log.w(TAG, "getPendingCount failed: ${e.message}")
            0L
        }
    }

    /**
     * Returns the ride's highest batch_seq plus one: existing batches 1 to 4 give 5. It gives 1
     * when there are no batches, when the ledger is closed or on error, and unlike the other
     * readers it ignores corruptionFallback.
     */
    fun getNextBatchSeq(rideId: Int): Long {
        val db = database ?: return 1L
        return try {
            db.rawQuery("SELECT MAX(batch_seq) FROM local_trackpoints WHERE ride_id = ?",
                arrayOf(rideId.toString())).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) + 1L else 1L
            }
        } catch (e: Exception) {
            Log.w(TAG, "getNextBatchSeq failed: ${e.message}")
            1L
        }
    }

    /**
     * Rows are filtered by id > afterId but ordered by recorded_at, then id, with limit bound as a
     * string parameter. isForPending keeps only rows whose uploaded_at is null.
     */
    fun getTrackpoints(rideId: Int, afterId: Long, limit: Int, isForPending: Boolean): List<LedgerRow> {
        val db = database ?: return emptyList()
        if (corruptionFallback) return emptyList()
        val sql = if (isForPending)
            "SELECT id, ride_id, recorded_at, elapsed_realtime_ms, latitude, longitude, accuracy, altitude, speed, heading FROM local_trackpoints WHERE ride_id = ? AND id > ? AND uploaded_at IS NULL ORDER BY recorded_at ASC, id ASC LIMIT ?"
        else
            "SELECT id, ride_id, recorded_at, elapsed_realtime_ms, latitude, longitude, accuracy, altitude, speed, heading FROM local_trackpoints WHERE ride_id = ? AND id > ? ORDER BY recorded_at ASC, id ASC LIMIT ?"
        return try {
            // limit is only the initial capacity. Any exception here, including one from a
            // negative capacity, gives an empty list.
            val results = ArrayList<LedgerRow>(limit)
            db.rawQuery(sql, arrayOf(rideId.toString(), afterId.toString(), limit.toString())).use { c ->
                while (c.moveToNext()) {
                    // Nullable columns are checked with isNull first, because getLong and
                    // getDouble would turn NULL into 0.
                    results.add(LedgerRow(
                        id = c.getLong(0),
                        rideId = c.getInt(1),
                        recordedAt = c.getString(2),
                        elapsedRealtimeMs = if (c.isNull(3)) null else c.getLong(3),
                        latitude = c.getDouble(4),
                        longitude = c.getDouble(5),
                        accuracy = if (c.isNull(6)) null else c.getDouble(6),
                        altitude = if (c.isNull(7)) null else c.getDouble(7),
                        speed = if (c.isNull(8)) null else c.getDouble(8),
                        heading = if (c.isNull(9)) null else c.getDouble(9),
                    ))
                }
            }
            results
        } catch (e: Exception) {
            Log.w(TAG, "getTrackpoints failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Counts every row for the ride, uploaded or not.
     */
    fun getCount(rideId: Int): Long {
        val db = database ?: return 0L
        if (corruptionFallback) return 0L
        return try {
            db.rawQuery("SELECT COUNT(*) FROM local_trackpoints WHERE ride_id = ?",
                arrayOf(rideId.toString())).use { c ->
                if (c.moveToFirst()) c.getLong(0) else 0L
            }
        } catch (e: Exception) {
            Log.w(TAG, "getCount failed: ${e.message}")
            0L
        }
    }

    // ── missed-write flag ────────────────────────────────────────────────

    fun hasMissedWriteFlag(): Boolean = missedWriteFlag

    /**
     * Only the first call per process has effect. Later calls return before logging, persisting or
     * writing the event. The preference write uses apply, so it finishes asynchronously.
     */
    fun raiseMissedWriteFlag(reason: String) {
        if (missedWriteFlag) return
        missedWriteFlag = true
        DiagWriter.log("LEDGER", "missed_write_flag_raised reason=$reason")
        // Without appContext, the flag is set in memory only and no diagnostic event is written.
        val ctx = appContext ?: return
        try {
            ctx.getSharedPreferences("mep_ride_location_state", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("ledger_missed_write_flag", true).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist missed-write flag: ${e.message}")
            DiagWriter.log("LEDGER", "missed_write_flag_persist_failed: ${e.message}")
        }
        try {
            RideDiagnostics.writeEvent(ctx, 0, "ledger.missed_write_flag_raised", "warn",
                mapOf("reason" to reason))
        } catch (_: Exception) {}
    }

    /**
     * Returns early when the in-memory flag is false, so the stored preference is only rewritten
     * when this process saw the flag as true.
     */
    fun clearMissedWriteFlag(ctx: android.content.Context) {
        if (!missedWriteFlag) return
        missedWriteFlag = false
        try {
            ctx.getSharedPreferences("mep_ride_location_state", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("ledger_missed_write_flag", false).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear missed-write flag: ${e.message}")
        }
    }

    // ── diagnostics ──────────────────────────────────────────────────────

    fun getDiagnostics(): Map<String, Any?> {
        // total_rows is -1 when the ledger is closed, the count fails or returns no row. It is
        // counted even in fallback mode.
        val db = database
        var totalRows = -1L
        try {
            if (db != null) {
                totalRows = db.rawQuery("SELECT COUNT(*) FROM local_trackpoints", null)?.use { c ->
                    if (c.moveToFirst()) c.getLong(0) else -1L
                } ?: -1L
            }
        } catch (_: Exception) {}
        return mapOf(
            "helper_open" to (db != null),
            "corruption_fallback" to corruptionFallback,
            "writer_thread_alive" to (writerThread?.isAlive == true),
            "pending_count" to pendingCount.get(),
            "missed_write_flag" to missedWriteFlag,
            "total_rows" to totalRows,
        )
    }

    // ── auto-recovery ────────────────────────────────────────────────────

    fun autoRecover(ctx: RideLocationService): Int {
        // Lines that do not start with "{", lack a positive "r" or a "t", or fail JSON parsing are
        // skipped. Missing lat or lng also throws, which drops the line. All recovered rows share
        // one captured_at. The file is neither truncated nor deleted here.
        val jsonl = File(ctx.filesDir, "mep_native_captures.jsonl")
        if (!jsonl.exists() || jsonl.length() == 0L) {
            DiagWriter.log("LEDGER", "auto-recover: no jsonl file")
            return 0
        }
        val rawByRide = HashMap<Int, ArrayList<MigrationFix>>()
        val now = System.currentTimeMillis()
        try {
            jsonl.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty() || !trimmed.startsWith("{")) return@forEach
                    try {
                        val obj = JSONObject(trimmed)
                        val rideId = obj.optInt("r", 0)
                        if (rideId <= 0) return@forEach
                        val ts = obj.optString("t", "")
                        if (ts.isEmpty()) return@forEach
                        rawByRide.getOrPut(rideId) { ArrayList() }.add(MigrationFix(
                            rideId = rideId,
                            recordedAt = ts,
                            elapsedRealtimeMs = if (obj.has("ert")) obj.getLong("ert") else null,
                            latitude = obj.getDouble("lat"),
                            longitude = obj.getDouble("lng"),
                            accuracy = if (obj.has("acc")) obj.getDouble("acc") else null,
                            altitude = if (obj.has("alt")) obj.getDouble("alt") else null,
                            speed = if (obj.has("spd")) obj.getDouble("spd") else null,
                            heading = if (obj.has("hdg")) obj.getDouble("hdg") else null,
                            source = "auto_recovered",
                            capturedAt = now,
                            uploadedAt = null,
                            batchSeq = null,
                        ))
                    } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            DiagWriter.log("LEDGER", "auto-recover: read failed: ${e.message}")
            return 0
        }
        var inserted = 0
        for ((rideId, rows) in rawByRide) {
            val filtered = simulateStopZoneFilter(rows)
            // Each ride gets its own 60 s wait. A fallback, a missing handler or a timeout
            // contributes 0 to the total.
            val result = bulkInsert(filtered, 60_000L)
            inserted += result
            DiagWriter.log("LEDGER", "auto-recover: ride=$rideId raw=${rows.size} kept=${filtered.size} attempted=${result}")
        }
        return inserted
    }

    // Great-circle distance in metres between two lat/lng points.
    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val sinLat = Math.sin(dLat / 2.0)
        val cosProduct = Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))
        val sinLng = Math.sin(dLng / 2.0)
        // 6.371E6 is the mean Earth radius in metres
        return Math.asin(Math.sqrt(sinLng * sinLng * cosProduct + sinLat * sinLat)) * (2.0 * 6.371E6)
    }

    /**
     * Rows whose recordedAt Instant.parse rejects are dropped, and the rest are sorted by time. A
     * new StopZoneFilter is made on each call, so stop state never carries over between rides.
     */
    internal fun simulateStopZoneFilter(rows: ArrayList<MigrationFix>): List<MigrationFix> {
        // An empty input returns the same list instance rather than a copy.
        if (rows.isEmpty()) return rows
        val withTs = rows.mapNotNull { row ->
            try { Timed(Instant.parse(row.recordedAt).toEpochMilli(), row) } catch (_: Exception) { null }
        }.sortedBy { it.ms }
        if (withTs.isEmpty()) return emptyList()

        val out = ArrayList<MigrationFix>(withTs.size)
        val filter = StopZoneFilter()
        for (t in withTs) {
            if (filter.accept(t.ms, t.fix.speed, t.fix.latitude, t.fix.longitude)) out.add(t.fix)
        }
        DiagWriter.log("LEDGER", "simulateStopZoneFilter input=${rows.size} timed=${withTs.size} kept=${out.size}")
        return out
    }

    /** The live stop-zone thinning state: fed fixes in time order, [accept] says which to write. */
    internal class StopZoneFilter {
        /**
         * Time of the last fix accept returned true for. It is null before the first one, which
         * makes the first fix always pass the gap check.
         */
        private var lastWrittenMs: Long? = null
        /**
         * The anchor is the first slow fix since the last fast one. It is cleared only by a fast
         * fix or by leaving a stop, not by drifting 50 m away.
         */
        private var anchorLat: Double? = null
        private var anchorLng: Double? = null
        private var anchorMs: Long? = null
        /**
         * stopped is only set in the slow branch after the anchor has been assigned, so the anchor
         * is always present while this is true.
         */
        var stopped = false
            private set

        /**
         * With fixes every 10 s, slow fixes at 0, 10 and 20 s within 50 m are written. At 30 s the
         * dwell reaches 30,000 ms, so the filter becomes stopped, and that fix is skipped because
         * only 10 s have passed since the last write. Later in-radius fixes are skipped until 320
         * s. A fix over 10 km/h or more than 50 m from the anchor is written and resets the state.
         */
        fun accept(ms: Long, speed: Double?, lat: Double, lng: Double): Boolean {
            val speedKmh = (speed ?: 0.0) * 3.6
            var write = false

            if (stopped) {
                val distMoved = haversineMeters(anchorLat!!, anchorLng!!, lat, lng)
                if (speedKmh > maxStopSpeedKmh || distMoved > stopRadiusMeters) {
                    write = true
                    lastWrittenMs = ms
                    stopped = false
                    anchorLat = null
                    anchorLng = null
                    anchorMs = null
                } else {
                    // Before any write, the gap defaults to one past rideGapMs, so the first
                    // candidate is kept.
                    val gapMs = lastWrittenMs?.let { ms - it } ?: (rideGapMs + 1)
                    if (gapMs >= rideGapMs) {
                        write = true
                        lastWrittenMs = ms
                    }
                }
            } else {
                if (speedKmh < minMovingSpeedKmh) {
                    if (anchorLat == null) {
                        anchorLat = lat
                        anchorLng = lng
                        anchorMs = ms
                    }
                    val realAnchorMs = anchorMs ?: ms
                    val realAnchorLat = anchorLat ?: lat
                    val realAnchorLng = anchorLng ?: lng
                    val dwell = ms - realAnchorMs
                    val distance = haversineMeters(realAnchorLat, realAnchorLng, lat, lng)
                    // A slow fix more than 50 m from the anchor is still written, but the anchor
                    // stays put, so the stop cannot start from there until a fast fix clears it.
                    if (dwell >= stopMinDurationMs && distance < stopRadiusMeters) {
                        stopped = true
                        val gapMs = lastWrittenMs?.let { ms - it } ?: (rideGapMs + 1)
                        if (gapMs >= rideGapMs) {
                            write = true
                            lastWrittenMs = ms
                        }
                    } else {
                        write = true
                        lastWrittenMs = ms
                    }
                } else {
                    // A moving fix is always written and drops the anchor, so the next slow fix
                    // starts a new dwell.
                    write = true
                    lastWrittenMs = ms
                    anchorLat = null
                    anchorLng = null
                    anchorMs = null
                }
            }

            return write
        }
    }

    /**
     * Without a writer thread, this returns at once and leaves database open. quitSafely lets
     * messages that are already due finish before the looper exits, and join waits up to 5 s.
     */
    @Synchronized
    fun shutdown(service: android.content.Context? = null) {
        val thread = writerThread ?: return
        val before = pendingCount.get()
        thread.quitSafely()
        try {
            thread.join(5_000)
            if (thread.isAlive) {
                Log.e(TAG, "shutdown: writer thread did not finish in 5s, pendingAtTimeout=${pendingCount.get()}, beforeShutdown=$before")
                if (service != null) {
                    RideDiagnostics.writeEvent(service, 0, "ledger.shutdown_timeout", "error", mapOf(
                        "pending_at_timeout" to pendingCount.get(),
                        "before_shutdown" to before,
                    ))
                }
            } else {
                Log.i(TAG, "shutdown clean (beforeShutdown=$before)")
            }
        } catch (e: InterruptedException) {
            Log.w(TAG, "shutdown join interrupted: ${e.message}")
        }
        // database is closed and the fields cleared even if the thread is still alive after the
        // join. corruptionFallback and missedWriteFlag keep their values.
        try { database?.close() } catch (_: Exception) {}
        writerThread = null
        handler = null
        database = null
        pendingCount.set(0)
    }
}
