package app.ledger

import com.briravik.DiagWriter
import com.briravik.RideLocationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PeriodicUploadLoop(
    private val service: RideLocationService,
) {
    suspend fun run(periodicUploadLoopScope: CoroutineScope) {
    // Orphan recovery on start: picks up a leftover .processing file.
    try { service.recoverLeftoverProcessingFile() }
    catch (e: Exception) { DiagWriter.log("UPLOAD", "recover leftover failed: ${e.message}") }
    // Reconcile runs only for a positive rideId, and the missed-write flag is cleared only if the
    // reconcile call returned without throwing.
    val rideIdAtStart = service.rideId
    if (rideIdAtStart > 0) {
        try {
            // Re-import this ride's JSONL spool into the ledger.
            val importedAttempted = service.reconcileJsonlIntoLedgerForRide(rideIdAtStart)
            DiagWriter.log("UPLOAD", "service_start_reconcile ride=$rideIdAtStart importedAttempted=$importedAttempted")
            // Clear a stale missed-write marker.
            val ctx = service.applicationContext
            LocalTrackpointStore.clearMissedWriteFlag(ctx)
        } catch (e: Exception) {
            DiagWriter.log("UPLOAD", "service_start_reconcile_failed: ${e.message}")
        }
    }
    // The delay comes first, so the first periodic upload fires one interval after start.
    while (periodicUploadLoopScope.isActive) {
        // Re-check cancellation after the delay so no upload fires once
        // the scope has been cancelled.
        delay(service.uploadIntervalMs)
        if (!periodicUploadLoopScope.isActive) break
        // Skip the periodic upload while the periodic-upload flag is off.
        if (!service.isPeriodicUploadEnabled()) {
            // Record the skipped tick through the periodic gate diag.
            service.diagPeriodicGate(
                "periodic_skipped_flag_disabled",
                "kotlin_periodic_upload_enabled=false in SharedPrefs; " +
                    "uploader idle",
            )
            // A tick skipped because the flag is off takes no pending counts and emits no tick
            // line.
            continue
        }
        // Per-tick observability. Captures pre-state before uploadNow,
        // post-state after. Only emitted when there's something
        // meaningful to say (rows pending, attempted POST, or skipped
        // for explicit reason). Pure idle (no rows, no POST, no
        // reason) stays silent.
        val rideIdForTick = service.rideId
        // rideIdForTick is read once so the before and after counts refer to the same ride.
        val pendingBefore = if (rideIdForTick > 0)
            LocalTrackpointStore.getPendingCount(rideIdForTick)
        else 0L
        val onlineAtTick = service.isNetworkOnline()
        // Sampled before uploadNow, so mutex_busy reports whether the lock was held at tick start.
        val mutexLockedAtTick = service.uploadMutex.isLocked
        val tickStartMs = System.currentTimeMillis()
        // Reset lastTickInfo before the call; uploadNow may set it.
        service.lastTickInfo = null
        try {
            service.uploadNow("periodic")
        } catch (e: Exception) {
            DiagWriter.log("UPLOAD", "tick failed: ${e.javaClass.simpleName}: ${e.message}")
            // skippedReason is non-null, so a failed tick always produces a tick line, and status
            // -1 sets it apart from the 0 used when no TickInfo exists.
            service.lastTickInfo = TickInfo(
                attempted = false,
                auth = "missing",
                pointsSent = 0,
                batchSeq = null,
                httpStatus = -1,
                skippedReason = "exception",
                errorReason = "${e.javaClass.simpleName}: ${e.message}",
            )
        }
        val tickDurationMs = System.currentTimeMillis() - tickStartMs
        val pendingAfter = if (rideIdForTick > 0)
            LocalTrackpointStore.getPendingCount(rideIdForTick)
        else 0L
        // Null means uploadNow left no info this tick, so the fields fall back to attempted=no,
        // auth=missing and status=0.
        val tickInfo = service.lastTickInfo
        // For example, pending_before=0 with no POST and no skip reason stays silent, while
        // pending_before=3 logs even if nothing was sent.
        val didAnything = pendingBefore > 0 ||
            (tickInfo?.attempted ?: false) ||
            tickInfo?.skippedReason != null
        if (didAnything) {
            val attemptedStr = (tickInfo?.attempted ?: false).let { if (it) "yes" else "no" }
            val authStr = tickInfo?.auth ?: "missing"
            val pointsSentStr = (tickInfo?.pointsSent ?: 0).toString()
            val batchSeqStr = tickInfo?.batchSeq?.toString() ?: "-"
            val httpStatusStr = (tickInfo?.httpStatus ?: 0).toString()
            val skippedStr = tickInfo?.skippedReason ?: "-"
            val errorStr = tickInfo?.errorReason ?: "-"
            DiagWriter.log(
                "UPLOAD",
                "tick reason=periodic ride=$rideIdForTick " +
                "pending_before=$pendingBefore pending_after=$pendingAfter " +
                "attempted=$attemptedStr auth=$authStr " +
                "online=${if (onlineAtTick) "yes" else "no"} " +
                "mutex_busy=${if (mutexLockedAtTick) "yes" else "no"} " +
                "points_sent=$pointsSentStr batch_seq=$batchSeqStr " +
                "status=$httpStatusStr skipped=$skippedStr error=$errorStr " +
                "duration_ms=$tickDurationMs",
            )
        }
    }
}
}
