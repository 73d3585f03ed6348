/*
 * Runs one of four jobs, chosen by mode, fed from four untyped slots that each branch casts to its
 * own types. Mode 1 writes a progress label, mode 0 passes an image-store request to
 * ImageStoreManager, and mode 2 records an error and shows a cached RedBox dialog. Any other mode
 * bulk-inserts location fixes in one transaction and then releases a CountDownLatch. The slot
 * contents must match the branch, or a cast throws ClassCastException.
 */
package app.task

import android.util.Log
import android.database.sqlite.SQLiteDatabase
import app.devtools.OwnerState
import app.devtools.RedBoxDialog
import app.errors.ErrorCookie
import app.ledger.MigrationFix
import app.ledger.LocalTrackpointStore.normalizeTimestamp
import com.facebook.react.bridge.Callback
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.devsupport.RedBoxContent
import com.facebook.react.devsupport.StackFrame
import com.facebook.react.modules.camera.ImageStoreManager
import com.briravik.DiagWriter
import kotlin.jvm.internal.Ref
import java.util.Locale
import java.util.concurrent.CountDownLatch

class TaskRunnable(
    val target: Any?,
    val payload: Any?,
    val extra: Any?,
    val holder: Any?,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            1 -> {
                val received = target as Int?
                val total = extra as Int?
                val title = holder as OwnerState
                val label = payload as String?
                val suffix =
                    if (received != null && total != null && total > 0) {
                        " %.1f%%".format(
                            Locale.getDefault(),
                            received.toFloat() / total * 100,
                        )
                    } else {
                        ""
                    }
                // With received 512 and total 2048 the suffix is " 25.0%", formatted in the
                // default locale, giving "Loading 25.0%…" for a null label. A null total or one
                // that is zero or less drops the suffix, giving "Loading…".
                title.label?.setText("${label ?: "Loading"}$suffix…")
            }
            0 -> {
                val manager = target as ImageStoreManager?
                val uri = payload as String?
                val success = extra as Callback?
                val error = holder as Callback?
                ImageStoreManager.a(manager, uri, success, error)
            }
            2 -> {
                val devSupportManager = target as DevSupportManagerBase
                // Title, stack and cookie are stored on the manager on every call, even when a
                // dialog already exists.
                devSupportManager.lastErrorTitle = payload as String?
                devSupportManager.lastErrorStack = extra as Array<StackFrame>?
                devSupportManager.lastErrorCookie = holder as ErrorCookie?
                if (devSupportManager.redBoxDialog == null) {
                    // The dialog is built only once and cached on the manager, so later errors
                    // reuse it.
                    val redBox = RedBoxDialog()
                    redBox.owner = devSupportManager
                    redBox.content = RedBoxContent()
                    redBox.setTitle("RedBox")
                    devSupportManager.redBoxDialog = redBox
                }
                // A missing dialog or window counts as not showing, so show is called, and an open
                // dialog is left alone.
                if (devSupportManager.redBoxDialog?.dialog?.isShowing != true) {
                    devSupportManager.redBoxDialog?.show()
                }
            }
            else -> {
                val db = target as SQLiteDatabase
                val fixes = payload as List<MigrationFix>
                val inserted = extra as Ref.IntRef
                val latch = holder as CountDownLatch
                try {
                    // All fixes share one non-exclusive transaction. endTransaction commits only
                    // if setTransactionSuccessful was reached, so an exception on any fix rolls
                    // back the whole batch.
                    db.beginTransactionNonExclusive()
                    try {
                        val sql =
                            "INSERT OR IGNORE INTO local_trackpoints\n" +
                                "  (ride_id, recorded_at, elapsed_realtime_ms,\n" +
                                "   latitude, longitude, accuracy, altitude, speed, heading,\n" +
                                "   source, captured_at, uploaded_at, batch_seq)\n" +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        // One compiled statement is reused for every fix and is closed in finally
                        // even if binding throws.
                        val stmt = db.compileStatement(sql)
                        try {
                            for (fix in fixes) {
                                stmt.bindLong(1, fix.rideId.toLong())
                                stmt.bindString(2, normalizeTimestamp(fix.recordedAt))
                                // Absent optional fields are bound to NULL explicitly, so all 13
                                // placeholders are set for each fix.
                                if (fix.elapsedRealtimeMs != null) stmt.bindLong(3, fix.elapsedRealtimeMs) else stmt.bindNull(3)
                                stmt.bindDouble(4, fix.latitude)
                                stmt.bindDouble(5, fix.longitude)
                                if (fix.accuracy != null) stmt.bindDouble(6, fix.accuracy) else stmt.bindNull(6)
                                if (fix.altitude != null) stmt.bindDouble(7, fix.altitude) else stmt.bindNull(7)
                                if (fix.speed != null) stmt.bindDouble(8, fix.speed) else stmt.bindNull(8)
                                if (fix.heading != null) stmt.bindDouble(9, fix.heading) else stmt.bindNull(9)
                                stmt.bindString(10, fix.source)
                                stmt.bindLong(11, fix.capturedAt)
                                if (fix.uploadedAt != null) stmt.bindLong(12, fix.uploadedAt) else stmt.bindNull(12)
                                if (fix.batchSeq != null) stmt.bindLong(13, fix.batchSeq) else stmt.bindNull(13)
                                // INSERT OR IGNORE skips rows that break a constraint instead of
                                // failing the batch. inserted still rises once per executed fix.
                                stmt.executeInsert()
                                stmt.clearBindings()
                                inserted.element++
                            }
                        } finally {
                            stmt.close()
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                } catch (t: Throwable) {
                    // The failure is logged and swallowed, so the caller sees only the value in
                    // inserted.
                    Log.e("LocalTrackpointStore", "bulkInsertFixes failed: ${t.message}", t)
                    DiagWriter.log("LEDGER", "bulkInsertFixes failed: ${t.javaClass.simpleName}: ${t.message}")
                }
                // Counted down after both success and a caught failure, so a waiting thread is
                // released either way.
                latch.countDown()
            }
        }
    }

    /**
     * Fills the slots as target=received, payload=label, extra=total, holder=state with mode 1,
     * matching the casts in that branch.
     */
    constructor(received: Int?, total: Int?, state: OwnerState, label: String?) :
        this(received, label, total, state, 1)
}
