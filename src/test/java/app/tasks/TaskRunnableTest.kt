/*
 * Drives TaskRunnable(id, target, argument) through its ids and checks the effect each id has on
 * its target or argument. run builds the task and runs it on the test thread, so each assertion
 * reads state right after the call. Tests group ids by kind: view updates, activity start, event
 * delivery, futures, module state, install referrer, work-data deletes, semaphore-guarded
 * runnables, job completion, callable results and the debug overlay. ctx, marked as an active
 * instance, is shared by the ids that take a React context.
 */
package app.tasks

import android.content.ContextWrapper
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.G_2
import androidx.fragment.app.K_2
import androidx.work.impl.workers.ConstraintTrackingWorker
import async.ResultFuture
import calls.CallResult
import calls.CallbackHolder
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.devsupport.inspector.TracingState
import com.facebook.react.modules.blob.BlobModule
import com.facebook.react.runtime.ReactHostImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import controllers.ViewController
import database.Database
import devoverlay.DebugOverlay
import devoverlay.DebugSettingsHolder
import dispatch.EventDispatcher
import dispatch.FutureHolder
import entries.ObserverEntry
import events.WorkInfoEvent
import executors.FutureRelay
import executors.LockedRunnable
import fonts.TypefaceTarget
import futures.CancelledState
import futures.SettableFuture
import icons.IconTarget
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore
import modules.ModuleState
import modules.PendingRequest
import observers.ObserverNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import payloads.EventPayload
import referrer.InstallReferrerClient
import referrer.InstallReferrerConnector
import sinks.EventSink
import threads.PriorityRunner
import viewevents.ViewEvent
import web.WebSocketClient
import web.WebSocketHolder
import workdata.StateHolder
import workdb.DatabaseHolder
import workdb.StatementPool

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
  private val app = RuntimeEnvironment.getApplication()
  private val ctx = ReactApplicationContext(app).apply { activeInstance = true }

  private fun run(id: Int, target: Any?, argument: Any?) = TaskRunnable(id, target, argument).run()

  @Test fun viewTasks() {
    val image = ImageView(app)
    val drawable = ColorDrawable(Color.BLUE)
    // Id 0 sets the drawable on the target's image, and id 2 sets the typeface on its text.
    run(0, IconTarget(image), drawable)
    assertSame(drawable, image.drawable)
    val text = TextView(app)
    run(2, TypefaceTarget(text), Typeface.MONOSPACE)
    assertSame(Typeface.MONOSPACE, text.typeface)
    val view = View(app)
    // Id 15 performs haptic feedback on the view with the given constant.
    run(15, view, HapticFeedbackConstants.LONG_PRESS)
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(view).lastHapticFeedbackPerformed())
  }

  @Test fun startActivityTaskLogsFailure() {
    run(1, app, Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    val failing = object : ContextWrapper(app) {
      override fun startActivity(intent: Intent?) = throw IllegalStateException("no activity")
    }
    // A failing start is not rethrown: id 1 logs the exception under the IntentUtils tag.
    run(1, failing, Intent())
    assertTrue(ShadowLog.getLogsForTag("IntentUtils").any { it.throwable?.message == "no activity" })
  }

  @Test fun dispatchAndDeliveryTasks() {
    val got = ArrayList<Any?>()
    // Id 3 dispatches the event as not sticky.
    run(3, EventDispatcher { e, sticky -> got.add(e to sticky) }, WorkInfoEvent("w1", "RUNNING"))
    assertEquals(WorkInfoEvent("w1", "RUNNING") to false, got.single())
    val module = BlobModule()
    // Id 5 gives the module the context as its collector context.
    run(5, ctx, module)
    assertSame(ctx, module.collectorContext)
    val entry = ObserverEntry("k") { k, v -> got.add("$k=$v") }
    // Id 6 passes the notifier's value to each entry, which records it and calls its callback with
    // key and value.
    run(6, mutableListOf(entry), ObserverNotifier(42))
    assertEquals(42, entry.lastValue)
    assertEquals("k=42", got.last())
    var ran = false
    // Id 7 runs the runnable through the PriorityRunner before run returns.
    run(7, PriorityRunner(), Runnable { ran = true })
    assertTrue(ran)
    val fragment = K_2()
    val observer = G_2()
    // Id 13 registers the observer as the fragment's only back observer.
    run(13, fragment, observer)
    assertSame(observer, fragment.backObservers.single())
    val buffer = io.invertase.notifee.d_2().apply { a.add("evt") }
    // Id 20 flushes the buffered event into a JS call on the context, where it is the second
    // argument.
    run(20, buffer, ctx)
    assertEquals("evt", ctx.jsCalls.single().args[1])
    val host = ReactHostImpl()
    val result = CallResult()
    // Ids 22, 23, 24 and 28 hand the argument to the target: a start result, a token kept beside
    // the client's URL, a payload and a view event.
    run(22, host, result)
    assertSame(result, host.startResult)
    val socket = WebSocketHolder(WebSocketClient("ws://h/"))
    run(23, socket, "token")
    assertEquals("token" to "ws://h/", socket.client!!.token to socket.client!!.url)
    val sink = EventSink()
    run(24, sink, EventPayload("e", 1))
    assertEquals(EventPayload("e", 1), sink.delivered.single())
    val controller = ViewController()
    run(28, controller, ViewEvent(3, "press"))
    assertEquals(ViewEvent(3, "press"), controller.handled.single())
  }

  @Test fun futureTasks() {
    val live = ResultFuture()
    // Id 4 leaves the live future untouched while the held future is pending.
    run(4, FutureHolder(SettableFuture()), live)
    assertEquals(null, live.state)
    val cancelledHolder = FutureHolder(SettableFuture().apply { cancel(false) })
    // A cancelled held future is copied into live as a CancelledState marked interrupted.
    run(4, cancelledHolder, live)
    assertTrue((live.state as CancelledState).interrupted)

    val out = SettableFuture()
    // Id 11 completes out with the relay's value, or cancels out when the relay's source is
    // cancelled.
    run(11, FutureRelay(SettableFuture()) { "value" }, out)
    assertEquals("value", out.get())
    val cancelledOut = SettableFuture()
    run(11, FutureRelay(SettableFuture().apply { cancel(true) }) { "value" }, cancelledOut)
    assertTrue(cancelledOut.state is CancelledState)

    val worker = ConstraintTrackingWorker()
    val result = ResultFuture()
    // Id 14 sets the worker's future to the result, or to a RetryResult when constraints are
    // unmet.
    run(14, worker, result)
    assertSame(result, worker.future.get())
    val retrying = ConstraintTrackingWorker().apply { areConstraintsUnmet = true }
    run(14, retrying, result)
    assertTrue(retrying.future.get() is worker.RetryResult)

    val simple = SimpleSettableFuture()
    // Id 26 sets the callable's result; if the callable throws, get surfaces the error wrapped in
    // ExecutionException.
    run(26, simple, java.util.concurrent.Callable { 5 })
    assertEquals(5, simple.get())
    val failed = SimpleSettableFuture()
    run(26, failed, java.util.concurrent.Callable { throw IllegalStateException("x") })
    assertTrue(runCatching { failed.get() }.exceptionOrNull() is ExecutionException)
  }

  @Test fun moduleStateTasks() {
    val state = ModuleState()
    // Id 8 with true leaves the state inactive; id 9 with a context makes it active.
    run(8, state, true)
    assertFalse(state.active)
    run(9, state, ctx)
    assertTrue(state.active)
    run(10, state, PendingRequest("a", mutableListOf(1)))
    // Requests under the same key merge their items into one queued entry.
    run(10, state, PendingRequest("a", mutableListOf(2)))
    assertEquals(listOf<Any?>(1, 2), state.queue.single().items)
    state.queue.single().sent = true
    // Once that entry is marked sent, a request under the same key queues a new entry.
    run(10, state, PendingRequest("a", mutableListOf(3)))
    assertEquals(2, state.queue.size)
  }

  @Test fun installReferrerConnects() {
    val connector = InstallReferrerConnector()
    // Under Robolectric the client is created but reports SERVICE_UNAVAILABLE.
    run(12, connector, app)
    assertTrue(connector.clientInstance is InstallReferrerClient)
    assertEquals(InstallReferrerClient.SERVICE_UNAVAILABLE, connector.responseCode)
    val err = ByteArrayOutputStream()
    val old = System.err
    // stderr is swapped for a buffer and restored in finally, since a null context makes id 12
    // print its warning there.
    System.setErr(PrintStream(err))
    try { run(12, InstallReferrerConnector(), null) } finally { System.setErr(old) }
    assertTrue(err.toString().contains("getInstallReferrer will be unavailable"))
  }

  @Test fun workDataDeleteAndPooledStatement() {
    val sqlite = SQLiteDatabase.create(null)
    sqlite.execSQL("CREATE TABLE work_data (id TEXT PRIMARY KEY)")
    for (id in listOf("a", "b", "c", "d")) sqlite.execSQL("INSERT INTO work_data VALUES (?)", arrayOf(id))
    val db = Database(sqlite, allowMainThreadQueries = true)
    fun ids() = sqlite.rawQuery("SELECT id FROM work_data ORDER BY id", null).use { c ->
      generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }
    // Id 16 deletes each listed id and skips null.
    run(16, StateHolder(DatabaseHolder(db, Any())), mutableListOf("a", null))
    assertEquals(listOf("b", "c", "d"), ids())
    sqlite.execSQL("CREATE TRIGGER keep_d BEFORE DELETE ON work_data WHEN old.id = 'd' BEGIN SELECT RAISE(ABORT, 'kept'); END")
    // The trigger aborts deleting d, and b survives too, so the whole list is deleted together or
    // not at all.
    assertTrue(runCatching { run(16, StateHolder(DatabaseHolder(db, Any())), mutableListOf("b", "d")) }.isFailure)
    assertEquals(listOf("b", "c", "d"), ids())
    val pool = StatementPool(db, "DELETE FROM work_data WHERE id = ?")
    // Id 17 runs the pooled statement bound to the argument.
    run(17, StateHolder(DatabaseHolder(db, pool)), "c")
    assertEquals(listOf("b", "d"), ids())
    assertTrue(runCatching { run(17, StateHolder(DatabaseHolder(db, pool)), "d") }.isFailure)
    assertEquals(listOf("b", "d"), ids())
    // The pool still hands out a statement after the failed run.
    assertTrue(pool.acquire() != null)
  }

  @Test fun lockedRunnablesReleaseEvenWhenActionThrows() {
    val lock = Semaphore(0)
    val boom = Runnable { throw IllegalStateException("boom") }
    assertTrue(runCatching { run(19, LockedRunnable(lock), boom) }.isFailure)
    // Ids 19 and 27 take the lock and the runnable in opposite order; each releases a permit even
    // though the action throws, giving 2.
    assertTrue(runCatching { run(27, boom, LockedRunnable(lock)) }.isFailure)
    assertEquals(2, lock.availablePermits())
  }

  @Test fun jobFinishedIsReported() {
    val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
    // Id 21 reports the job finished without asking for a reschedule.
    run(21, service, null)
    assertTrue(shadowOf(service).isJobFinished)
    assertFalse(shadowOf(service).isRescheduleNeeded)
  }

  @Test fun callableResultReachesCallbacks() {
    val done = CallbackHolder()
    // Id 25 forwards a CallResult that is already complete at once.
    run(25, java.util.concurrent.Callable { CallResult().apply { complete("now") } }, done)
    assertEquals("now", done.result)
    val later = CallResult()
    val waiting = CallbackHolder()
    run(25, java.util.concurrent.Callable { later }, waiting)
    // A result completed later still reaches the holder.
    later.complete("later")
    assertEquals("later", waiting.result)
    val cancelled = CallbackHolder()
    // A CancellationException marks the holder cancelled; any other exception is stored as its
    // error.
    run(25, java.util.concurrent.Callable { throw CancellationException() }, cancelled)
    assertTrue(cancelled.cancelled)
    val failed = CallbackHolder()
    run(25, java.util.concurrent.Callable { throw IllegalStateException("x") }, failed)
    assertEquals("x", failed.error!!.message)
  }

  @Test fun debugOverlayFollowsTracingState() {
    val overlay = DebugOverlay(app)
    val holder = DebugSettingsHolder(overlay, "profiler")
    fun color() = (overlay.statusIndicator.background as GradientDrawable).color!!.defaultColor
    // Background tracing turns the indicator red, shows the dialog and binds the holder's string
    // to the overlay.
    run(-1, holder, TracingState.ENABLED_IN_BACKGROUND_MODE)
    assertEquals(Color.RED, color())
    assertEquals("Profiling Active", overlay.statusLabel.text.toString())
    assertTrue(overlay.dialog.isShowing)
    assertEquals("profiler", overlay.boundState)
    // Disabling turns the indicator grey and labels it stopped.
    run(-1, holder, TracingState.DISABLED)
    assertEquals(Color.GRAY, color())
    assertEquals("Profiling Stopped", overlay.statusLabel.text.toString())
    // CDP mode hides the dialog.
    run(-1, holder, TracingState.ENABLED_IN_CDP_MODE)
    assertFalse(overlay.dialog.isShowing)
  }
}
