/*
 * Checks small pieces under Robolectric. TaskRunnable is built with different argument shapes to
 * set a progress label, send an image as Base64 to callbacks and show a red-box dialog, alongside
 * checks of Base64Encoder and NetworkState equality. Each runnable runs synchronously, so its
 * effects are asserted as soon as run returns.
 */
package app.task

import android.app.Dialog
import android.view.ViewGroup
import android.widget.TextView
import app.devtools.OwnerState
import app.errors.ErrorCookie
import app.network.NetworkState
import com.facebook.react.bridge.Callback
import com.facebook.react.devsupport.ReactInstanceDevHelper
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.devsupport.StackFrame
import com.facebook.react.modules.camera.ImageStoreManager
import com.facebook.react.runtime.ReactHostImpl
import java.io.File
import java.util.Base64
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmallPartsTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun progressLabel() {
    // The locale is fixed so the percentage uses a dot: 512 of 2048 gives 25.0%.
    Locale.setDefault(Locale.US)
    val state = OwnerState(TextView(app))
    TaskRunnable(512, 2048, state, "Loading").run()
    assertEquals("Loading 25.0%…", state.label!!.text.toString())
    // With no total the percentage is dropped, and Loading stays although null text is passed.
    TaskRunnable(512, null, state, null).run()
    assertEquals("Loading…", state.label!!.text.toString())
  }

  @Test fun imageToBase64ThroughCallbacks() {
    val file = File(app.filesDir, "img.bin").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
    val results = ArrayList<String>()
    val success = Callback { results.add("ok:" + it[0]) }
    val error = Callback { results.add("error") }
    val manager = ImageStoreManager(app)
    TaskRunnable(manager, "file://${file.path}", success, error, 0).run()
    TaskRunnable(manager, "file://${file.path}.missing", success, error, 0).run()
    // Bytes 1, 2, 3, 4 encode to AQIDBA==; the missing file reaches only the error callback.
    assertEquals(listOf("ok:AQIDBA==", "error"), results)
  }

  @Test fun redBoxShowsEachErrorOnce() {
    val manager = DevSupportManagerBase(app, ReactInstanceDevHelper(ReactHostImpl()))
    val stack = arrayOf(StackFrame("render", "App.js", 12))
    val cookie = ErrorCookie(3)
    TaskRunnable(manager, "boom", stack, cookie, 2).run()
    val dialog = manager.redBoxDialog!!.dialog!!
    assertTrue(dialog.isShowing)
    assertEquals("boom", manager.lastErrorTitle)
    assertSame(stack, manager.lastErrorStack)
    assertSame(cookie, manager.lastErrorCookie)
    // While the dialog is showing, a new error replaces neither the dialog nor its text.
    TaskRunnable(manager, "again", stack, cookie, 2).run()
    assertSame(dialog, manager.redBoxDialog!!.dialog)
    // Shown text is the title, a newline, then each frame as method (file:line).
    assertEquals("boom\nrender (App.js:12)", shownText(dialog))
    dialog.dismiss()
    // After dismissal, the same dialog object is shown again with the new error.
    TaskRunnable(manager, "third", arrayOf(StackFrame("load", "Net.js", 7)), ErrorCookie(4), 2).run()
    assertTrue(dialog.isShowing)
    assertEquals("third\nload (Net.js:7)", shownText(dialog))
  }

  /**
   * Reads the TextView set as the dialog's content view.
   */
  private fun shownText(dialog: Dialog) =
      (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

  @Test fun base64EncodesPastItsBufferInOneLine() {
    // 20,000 bytes exceed the encoder's buffer; the result must still be a single line that
    // decodes back to the input.
    val data = ByteArray(20_000) { it.toByte() }
    val text = Base64Encoder.encode(data.inputStream())
    assertTrue(!text.contains('\n'))
    assertArrayEquals(data, Base64.getDecoder().decode(text))
  }

  @Test fun networkStateEqualityFollowsAllFlags() {
    val base = NetworkState(true, true, false, true)
    assertEquals(base, NetworkState(true, true, false, true))
    assertEquals(base.hashCode(), NetworkState(true, true, false, true).hashCode())
    for (i in 0 until 4) {
      // Each pass flips one of the four flags, which must change both equals and hashCode.
      val flags = booleanArrayOf(true, true, false, true).also { it[i] = !it[i] }
      val other = NetworkState(flags[0], flags[1], flags[2], flags[3])
      assertNotEquals(base, other)
      assertNotEquals(base.hashCode(), other.hashCode())
    }
  }
}
