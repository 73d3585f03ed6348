/*
 * Appends events to a JSON-lines file and reads them back by ride. Every public method is
 * synchronized on the object, so numbering, appends and rewrites never interleave within the
 * process. Callers take the pending list with readPending and drop events by seq with
 * truncateUpTo.
 */
package app.ledger

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import org.json.JSONObject

/**
 * Native diagnostic events, one JSON line each in files/mep_native_diagnostics.jsonl, each with a
 * rising seq kept in the ride state preferences. Events of ride 0 belong to no ride and are pending
 * for every ride.
 */
object RideDiagnostics {
    private const val FILE = "mep_native_diagnostics.jsonl"
    private const val SOURCE = "native"

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    @Synchronized
    fun writeEvent(ctx: Context, rideId: Int, eventType: String, severity: String, payload: Map<String, Any?>) {
        val prefs = ctx.getSharedPreferences("mep_ride_location_state", Context.MODE_PRIVATE)
        // The next seq is taken and committed synchronously before the line is written, so a
        // failed append leaves a gap rather than a reused seq; numbering starts at 1.
        val seq = prefs.getLong("native_diag_next_seq", 1L)
        prefs.edit().putLong("native_diag_next_seq", seq + 1).commit()
        val line = JSONObject()
            .put("seq", seq)
            .put("rideId", rideId)
            .put("occurredAt", Instant.now().toString())
            .put("source", SOURCE)
            .put("eventType", eventType)
            .put("severity", severity)
            .put("payloadJson", JSONObject(payload).toString())
        FileOutputStream(file(ctx), true).use {
            it.write((line.toString() + "\n").toByteArray(Charsets.UTF_8))
            // Forces the new line to storage before returning.
            it.fd.sync()
        }
    }

    @Synchronized
    fun readPending(rideId: Int, ctx: Context): List<Map<String, Any?>> =
        readAll(ctx).filter { it["rideId"] == rideId || it["rideId"] == 0 }

    /** Drops every event with seq up to and including [upTo]; returns how many remain. */
    @Synchronized
    fun truncateUpTo(ctx: Context, upTo: Long): Int {
        // readAll has already dropped lines that failed to parse, so the rewrite discards them
        // too; e.g. seqs 3, 4 and 5 with upTo 4 keep only 5.
        val kept = readAll(ctx).filter { (it["seq"] as Long) > upTo }
        // With nothing kept the file is emptied, not deleted.
        file(ctx).writeText(kept.joinToString("") { JSONObject(it).toString() + "\n" })
        return kept.size
    }

    private fun readAll(ctx: Context): List<Map<String, Any?>> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // Blank lines are skipped, and a line that is not JSON or lacks a field becomes null and
        // is left out, so one damaged line does not stop the read.
        return f.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            try {
                val o = JSONObject(line)
                mapOf(
                    "seq" to o.getLong("seq"),
                    "rideId" to o.getInt("rideId"),
                    "occurredAt" to o.getString("occurredAt"),
                    "source" to o.getString("source"),
                    "eventType" to o.getString("eventType"),
                    "severity" to o.getString("severity"),
                    "payloadJson" to o.getString("payloadJson"),
                )
            } catch (_: Exception) { null }
        }
    }
}
