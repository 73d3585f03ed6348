// Stand-in for React Native's dev support internals (the dev support manager, its settings, the
// change-bundle-location dialog's click listeners, the settings activity, the RedBox content, the
// dev overlay view and the HMR client JS module). They keep what they are told so it can be read back.
package com.facebook.react.devsupport

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.devtools.RedBoxDialog
import app.errors.ErrorCookie
import com.briravik.R
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl

/** The dev support manager: context, host, settings, HMR context, RedBox state and reload. */
class a_2(@JvmField val a: Context, @JvmField val b: ReactInstanceDevHelper) {
  @JvmField val g = DevInternalSettings(a)
  /** The React context HMRClient is reached through, when one runs. */
  @JvmField var f: ReactContext? = null
  /** The frame-rate monitor, when one is attached. */
  @JvmField var B: y2.a_2? = null
  @JvmField var k: String? = null
  @JvmField var l: Array<U_2>? = null
  @JvmField var m: ErrorCookie? = null
  @JvmField var s: RedBoxDialog? = null
  @JvmField var reloads = 0
  @JvmField var devOptionsShown = 0

  /** Reloads the JS bundle. */
  fun i() {
    reloads++
  }
}

class ReactInstanceDevHelper(@JvmField val a: ReactHostImpl)

/** Dev settings kept in the app's default SharedPreferences. */
class DevInternalSettings(context: Context) {
  @JvmField val b: SharedPreferences =
      context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
  @JvmField val c = PackagerConnectionSettings(context, b)
}

/** The packager ("bundle location") host: the stored one, else host:port from resources. */
class PackagerConnectionSettings(private val context: Context, private val prefs: SharedPreferences) {
  fun a(): String =
      prefs.getString("debug_http_host", null)
          ?: "${context.getString(R.string.catalyst_default_packager_host)}:${context.resources.getInteger(R.integer.react_native_dev_server_port)}"

  fun b(host: String) = prefs.edit().putString("debug_http_host", host).apply()
}

/** Listens for a new bundle location: stores it and reloads. */
class w_2(private val manager: a_2) {
  fun a(host: String) {
    manager.g.c.b(host)
    manager.i()
  }
}

/** Puts a bundle location into the field. */
class b_2(private val input: EditText, private val location: String, private val kind: Int) :
    View.OnClickListener {
  override fun onClick(v: View?) = input.setText(location)
}

/** Saves the typed location through the listener and closes the dialog. */
class c_2(private val listener: w_2, private val input: EditText, private val dialog: Dialog) :
    View.OnClickListener {
  override fun onClick(v: View?) {
    listener.a(input.text.toString())
    dialog.dismiss()
  }
}

/** Closes the dialog. */
class d_2(private val kind: Int, private val dialog: Dialog) : View.OnClickListener {
  override fun onClick(v: View?) = dialog.dismiss()
}

/** Shows the dev options menu. */
class y_2(private val manager: a_2, private val kind: Int) : Runnable {
  override fun run() {
    manager.devOptionsShown++
  }
}

/** The dev settings activity. */
class s_2 : Activity()

/** One frame of a JS stack trace. */
class U_2(@JvmField val method: String, @JvmField val file: String?, @JvmField val line: Int)

/** The RedBox content: the message and the stack, one frame a line. */
class E_2 {
  fun createView(context: Context, message: String?, stack: Array<U_2>?): View =
      TextView(context).apply {
        text = (listOf(message ?: "") + (stack ?: emptyArray()).map { "${it.method} (${it.file}:${it.line})" })
            .joinToString("\n")
      }
}

/** The dev overlay view added over the app's window. */
class G_2(context: ReactContext) : FrameLayout(context)

object W_2 {
  /** Window type of the overlay: TYPE_APPLICATION_OVERLAY. */
  @JvmField val a = 2038
}

interface HMRClient : JavaScriptModule {
  fun enable()
  fun disable()
}
