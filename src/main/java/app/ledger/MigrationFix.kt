package app.ledger

/** One fix on its way into the ledger: a row of local_trackpoints before it has an id. */
data class MigrationFix(
    val rideId: Int,
    val recordedAt: String,
    val elapsedRealtimeMs: Long?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val altitude: Double?,
    val speed: Double?,
    val heading: Double?,
    val source: String,
    val capturedAt: Long,
    val uploadedAt: Long?,
    val batchSeq: Long?,
)

/** One row of local_trackpoints as the ledger queries read it. */
data class LedgerRow(
    val id: Long,
    val rideId: Int,
    val recordedAt: String,
    val elapsedRealtimeMs: Long?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val altitude: Double?,
    val speed: Double?,
    val heading: Double?,
)

/** A fix with its recorded time in epoch ms, for sorting. */
internal data class Timed(val ms: Long, val fix: MigrationFix)
