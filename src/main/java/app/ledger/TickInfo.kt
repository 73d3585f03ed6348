package app.ledger

/**
 * Snapshot of the most recent upload tick. Read by the periodic loop after
 * each `uploadNow` call to build the per-tick info line.
 */
internal data class TickInfo(
    val attempted: Boolean,
    val auth: String,
    val pointsSent: Int,
    val batchSeq: Long?,
    val httpStatus: Int,
    val skippedReason: String?,
    val errorReason: String?,
)
