/*
 * Runs one of many unrelated small jobs as a single Runnable, choosing the job by the integer code
 * it was built with. Each branch of run casts target and argument to the types that job expects,
 * so a code paired with the wrong objects fails at run time with a cast error. The jobs cover UI
 * updates, passing results or cancellation from one future to another, database deletes inside
 * transactions, reflective setup of a referrer client, and overlay updates. Apart from its three
 * constructor values the class keeps no state, so each call to run repeats the same job on the
 * same objects.
 */
package app.tasks

import icons.IconTarget

import workdb.StatementPool
import workdb.DatabaseHolder

import worker.RetryResult

import dispatch.EventDispatcher
import dispatch.FutureHolder

import async.ResultFuture

import threads.PriorityRunner

import executors.FutureRelay
import executors.LockedRunnable

import futures.CancelledState
import futures.SettableFuture

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

import androidx.activity.G_2
import androidx.activity.n_2
import androidx.fragment.app.K_2
import androidx.work.impl.workers.ConstraintTrackingWorker

import app.ledger.LocalTrackpointStore
import app.notifee.core.Logger

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.devsupport.inspector.TracingState
import com.facebook.react.modules.blob.BlobCollector
import com.facebook.react.modules.blob.BlobModule
import com.facebook.react.runtime.ReactHostImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.briravik.DiagWriter
import com.briravik.RideLocationService

import workdata.StateHolder

import io.invertase.notifee.d_2

import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

import web.WebSocketHolder

import sinks.EventSink
import calls.CallResult
import calls.CallbackHolder
import calls.CompletionHandler

import database.SqlStrings
import database.Database

import payloads.EventPayload

import controllers.ViewController

import viewevents.ViewEvent

import devoverlay.DebugSettingsHolder

import modules.ModuleState
import modules.PendingRequest

import fonts.TypefaceTarget

import events.WorkInfoEvent

import observers.ObserverNotifier

import entries.ObserverEntry

import referrer.InstallReferrerConnector
import referrer.ReferrerHandler

