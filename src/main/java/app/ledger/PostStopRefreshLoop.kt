package app.ledger

import com.briravik.DiagWriter
import com.briravik.RideLocationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PostStopRefreshLoop(
    private val service: RideLocationService,
) {
    suspend fun run(scope: CoroutineScope) {
        // Every 5s while capture is stopped for finish, poll the pending
        // count and re-emit the foreground notification only when the count
        // changes. The loop exits once gpsCaptureStoppedForFinish is cleared.
        var lastPending = -2L // sentinel so first iteration always emits
        // Returns without any refresh if capture is not stopped for finish, and the first poll
        // comes 5s after start.
        if (!scope.isActive || !service.gpsCaptureStoppedForFinish) return
        delay(5_000L)
        while (service.gpsCaptureStoppedForFinish) {
            // A failed read becomes -1, which differs from the -2 start value and from real
            // counts, so repeated failures refresh only once.
            val pending = try {
                LocalTrackpointStore.getPendingCount(service.rideId)
            } catch (_: Throwable) { -1L }
            if (pending != lastPending) {
                try {
                    service.startInForeground(service.currentChallengeTitle)
                } catch (e: Exception) {
                    DiagWriter.log("SVC", "post-stop refresh failed: ${e.message}")
                }
                // Updated even when the refresh threw, so it is retried only after the count
                // changes.
                lastPending = pending
            }
            if (!scope.isActive || !service.gpsCaptureStoppedForFinish) break
            delay(5_000L)
        }
    }
}
