/*
 * Runs one upload trigger picked by variant: 0 drains with force_flush, 1 and 2 run one fcm_pull
 * upload, and any other value drains with post_stop; exceptions are logged, not thrown.
 */
package app.ledger

import com.briravik.DiagWriter
import com.briravik.RideLocationService

class UploadTriggerTask(
    private val variant: Int,
    private val service: RideLocationService,
) {
    suspend fun run() {
        // Variants 1 and 2 differ only in this log prefix.
        val failurePrefix = when (variant) {
            0 -> "drain failed: "
            1 -> "fcm_pull post-stop tick failed: "
            2 -> "fcm_pull tick failed: "
            else -> "post_stop drain failed: "
        }
        try {
            when (variant) {
                0 -> service.runUploadDrainToCompletion("force_flush")
                1 -> service.uploadNow("fcm_pull")
                2 -> service.uploadNow("fcm_pull")
                else -> service.runUploadDrainToCompletion("post_stop")
            }
        } catch (e: Exception) {
            DiagWriter.log("UPLOAD", "$failurePrefix${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
