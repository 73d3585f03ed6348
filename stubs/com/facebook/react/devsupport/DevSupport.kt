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
class DevSupportManagerBase(
    @JvmField val applicationContext: Context,
    @JvmField val reactInstanceDevHelper: ReactInstanceDevHelper,
) {
  @JvmField val devSettings = DevInternalSettings(applicationContext)
  /** The React context HMRClient is reached through, when one runs. */
  @JvmField var currentReactContext: ReactContext? = null
  /** The frame-rate monitor, when one is attached. */
  @JvmField var frameRateMonitor: y2.a_2? = null
  @JvmField var lastErrorTitle: String? = null
  @JvmField var lastErrorStack: Array<StackFrame>? = null
  @JvmField var lastErrorCookie: ErrorCookie? = null
  @JvmField var redBoxDialog: RedBoxDialog? = null
  @JvmField var reloads = 0
  @JvmField var devOptionsShown = 0

  /** Reloads the JS bundle. */
  fun handleReloadJS() {
    // This only counts the request, whereas React Native's dev support managers reload the JS
    // bundle here.
    reloads++
  }
}

class ReactInstanceDevHelper(@JvmField val reactHost: ReactHostImpl)

/** Dev settings kept in the app's default SharedPreferences. */
class DevInternalSettings(context: Context) {
  @JvmField val preferences: SharedPreferences =
      context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
  @JvmField val packagerConnectionSettings = PackagerConnectionSettings(context, preferences)
}

/** The packager ("bundle location") host: the stored one, else host:port from resources. */
class PackagerConnectionSettings(private val context: Context, private val prefs: SharedPreferences) {
  var debugServerHost: String
    get() =
        prefs.getString("debug_http_host", null)
            ?: "${context.getString(R.string.catalyst_default_packager_host)}:${context.resources.getInteger(R.integer.react_native_dev_server_port)}"
    set(host) = prefs.edit().putString("debug_http_host", host).apply()
}

/** Listens for a new bundle location: stores it and reloads. */
class BundleLocationChangeListener(private val manager: DevSupportManagerBase) {
  fun onChange(host: String) {
    manager.devSettings.packagerConnectionSettings.debugServerHost = host
    manager.handleReloadJS()
  }
}

/** Puts a bundle location into the field. */
class FillBundleLocationClick(private val input: EditText, private val location: String, private val kind: Int) :
    View.OnClickListener {
  override fun onClick(v: View?) = input.setText(location)
}

/** Saves the typed location through the listener and closes the dialog. */
class ApplyBundleLocationClick(private val listener: BundleLocationChangeListener, private val input: EditText, private val dialog: Dialog) :
    View.OnClickListener {
  override fun onClick(v: View?) {
    listener.onChange(input.text.toString())
    dialog.dismiss()
  }
}

/** Closes the dialog. */
class DismissDialogClick(private val kind: Int, private val dialog: Dialog) : View.OnClickListener {
  override fun onClick(v: View?) = dialog.dismiss()
}

/** Shows the dev options menu. */
class ShowDevOptionsTask(private val manager: DevSupportManagerBase, private val kind: Int) : Runnable {
  override fun run() {
    manager.devOptionsShown++
  }
}

/** The dev settings activity. */
class DevSettingsActivity : Activity()

/** One frame of a JS stack trace. */
class StackFrame(@JvmField val method: String, @JvmField val file: String?, @JvmField val line: Int)

/** The RedBox content: the message and the stack, one frame a line. */
class RedBoxContent {
  fun createView(context: Context, message: String?, stack: Array<StackFrame>?): View =
      TextView(context).apply {
        text = (listOf(message ?: "") + (stack ?: emptyArray()).map { "${it.method} (${it.file}:${it.line})" })
            .joinToString("\n")
      }
}

/** The dev overlay view added over the app's window. */
class DevOverlayView(context: ReactContext) : FrameLayout(context)

interface HMRClient : JavaScriptModule {
  fun enable()
  fun disable()
}
