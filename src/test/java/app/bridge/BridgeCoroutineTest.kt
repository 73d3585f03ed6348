/*
 * Tests BridgeCoroutine, built from a target, an argument and an optional kind number, by invoking
 * or launching instances and checking what reaches a shared list, a store or a promise. Collectors
 * append each value they receive to got, one variant after a 20 ms delay, so the list's order
 * shows delivery order. Bodies are either invoked directly as one-argument suspend functions or
 * launched together inside one runBlocking, which returns only after every launched body has
 * finished or failed.
 */
package app.bridge

import com.facebook.react.bridge.PromiseImpl
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** A compiled one-argument suspend lambda, as kind 5 is handed one. */
class SuspendBody(private val block: suspend () -> Unit) : d6.g_2(1, null), Function1<Any?, Any?> {
  /**
   * invoke starts the block on the passed continuation without an interceptor and returns its
   * result or the suspension marker; invokeSuspend just hands the resumed result back.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? = block.startCoroutineUninterceptedOrReturn(p1 as Continuation<Unit>)
  override fun invokeSuspend(result: Any?): Any? = result
}

class BridgeCoroutineTest {
  private val got = ArrayList<Any?>()
  private fun collector(suspending: Boolean = false) = BridgeCoroutine(z6.c_2 { v ->
    if (suspending) delay(20)
    got.add(v)
  }, null, 0)

  @Suppress("UNCHECKED_CAST")
  private fun launchAll(vararg bodies: BridgeCoroutine) = runBlocking {
    for (b in bodies) launch(block = b as suspend CoroutineScope.() -> Unit)
  }

  @Suppress("UNCHECKED_CAST")
  private fun invoke(body: BridgeCoroutine, value: Any?) = runBlocking { (body as suspend (Any?) -> Any?).invoke(value) }

  @Test fun valuesReachTheirCollectorsAndBlocks() {
    invoke(collector(), "direct")
    invoke(collector(suspending = true), "suspended")
    // Kind 1 hands each element of the list to the block, so 1 and 2 land in got after the two
    // strings.
    invoke(BridgeCoroutine(listOf(1, 2), null, 1), Y.k { got.add(it) })
    val store = Y.E_2()
    invoke(BridgeCoroutine(store, null, 3), Y.P_2("state"))
    // Kind 3 writes the value into the store rather than into got.
    assertEquals("state", store.current)
    val ref = kotlin.jvm.internal.Ref.ObjectRef<Any?>().apply { element = "ref" }
    val x = v0.x_2("x")
    val l = v0.l_2("l")
    launchAll(
        BridgeCoroutine(collector(true) as Function2<*, *, *>, Y.d_2("data"), null),
        BridgeCoroutine(collector(), x, null, 9),
        BridgeCoroutine(collector(), ref, null, 10),
        BridgeCoroutine(collector() as Function2<*, *, *>, l, null))
    // The data body was launched first, but its collector waits 20 ms, so it lands last, after x,
    // the ref's element and l.
    assertEquals(listOf("direct", "suspended", 1, 2, x, "ref", l, "data"), got)
  }

  @Test fun channelHandsAsManyElementsAsTheCounterAllows() {
    val channel = y6.c_2()
    channel.send("a")
    runBlocking {
      val consumer = X0.g_2(w6.u_2(this), collector(), channel, U1.m_2(AtomicInteger(2)))
      // With the counter at 2, the consumer takes the buffered a and the later b, and c never
      // reaches got.
      launch { delay(50); channel.send("b"); channel.send("c") }
      @Suppress("UNCHECKED_CAST")
      launch(block = BridgeCoroutine(consumer, null, 4) as suspend CoroutineScope.() -> Unit)
    }
    assertEquals(listOf("a", "b"), got)
  }

  @Test fun closedChannelThrowsItsCause() {
    val channel = y6.c_2()
    channel.send("a")
    val cause = IllegalStateException("closed")
    val failure = runCatching {
      runBlocking {
        val consumer = X0.g_2(w6.u_2(this), collector(), channel, U1.m_2(AtomicInteger(5)))
        // Closing with a cause ends the consumer after a, and runBlocking rethrows that same cause
        // instance.
        launch { delay(50); channel.close(cause) }
        @Suppress("UNCHECKED_CAST")
        launch(block = BridgeCoroutine(consumer, null, 4) as suspend CoroutineScope.() -> Unit)
      }
    }.exceptionOrNull()
    assertEquals(listOf("a"), got)
    assertSame(cause, failure)
  }

  @Test fun asyncStorageErrorsRejectWithTheirType() {
    fun reject(e: Exception): PromiseImpl {
      val p = PromiseImpl()
      launchAll(BridgeCoroutine(SuspendBody { delay(5); throw e }, p, null))
      assertEquals("AsyncStorageError", p.rejectCode)
      return p
    }
    assertEquals("SqliteException", reject(a7.g_2("disk")).userInfo!!.getString("type"))
    assertEquals("OtherException", reject(a7.h_2("other")).userInfo!!.getString("type"))
    // A plain exception still rejects with the AsyncStorageError code, but without userInfo.
    assertNull(reject(IllegalStateException("x")).userInfo)
    val ok = PromiseImpl()
    launchAll(BridgeCoroutine(SuspendBody { delay(5) }, ok, null))
    // A body that finishes normally leaves the promise unsettled.
    assertEquals(false, ok.isSettled)
  }

  @Test fun keySourceCallsDoneOnce() {
    var done = 0
    launchAll(BridgeCoroutine(t0.P_2 { delay(5); setOf(1) }, { done++ }, null, 8))
    assertEquals(1, done)
    // done runs again when the key source throws; runCatching absorbs the error that escapes
    // launchAll.
    runCatching { launchAll(BridgeCoroutine(t0.P_2 { delay(5); error("no keys") }, { done++ }, null, 8)) }
    assertEquals(2, done)
  }

  @Test fun databaseRunsItsBlocks() {
    launchAll(
        BridgeCoroutine(t0.x_2(), D2.b_2 { flag -> got.add(flag) }, null, 12),
        BridgeCoroutine(t0.x_2(open = false), D2.b_2 { flag -> delay(5); got.add(flag) }, null, 12),
        BridgeCoroutine(null, suspend { got.add("tx") } as Function1<*, *>, t0.x_2()))
    // All three bodies share got, so the expected list fixes the order in which their blocks add
    // to it, which differs from launch order.
    assertEquals(listOf(false, "tx", true), got)
  }
}
