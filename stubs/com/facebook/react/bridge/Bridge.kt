// Stand-in for React Native's Java bridge (com.facebook.react.bridge), which needs the app's native
// libraries and cannot run on this JVM. Maps and arrays keep what is written into them, promises keep
// how they settled, and the context records every call made to a JS module.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getString(name: String): String?
  fun getInt(name: String): Int
  fun getDouble(name: String): Double
  fun getBoolean(name: String): Boolean
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putString(key: String, value: String?)
}

interface ReadableArray {
  fun size(): Int
  fun getMap(index: Int): ReadableMap?
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

/**
 * A map that keeps its values as written. As in React Native, a missing key reads as null for a string
 * and throws for a number or a boolean; numbers read back as any Number.
 */
class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  private fun value(name: String): Any? =
      if (values.containsKey(name)) values[name] else throw NoSuchElementException("No key $name")

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getString(name: String) = values[name] as String?
  override fun getInt(name: String) = (value(name) as Number).toInt()
  override fun getDouble(name: String) = (value(name) as Number).toDouble()
  override fun getBoolean(name: String) = value(name) as Boolean
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun toString() = values.toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()
  override fun size() = values.size
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toString() = values.toString()
}

object Arguments {
  /**
   * These return JavaOnlyMap and JavaOnlyArray, whereas React Native's Arguments return the
   * native-backed WritableNativeMap and WritableNativeArray.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, throwable: Throwable?)
  fun reject(code: String, message: String?, throwable: Throwable?, userInfo: WritableMap?)
}

/** A promise that keeps how it settled, and lets a caller wait for it. */
class PromiseImpl : Promise {
  private val settled = java.util.concurrent.CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var rejectCode: String? = null
  @Volatile var rejectMessage: String? = null
  @Volatile var userInfo: WritableMap? = null

  val isSettled get() = settled.count == 0L

  /**
   * React Native's PromiseImpl forwards to the resolve and reject callbacks given to its
   * constructor; this one takes none and keeps the outcome in its own fields.
   */
  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) =
      reject(code, message, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    rejectCode = code
    rejectMessage = message
    this.userInfo = userInfo
    settled.countDown()
  }

  fun await(ms: Long): Boolean = settled.await(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
}

fun interface Callback {
  fun invoke(vararg args: Any?)
}

interface JavaScriptModule

/** One call made from native code to a JS module. */
data class JsCall(val module: String, val method: String, val args: List<Any?>)

open class ReactContext(base: Context) : ContextWrapper(base) {
  /** Set by the host once its React instance runs. */
  @Volatile var activeInstance = false
  @Volatile var currentActivity: Activity? = null
  val jsCalls: MutableList<JsCall> = java.util.Collections.synchronizedList(ArrayList())

  fun hasActiveReactInstance() = activeInstance

  /** A JS module whose calls are recorded in [jsCalls]; without an instance it throws. */
  fun <T : JavaScriptModule> getJSModule(cls: Class<T>): T {
    check(activeInstance) { "No active React instance for ${cls.simpleName}" }
    return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, args ->
      jsCalls.add(JsCall(cls.simpleName, m.name, args?.toList() ?: emptyList()))
      null
    })
  }

  /** The JS thread is the main looper here. */
  fun runOnJSQueueThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)
}

open class ReactApplicationContext(base: Context) : ReactContext(base)

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

/**
 * The context is dropped here, whereas React Native's ReactContextBaseJavaModule keeps it and
 * returns it from getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

object UiThreadUtil {
  private val main by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic fun isOnUiThread() = Looper.myLooper() == Looper.getMainLooper()

  @JvmStatic fun assertOnUiThread() = check(isOnUiThread()) { "Expected to run on UI thread!" }

  /** Posts to the main thread, also when called from it. */
  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    main.post(runnable)
  }
}
