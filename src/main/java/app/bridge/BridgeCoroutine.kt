/*
 * Runs one of fourteen suspendable tasks, chosen by taskKind, as a hand-written coroutine state
 * machine over two shared slots, subject and payload. invoke makes a fresh copy through create and
 * starts it with invokeSuspend(Unit). Each branch reads resumeLabel to tell a first entry from a
 * resumption, sets the label before any call that may suspend, and returns COROUTINE_SUSPENDED so
 * the runtime calls invokeSuspend again later with that call's result. Some branches settle a
 * React Native Promise or callback. One drains a segmented channel into a handler under an atomic
 * counter, and the rest forward to a block or database and pass its result straight back.
 */
package app.bridge

import Y.E_2

import results.ResultUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.briravik.DiagWriter
import com.briravik.RideLocationService

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.jvm.internal.Ref

import t0.P_2
import t0.x_2

import w6.u_2
import w6.w_2

/**
 * What subject and payload must hold depends on taskKind: kind 6, for example, needs a
 * RideLocationService in subject and a Promise in payload. A wrong pairing shows up only as a
 * ClassCastException when create or invokeSuspend casts them, not at construction.
 */
class BridgeCoroutine(
    var subject: Any?,
    val payload: Any?,
    completion: Continuation<Any?>?,
    val taskKind: Int,
) : d6.g_2(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Holds 0 before the first run and 1 after the first suspension point; kind 4 also uses 2. Any
     * other value makes every branch that reads it throw IllegalStateException.
     */
    var resumeLabel = 0

    /**
     * The argument order is swapped on purpose: database goes into subject and function into
     * payload, and kind 13 lands in the else branches of both create and invokeSuspend.
     */
    constructor(completion: Continuation<Any?>?, function: Function1<*, *>, database: x_2) :
        this(database, function, completion, 13)

    /**
     * Leaves subject null. create fills it afterwards for kinds 0, 1 and 3, and kind 4 writes its
     * handler into it while running.
     */
    constructor(payload: Any?, completion: Continuation<Any?>?, taskKind: Int) :
        this(null, payload, completion, taskKind)

    /**
     * Stores the block in subject and the Promise in payload for kind 5, the branch that rejects
     * the Promise when the block throws.
     */
    constructor(function: Function1<*, *>, promise: Promise, completion: Continuation<Any?>?) :
        this(function as d6.g_2, promise, completion, 5)

    /**
     * Kind 2 keeps the block in subject and reads the field b of data only when it first runs, not
     * at construction.
     */
    constructor(function: Function2<*, *, *>, data: Y.d_2, completion: Continuation<Any?>?) :
        this(function as d6.g_2, data, completion, 2)

    /**
     * Kind 11 keeps the block in subject and passes the v0.l_2 value to it unchanged.
     */
    constructor(function: Function2<*, *, *>, value: v0.l_2, completion: Continuation<Any?>?) :
        this(function as d6.g_2, value, completion, 11)

    // Only kinds 0, 1 and 3 keep the value passed in; the others reuse the captured state.
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        when (taskKind) {
            // For kinds 0, 1 and 3 the value given to create becomes the new subject, so the same
            // template can be started with different arguments.
            0 -> BridgeCoroutine(payload as z6.c_2, completion, 0).also { it.subject = value }
            1 -> BridgeCoroutine(payload as List<*>, completion, 1).also { it.subject = value }
            2 -> BridgeCoroutine(subject as Function2<*, *, *>, payload as Y.d_2, completion)
            3 -> BridgeCoroutine(payload as E_2, completion, 3).also { it.subject = value }
            // Kind 4 needs only the consumer; subject starts null and is set inside the receive
            // loop.
            4 -> BridgeCoroutine(payload as X0.g_2, completion, 4)
            5 -> BridgeCoroutine(subject as Function1<*, *>, payload as Promise, completion)
            6 -> BridgeCoroutine(subject as RideLocationService, payload as Promise, completion, 6)
            7 -> BridgeCoroutine(subject as RideLocationService, payload as Function1<*, *>, completion, 7)
            8 -> BridgeCoroutine(subject as P_2, payload as Function0<*>, completion, 8)
            9 -> BridgeCoroutine(subject as Function2<*, *, *>, payload as v0.x_2, completion, 9)
            10 -> BridgeCoroutine(subject as Function2<*, *, *>, payload as Ref.ObjectRef<*>, completion, 10)
            11 -> BridgeCoroutine(subject as Function2<*, *, *>, payload as v0.l_2, completion)
            12 -> BridgeCoroutine(subject as x_2, payload as D2.b_2, completion, 12)
            else -> BridgeCoroutine(completion, payload as Function1<*, *>, subject as x_2)
        }

    /**
     * Works through a fresh instance from create, so the receiver's own resumeLabel stays 0 and it
     * can be invoked again.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<Any?>) as BridgeCoroutine).invokeSuspend(Unit)

    /**
     * result is Unit on the first call and the suspended call's outcome on a resume. Each branch
     * passes it through throwOnFailure first, so a failed outcome is rethrown at this point
     * instead of being used as a value.
     */
    override fun invokeSuspend(result: Any?): Any? {
        return when (taskKind) {
            0 -> {
                val suspended = COROUTINE_SUSPENDED

                when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val value = subject
                        val collector = payload as z6.c_2
                        resumeLabel = 1
                        // When c finishes without suspending, control falls through to Unit at
                        // once; otherwise the runtime resumes this object later with label 1.
                        val res0 = collector.c(value, this)
                        if (res0 === suspended) return suspended
                    }
                    // Resumed after c suspended: the only remaining work is to surface any
                    // failure, then return Unit.
                    1 -> ResultUtils.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                Unit
            }
            1 -> {
                val suspended = COROUTINE_SUSPENDED

                when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val target = subject as Y.k
                        val items = payload as List<*>
                        resumeLabel = 1
                        // Same pattern as kind 0: label 1 is set first so that a resume after
                        // suspension skips straight to the failure check.
                        val res0 = d7.a_2.a(items, target, this)
                        if (res0 === suspended) return suspended
                    }
                    1 -> ResultUtils.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                Unit
            }
            2 -> {
                // Kinds 2, 9, 10, 11, 12 and the else branch hand back whatever the call returns,
                // COROUTINE_SUSPENDED included, so the caller suspends without a separate check
                // here.
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val block = subject as Function2<Any?, Any?, Any?>
                        val data = payload as Y.d_2
                        val value = data.b
                        resumeLabel = 1
                        block.invoke(value, this)
                    }
                    1 -> {
                        ResultUtils.throwOnFailure(result)
                        // On resumption the block's eventual result becomes this coroutine's
                        // result.
                        result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                res0
            }
            3 -> {
                val suspended = COROUTINE_SUSPENDED

                when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val state = subject as Y.P_2
                        val store = payload as E_2
                        resumeLabel = 1
                        // E_2.c receives the store and the state captured by create; its
                        // non-suspended result is discarded.
                        val res0 = E_2.c(store, state, this)
                        if (res0 === suspended) return suspended
                    }
                    1 -> ResultUtils.throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                Unit
            }
            4 -> {
                val consumer = payload as X0.g_2

                val suspended = COROUTINE_SUSPENDED

                when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        // On first entry the counter must already be positive, otherwise the check
                        // throws before any element is received.
                        if (((consumer.i as U1.m_2).f as AtomicInteger).get() <= 0) {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    1 -> {
                        // Label 1 means the receive suspended; the handler was parked in subject
                        // before suspending and result is the received element.
                        val handler = subject as BridgeCoroutine
                        ResultUtils.throwOnFailure(result)
                        // subject is cleared and the label moved to 2 before the handler runs, so
                        // a resume after the handler suspends only decrements the counter.
                        subject = null
                        resumeLabel = 2
                        if (handler.invoke(result, this) === suspended) return suspended
                        // Each handled element decrements the counter once; reaching exactly zero
                        // finishes the task, while any other value goes on to the next receive.
                        if (((consumer.i as U1.m_2).f as AtomicInteger).decrementAndGet() == 0) return Unit
                    }
                    2 -> {
                        ResultUtils.throwOnFailure(result)
                        if (((consumer.i as U1.m_2).f as AtomicInteger).decrementAndGet() == 0) return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // Receives elements from the channel and hands each one to the handler
                // until the counter drops to zero or the channel is closed.
                receive@ while (true) {
                    w_2.f((consumer.f as u_2).b())
                    val handler = consumer.g as BridgeCoroutine
                    val channel = consumer.h as y6.c_2
                    // Parks the handler in subject so that a resume with label 1 can find it.
                    subject = handler
                    resumeLabel = 1
                    val sendersUpdater = y6.c_2.g
                    val receiversUpdater = y6.c_2.h
                    val headUpdater = y6.c_2.l
                    var segment = headUpdater.get(channel) as y6.k

                    // Keeps claiming receive positions while s reports false for the current
                    // sender count; once it reports true the loop exits and the channel's cause
                    // from o() is thrown.
                    while (!channel.s(sendersUpdater.get(channel), true)) {
                        // getAndIncrement gives each receive attempt its own position. With a
                        // segment size of 32, position 70 maps to segment 70 / 32 = 2 and index 70
                        // % 32 = 6.
                        val position = receiversUpdater.getAndIncrement(channel)
                        val segmentSize = y6.e_2.b
                        val segmentId = position / segmentSize
                        val index = (position % segmentSize).toInt()
                        if (segment.c != segmentId) {
                            // When m returns null for the wanted segment, that position is dropped
                            // and a new one is claimed.
                            segment = channel.m(segmentId, segment) ?: continue
                        }
                        var element = channel.A(segment, index, position, null)
                        val storedMarker = y6.e_2.m
                        // A first attempt without a waiter must never return storedMarker; that
                        // result is treated as a broken invariant.
                        if (element === storedMarker) throw IllegalStateException("unexpected")
                        val failedMarker = y6.e_2.o
                        // failedMarker means this position has no element: it is skipped, and
                        // segment.a() runs only when the position is below q().
                        if (element === failedMarker) {
                            if (position < channel.q()) segment.a()
                            continue
                        }
                        // Marker n means no element is ready yet: a waiter is built from the
                        // intercepted continuation and the same position is tried again with that
                        // waiter attached.
                        if (element === y6.e_2.n) {
                            val waiter = w_2.k(this.intercepted())
                            try {
                                val retried = channel.A(segment, index, position, waiter)
                                if (retried === storedMarker) {
                                    // storedMarker on the retry means the waiter was registered in
                                    // the cell, so a(segment, index) ties it to that slot.
                                    waiter.a(segment, index)
                                } else if (retried === failedMarker) {
                                    if (position < channel.q()) segment.a()
                                    var retrySegment = headUpdater.get(channel) as y6.k
                                    while (true) {
                                        if (channel.s(sendersUpdater.get(channel), true)) {
                                            // The channel became closed during the retry, so the
                                            // waiter is resumed with a failure carrying o().
                                            waiter.resumeWith(ResultUtils.createFailure(channel.o()))
                                            break
                                        }
                                        val retryPosition = receiversUpdater.getAndIncrement(channel)
                                        val retrySize = y6.e_2.b
                                        val retrySegmentId = retryPosition / retrySize
                                        val retryIndex = (retryPosition % retrySize).toInt()
                                        val currentSegment = if (retrySegment.c != retrySegmentId) {
                                            channel.m(retrySegmentId, retrySegment) ?: continue
                                        } else {
                                            retrySegment
                                        }
                                        // Each retry claims a fresh position and repeats the same
                                        // segment lookup, marker checks and delivery with the same
                                        // waiter.
                                        val next = channel.A(currentSegment, retryIndex, retryPosition, waiter)
                                        if (next === y6.e_2.m) {
                                            waiter.a(currentSegment, retryIndex)
                                            break
                                        }
                                        if (next === y6.e_2.o) {
                                            if (retryPosition < channel.q()) currentSegment.a()
                                            retrySegment = currentSegment
                                            continue
                                        }
                                        if (next === y6.e_2.n) throw IllegalStateException("unexpected")
                                        currentSegment.a()
                                        // An element was found directly, so it is handed to the
                                        // waiter with f after segment.a().
                                        waiter.f(next, null)
                                        break
                                    }
                                } else {
                                    segment.a()
                                    waiter.f(retried, null)
                                }
                            } catch (e: Throwable) {
                                // When any retry step throws, y() runs on the waiter before the
                                // exception is rethrown.
                                waiter.y()
                                throw e
                            }
                            // r() yields either the delivered element or COROUTINE_SUSPENDED when
                            // the waiter is still pending.
                            element = waiter.r()
                        } else {
                            // The first attempt returned an element directly, so only segment.a()
                            // is needed before handing it on.
                            segment.a()
                        }
                        if (element === suspended) return suspended
                        subject = null
                        resumeLabel = 2
                        // The element goes to the handler with this as its continuation; if the
                        // handler suspends, the resume enters at label 2.
                        if (handler.invoke(element, this) === suspended) return suspended
                        if (((consumer.i as U1.m_2).f as AtomicInteger).decrementAndGet() == 0) return Unit
                        continue@receive
                    }
                    val cause = channel.o()
                    throw cause
                }
            }
            5 -> {
                val suspended = COROUTINE_SUSPENDED
                // Kind 5 turns any failure of the block, at first call or at resume, into a
                // Promise rejection and returns normally.
                val err: Exception = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        try {
                            val block = subject as Function1<Any?, Any?>
                            resumeLabel = 1
                            val res0 = block.invoke(this)
                            if (res0 === suspended) return suspended
                            return Unit
                        } catch (e: CancellationException) {
                            // CancellationException is rethrown on its own path so that a
                            // cancelled block is not reported as a storage error.
                            throw e
                        } catch (e: Exception) {
                            e
                        }
                    }
                    1 -> try {
                        ResultUtils.throwOnFailure(result)
                        return Unit
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                var errorMap: WritableMap? = null
                // errorMap is built only for a7.h_2 errors, marking a7.g_2 as SqliteException and
                // any other a7.h_2 as OtherException; all other exceptions are rejected with a
                // null map.
                if (err is a7.h_2) {
                    errorMap = Arguments.createMap()
                    if (err is a7.g_2) {
                        errorMap.putString("type", "SqliteException")
                    } else {
                        errorMap.putString("type", "OtherException")
                    }
                }
                val promise = payload as Promise
                // The rejection code is always AsyncStorageError; the message and the exception
                // come from the caught error.
                promise.reject("AsyncStorageError", err.message, err, errorMap)

                Unit
            }
            6 -> {
                val promise = payload as Promise
                val suspended = COROUTINE_SUSPENDED
                val err: Exception = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        try {
                            val service = subject as RideLocationService
                            resumeLabel = 1
                            // The drain runs with the reason force_flush, and its numeric result
                            // is sent to JavaScript as a double, for example a Long of 42 resolves
                            // as 42.0.
                            val res0 = service.`runUploadDrainToCompletion$app_release`("force_flush", this)
                            if (res0 === suspended) return suspended
                            val s = (res0 as Number).toLong()
                            promise.resolve(s.toDouble())
                            return Unit
                        } catch (e: Exception) {
                            e
                        }
                    }
                    1 -> try {
                        ResultUtils.throwOnFailure(result)
                        // On resume the drain's result arrives here and is converted the same way;
                        // a non-Number result throws ClassCastException, which this catch turns
                        // into a rejection.
                        val s = (result as Number).toLong()
                        promise.resolve(s.toDouble())
                        return Unit
                    } catch (e: Exception) {
                        e
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Any Exception from the drain or the conversion rejects with code DRAIN_FAIL, so
                // the Promise is settled on every path that returns.
                promise.reject("DRAIN_FAIL", err.message, err)

                Unit
            }
            7 -> {
                val cb = payload as Function1<Any?, Any?>
                val suspended = COROUTINE_SUSPENDED
                val err: Exception = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        try {
                            val service = subject as RideLocationService
                            resumeLabel = 1
                            // The upload runs with the reason fcm_pull, and its return value is
                            // not inspected; reaching this point counts as success.
                            val res0 = service.`uploadNowFromBridge$app_release`("fcm_pull", this)
                            if (res0 === suspended) return suspended
                            cb.invoke(true)
                            return Unit
                        } catch (e: Exception) {
                            e
                        }
                    }
                    1 -> try {
                        ResultUtils.throwOnFailure(result)
                        cb.invoke(true)
                        return Unit
                    } catch (e: Exception) {
                        e
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // A failure is logged with its exception class and message before the callback
                // hears false.
                DiagWriter.log("UPLOAD", "bridge upload failed: " + (err.javaClass.simpleName) + ": " + (err.message))

                // The callback gets true after a successful upload and false after any Exception,
                // so each run reports exactly one outcome.
                cb.invoke(false)

                Unit
            }
            8 -> {
                val done = payload as Function0<*>
                val suspended = COROUTINE_SUSPENDED
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        try {
                            val source = subject as P_2
                            resumeLabel = 1
                            // P_2.b is awaited on source, and its result must later be a Set.
                            val value = P_2.b(source, this)
                            if (value === suspended) return suspended
                            value
                        } catch (e: Throwable) {
                            // done runs exactly once on every exit: when the call fails, when
                            // the resume fails, when the cast fails, or on success.
                            done.invoke()
                            throw e
                        }
                    }
                    1 -> try {
                        ResultUtils.throwOnFailure(result)
                        result
                    } catch (e: Throwable) {
                        done.invoke()
                        throw e
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // The cast only checks the type; the Set itself is dropped, and a failed cast
                    // still runs done before rethrowing.
                    res0 as Set<*>
                } catch (e: Throwable) {
                    done.invoke()
                    throw e
                }
                // done runs after a successful cast as well, so completion does not depend on how
                // the task ends.
                done.invoke()
                Unit
            }
            9 -> {
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val block = subject as Function2<Any?, Any?, Any?>
                        val arg = payload as v0.x_2
                        resumeLabel = 1
                        block.invoke(arg, this)
                    }
                    1 -> {
                        ResultUtils.throwOnFailure(result)
                        result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                res0
            }
            10 -> {
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val block = subject as Function2<Any?, Any?, Any?>
                        val ref = payload as Ref.ObjectRef<*>
                        // ref.element is read when the task first runs, so a change made to the
                        // ref before then is what the block sees.
                        val value = ref.element
                        resumeLabel = 1
                        block.invoke(value, this)
                    }
                    1 -> {
                        ResultUtils.throwOnFailure(result)
                        result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                res0
            }
            11 -> {
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val block = subject as Function2<Any?, Any?, Any?>
                        val arg = payload as v0.l_2
                        resumeLabel = 1
                        block.invoke(arg, this)
                    }
                    1 -> {
                        ResultUtils.throwOnFailure(result)
                        result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                res0
            }
            12 -> {
                val database = subject as x_2
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        // flag is true when either p() or q() on the database returns false; it is
                        // passed into the y0.a_2 block together with the database and arg.
                        val flag = !database.p() || !database.q()
                        val arg = payload as D2.b_2
                        val block = y0.a_2(flag, database, null, arg)
                        resumeLabel = 1
                        // database.v receives false, the block and this continuation, and its
                        // result, suspended or not, is returned as is.
                        database.v(false, block, this)
                    }
                    1 -> {
                        ResultUtils.throwOnFailure(result)
                        result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                res0
            }
            else -> {
                val res0: Any? = when (resumeLabel) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        val database = subject as x_2
                        // Wraps the payload function together with the database in a y0.c_2 block,
                        // then runs it through database.v exactly as kind 12 does.
                        val block = y0.c_2(database, null, payload as Function1<*, *>, 1)
                        resumeLabel = 1
                        database.v(false, block, this)
                    }
                    1 -> {
                        ResultUtils.throwOnFailure(result)
                        result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                res0
            }
        }
    }
}