/** Runs one of several small tasks, selected by [taskId], on [target] with [argument]. */
class TaskRunnable(
    val taskId: Int,
    val target: Any?,
    val argument: Any?
) :
    Runnable {
    /**
     * Any taskId outside 0 to 28 falls to the final else branch, which expects a
     * DebugSettingsHolder target.
     */
    override fun run() {
        when (taskId) {
            // The drawable must be non-null, because casting null to Drawable throws before
            // setIcon is reached.
            0 -> {
                (target as IconTarget).setIcon(argument as Drawable)
            }

            1 -> {
                val context = target as Context
                val intent = argument as Intent?
                try {
                    // A failure such as no activity matching the intent is logged and swallowed,
                    // so the runnable never throws to the thread that runs it.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Logger.e(
                        "IntentUtils",
                        "An error occurred whilst trying to start activity on Ui Thread",
                        e
                    )
                }
            }

            2 -> {
                (target as TypefaceTarget).applyTypeface(argument as Typeface)
            }

            3 -> {
                (target as EventDispatcher).dispatch(argument as WorkInfoEvent?, false)
            }

            // Cancellation passes one way only: if the holder's settable future is in
            // CancelledState, the argument future is cancelled with true passed to cancel.
            // Otherwise nothing happens.
            4 -> {
                val target = target as FutureHolder
                val future = argument as ResultFuture
                if (target.settable.state is CancelledState) {
                    future.cancel(true)
                }
            }

            5 -> {
                val target = target as ReactApplicationContext?
                val module = argument as BlobModule?
                BlobCollector.a(target, module)
            }

            // The notifier's current value is read again for each observer and stored as lastValue
            // before notifyValue, so each entry records exactly the value it was sent. An empty
            // list does nothing, and null notifiers or entries only throw once the loop runs.
            6 -> {
                val target = target as MutableList<ObserverEntry?>
                val notifier = argument as ObserverNotifier?
                for (observer in target) {
                    val current = notifier!!.currentValue
                    observer!!.lastValue = current
                    observer.notifyValue(
                        observer.key,
                        current
                    )
                }
            }

            7 -> {
                val runnable = target as PriorityRunner
                val action = argument as Runnable
                // setThreadPriority with no thread id changes the calling thread, so the
                // background priority stays on that thread after the action returns.
                try {
                    // A failure to lower the priority is ignored, so the action still runs at the
                    // thread's current priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                } catch (e: Throwable) {
                }
                action.run()
            }

            // The flag is stored before refresh so that refresh works from the new value. Case 9
            // follows the same order for the context.
            8 -> {
                val target = target as ModuleState
                target.enabled = argument as Boolean?
                target.refresh()
            }

            9 -> {
                val target = target as ModuleState
                target.context = argument as ReactContext?
                target.refresh()
            }

            10 -> {
                val target = target as ModuleState
                val pendingRequest = argument as PendingRequest
                // Holding the lock on byKey makes the key check, merge attempt and queueing one
                // step for any code that takes the same lock. Because of short-circuiting,
                // tryMerge is called only when the key is already present. For example, a request
                // with an unseen key is queued without a merge attempt, and one whose merge
                // returns false is queued as well.
                synchronized(target.byKey) {
                    if (!target.byKey.containsKey(pendingRequest.key) || !target.tryMerge(
                            pendingRequest
                        )
                    ) {
                        target.queue.add(pendingRequest)
                    }
                }
            }

            // The provider is only asked for a value when the result holder is not cancelled.
            // Otherwise the argument future is cancelled, so it always ends either set or
            // cancelled.
            11 -> {
                val target = target as FutureRelay
                val settableFuture = argument as SettableFuture?
                if (target.resultHolder.state !is CancelledState) {
                    settableFuture!!.set(target.provider.get())
                } else {
                    settableFuture!!.cancel(true)
                }
            }

            12 -> {
                val target = target as InstallReferrerConnector
                val context = argument as Context?
                try {
                    // The client is built by reflection: the static newBuilder(Context) on the
                    // client class, then build on the returned builder. The listener interface is
                    // met by a dynamic proxy that sends calls to ReferrerHandler(0, target).
                    val cls: Class<*> = InstallReferrerConnector.clientClass
                    val builder = cls.getMethod("newBuilder", android.content.Context::class.java)
                        .invoke(null, context)
                    target.clientInstance = builder!!.javaClass.getMethod("build").invoke(builder)
                    val listenerClass: Class<*> = InstallReferrerConnector.listenerClass
                    target.listenerProxy =
                        Proxy.newProxyInstance(
                            listenerClass.getClassLoader(),
                            arrayOf<Class<*>>(listenerClass),
                            ReferrerHandler(0, target)
                        )
                    // startConnection is looked up with the listener type as its parameter and
                    // called on the built client with the proxy.
                    cls.getMethod(
                        "startConnection",
                        *arrayOf<Class<*>>(listenerClass)
                    ).invoke(target.clientInstance, target.listenerProxy)
                } catch (e: Exception) {
                    // Any failure along the way is only printed, and fields assigned before the
                    // failure stay set. For example, clientInstance stays set if creating the
                    // proxy throws.
                    System.err.println("RNInstallReferrerClient exception. getInstallReferrer will be unavailable: " + e.message)
                    e.printStackTrace(System.err)
                }
            }

            13 -> {
                n_2.`_access$addObserverForBackInvoker`(target as K_2, argument as G_2)
            }

            14 -> {
                val target = target as ConstraintTrackingWorker
                val future = argument as ResultFuture?
                synchronized(target.lock) {
                    if (target.areConstraintsUnmet) {
                        target.future.setRetry(RetryResult())
                    } else {
                        target.future.set(future)
                    }
                }
            }

            // The argument is the feedback constant passed through unchanged. A null value fails
            // the Int cast.
            15 -> {
                (target as View).performHapticFeedback(argument as Int)
            }

            16 -> {
                val target = target as StateHolder
                val list = argument as MutableList<String?>
                val db = target.dbHolder as DatabaseHolder
                val roomDatabase = db.database as Database
                roomDatabase.checkThread()
                val builder = StringBuilder()
                // The statement gets one placeholder per id, so three ids give three placeholders
                // appended by SqlStrings inside the parentheses.
                builder.append("DELETE FROM work_data WHERE id in (")
                SqlStrings.appendPlaceholders(list.size, builder)
                builder.append(")")
                val sql = builder.toString()
                roomDatabase.checkState()
                roomDatabase.checkThread()
                val statement =
                    roomDatabase.openHelper().writableDatabase().compileStatement(sql)
                // Binding indices start at 1 and follow list order, matching the placeholder
                // order. A null id is bound as SQL NULL rather than skipped, which keeps later
                // indices aligned.
                var index = 1
                for (id in list) {
                    if (id == null) {
                        statement!!.bindNull(index)
                    } else {
                        statement!!.bindString(index, id)
                    }
                    index++
                }
                // setTransactionSuccessful is reached only if execute returns normally.
                // endTransaction runs in finally either way, so a failed delete does not leave a
                // transaction open.
                roomDatabase.beginTransaction()
                try {
                    statement!!.execute()
                    roomDatabase.setTransactionSuccessful()
                } finally {
                    roomDatabase.endTransaction()
                }
            }

            17 -> {
                val target = target as StateHolder
                val id = argument as String?
                val db = target.dbHolder as DatabaseHolder
                val roomDatabase = db.database as Database
                roomDatabase.checkThread()
                val statementPool = db.statementPool as StatementPool
                // The pooled statement takes a single parameter at index 1, the id to delete.
                val statement = statementPool.acquire()
                if (id == null) {
                    statement!!.bindNull(1)
                } else {
                    statement!!.bindString(1, id)
                }
                roomDatabase.beginTransaction()
                try {
                    statement.execute()
                    roomDatabase.setTransactionSuccessful()
                } finally {
                    roomDatabase.endTransaction()
                    // The statement goes back to the pool after endTransaction, inside finally, so
                    // it is returned even when execute throws.
                    statementPool.release(statement)
                }
            }

            18 -> {
                val target = target as RideLocationService
                val countDownLatch = argument as CountDownLatch?
                try {
                    LocalTrackpointStore.openOrCreateAndEnsureSchema(target)
                } catch (e: Throwable) {
                    DiagWriter.log(
                        "LEDGER",
                        "init: openOrCreate threw: " + e.javaClass.simpleName + ": " + e.message
                    )
                    // Any throwable while opening the store, not just exceptions, switches on the
                    // fallback flag.
                    LocalTrackpointStore.corruptionFallback = true
                }
                // The latch is counted down after the try/catch, so a thread waiting on it is
                // released whether opening worked or fell back. CountDownLatch also makes the flag
                // write visible to that thread once await returns.
                countDownLatch!!.countDown()
            }

            19 -> {
                val target = target as LockedRunnable
                val action = argument as Runnable
                try {
                    action.run()
                } finally {
                    // The release runs in finally, so it happens even when the action throws. Case
                    // 27 does the same with the roles swapped: the action is the target and the
                    // LockedRunnable is the argument.
                    target.release()
                }
            }

            20 -> {
                val target = target as d_2?
                val reactContext = argument as ReactContext?
                synchronized(target!!.a) {
                    for (event in target.a) {
                        target.c(reactContext, event)
                    }
                }
            }

            21 -> {
                val target = target as JobInfoSchedulerService
                val params = argument as JobParameters?
                target.jobFinished(params, false)
            }

            22 -> {
                ReactHostImpl.P(
                    target as ReactHostImpl,
                    argument as CallResult
                )
            }

            23 -> {
                val target = target as WebSocketHolder
                // Only the string value changes; the client's existing url is passed back
                // unchanged.
                target.client!!.update(argument as String?, target.client!!.url)
            }

            24 -> {
                (target as EventSink).deliver(argument as EventPayload)
            }

            25 -> {
                val target = target as Callable<*>
                val callbackHolder = argument as CallbackHolder?
                val cb = CompletionHandler(callbackHolder, 0)
                try {
                    // The callable's result must be a CallResult. Any exception from call or from
                    // an immediate cb.complete is reported through the holder.
                    val callResult = target.call() as CallResult
                    // Runs the handler now if the result is already complete, else queues it
                    synchronized(callResult.lock) {
                        var completed: Boolean
                        synchronized(callResult.lock) { completed = callResult.completed }
                        if (completed) {
                            cb.complete(callResult)
                        } else {
                            callResult.callbacks.add(cb)
                        }
                    }
                } catch (e: CancellationException) {
                    callbackHolder!!.onCancel()
                } catch (e: Exception) {
                    callbackHolder!!.onError(e)
                }
            }

            26 -> {
                MessageQueueThreadImpl.a(
                    target as SimpleSettableFuture,
                    argument as Callable<*>
                )
            }

            27 -> {
                val action = target as Runnable
                val lockedRunnable = argument as LockedRunnable
                try {
                    action.run()
                } finally {
                    lockedRunnable.release()
                }
            }

            28 -> {
                (target as ViewController).handle(argument as ViewEvent)
            }

            else -> {
                // With an overlay present, CDP mode hides the dialog. Background mode turns the
                // indicator red with "Profiling Active". Any other state, including null, turns it
                // gray with "Profiling Stopped" and then shows the dialog.
                val target = target as DebugSettingsHolder
                val tracingState = argument as TracingState?
                val debugOverlay = target.overlay
                if (debugOverlay != null) {
                    val context = debugOverlay.context
                    val dialog = debugOverlay.dialog
                    if (tracingState == TracingState.ENABLED_IN_CDP_MODE) {
                        dialog.hide()
                    } else {
                        if (tracingState == TracingState.ENABLED_IN_BACKGROUND_MODE) {
                            (debugOverlay.statusIndicator.getBackground() as GradientDrawable).setColor(
                                android.graphics.Color.RED
                            )
                            debugOverlay.statusLabel.setText("Profiling Active")
                            // The hint wording depends on whether the device reports the
                            // touchscreen feature; otherwise it refers to the menu key.
                            debugOverlay.tooltipLabel.setText(
                                if (context.packageManager.hasSystemFeature("android.hardware.touchscreen")) "Tap to open" else "Press ☰ to open"
                            )
                        } else {
                            (debugOverlay.statusIndicator.getBackground() as GradientDrawable).setColor(
                                android.graphics.Color.GRAY
                            )
                            debugOverlay.statusLabel.setText("Profiling Stopped")
                            debugOverlay.tooltipLabel.setText(
                                if (context.packageManager.hasSystemFeature("android.hardware.touchscreen")) "Tap to restart" else "Press ☰ to restart"
                            )
                        }
                        dialog.show()
                    }
                }
                // target.overlay is read again before each use rather than reused from the earlier
                // local.
                val boundOverlay = target.overlay
                if (boundOverlay != null) {
                    boundOverlay.bind(target.profilerState)
                }
                val currentOverlay = target.overlay
                // Final visibility follows the same rule as above: the dialog is hidden only in
                // CDP mode and shown for every other state.
                if (tracingState == TracingState.ENABLED_IN_CDP_MODE) {
                    if (currentOverlay != null) {
                        currentOverlay.dialog.hide()
                    }
                } else {
                    if (currentOverlay != null) {
                        currentOverlay.dialog.show()
                    }
                }
            }
        }
    }

}
