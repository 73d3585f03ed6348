/*
 * Runs on the ledger writer thread and reports through state it shares with the caller: success is
 * written before latch is counted down, so a caller that waited on the latch reads the final
 * value. Rows change in one transaction, so either all of them get the same time and batch number
 * or, when anything throws, none of them does.
 */
package app.ledger

import android.database.sqlite.SQLiteDatabase
import com.briravik.DiagWriter
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Marks the rows [ids] uploaded now with [batchSeq], in one transaction, on the ledger's writer thread. */
class MarkUploadedTask(
    private val db: SQLiteDatabase,
    private val ids: List<Long>,
    private val batchSeq: Long,
    private val success: Ref.BooleanRef,
    private val latch: CountDownLatch,
) : Runnable {
    override fun run() {
        try {
            val now = System.currentTimeMillis()
            db.beginTransactionNonExclusive()
            try {
                // One compiled statement is rebound for each id; an id with no matching row
                // updates nothing and raises no error.
                db.compileStatement("UPDATE local_trackpoints SET uploaded_at = ?, batch_seq = ? WHERE id = ?").use { stmt ->
                    for (id in ids) {
                        stmt.bindLong(1, now)
                        stmt.bindLong(2, batchSeq)
                        stmt.bindLong(3, id)
                        stmt.executeUpdateDelete()
                    }
                }
                db.setTransactionSuccessful()
                success.element = true
            } finally {
                db.endTransaction()
            }
        } catch (t: Throwable) {
            success.element = false
            DiagWriter.log("LEDGER", "markUploaded failed: ${t.javaClass.simpleName}: ${t.message}")
        }
        // Reached after both success and failure.
        latch.countDown()
    }
}
