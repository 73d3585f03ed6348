/*
 * Performs one ledger write for a single ride, then releases any waiter, logging a failure instead
 * of rethrowing it.
 */
package tasks

import android.database.sqlite.SQLiteDatabase
import com.briravik.DiagWriter
import java.util.concurrent.CountDownLatch

/**
 * Runs on the ledger's writer thread. Mode 3 deletes the ride's rows; mode 2 sets the ride's
 * uploaded_at back to NULL so its rows are pending again. The latch, if any, is counted down after.
 */
class LedgerDeleteTask(
    private val database: SQLiteDatabase,
    private val rideId: Int,
    private val mode: Int,
    private val latch: CountDownLatch? = null,
) : Runnable {
    override fun run() {
        try {
            val args = arrayOf<Any>(rideId)
            // Any mode other than 2 deletes, so an unknown mode also removes the ride's rows.
            if (mode == 2) {
                database.execSQL("UPDATE local_trackpoints SET uploaded_at = NULL WHERE ride_id = ?", args)
            } else {
                database.execSQL("DELETE FROM local_trackpoints WHERE ride_id = ?", args)
            }
        } catch (t: Throwable) {
            DiagWriter.log("LEDGER", "ledger task mode=$mode ride=$rideId failed: ${t.message}")
        }
        // This sits outside the try, so a waiter is released after a logged failure too.
        latch?.countDown()
    }
}
