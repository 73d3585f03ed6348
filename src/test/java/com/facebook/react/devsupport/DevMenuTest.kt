/*
 * Runs each developer menu option through DevMenuOptionHandler, with an integer choosing the
 * option, then idles the main looper. Each test then checks preferences, dialogs, toasts, started
 * activities and calls into JS. The dev settings preferences persist between the two runs of a
 * toggle, so each test reads them after every run. Option 2 opens the bundle location dialog, 3
 * toggles the inspector, 4 hot reload, 5 JS dev mode and 6 the FPS overlay, and 7 opens the
 * settings activity. Options 0, 1, 8 and 9 cover the remaining handlers.
 */
package com.facebook.react.devsupport

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactHostInspectorTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevMenuTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ReactHostImpl()
  private val manager = DevSupportManagerBase(app, ReactInstanceDevHelper(host))
  private val prefs = manager.devSettings.preferences
  /**
   * Active so that JS calls made through it are recorded in jsCalls.
   */
  private val react = ReactContext(app).apply { activeInstance = true }

  private fun run(option: Int) {
    DevMenuOptionHandler(manager, option).onOptionSelected()
    // Idles the main looper so work the handler posted runs before the assertions.
    shadowOf(android.os.Looper.getMainLooper()).idle()
  }

  /**
   * Lists a group's direct children in order.
   */
  private fun views(group: ViewGroup): List<android.view.View> =
      (0 until group.childCount).map { group.getChildAt(it) }

  @Test fun changeBundleLocationDialogSavesTypedLocation() {
    // The dialog needs an activity to attach to.
    host.lastUsedActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    manager.devSettings.packagerConnectionSettings.debugServerHost = "10.0.2.2:8088"
    run(2)
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals("Change Bundle Location", shadowOf(dialog).title)
    val layout = shadowOf(dialog).view as LinearLayout
    // By position, child 1 is the host input filled with the current host, 2 is a row of
    // quick-pick buttons, 3 is an info line and 4 is the apply button.
    val parts = views(layout)
    val input = parts[1] as EditText
    assertEquals("10.0.2.2:8088", input.text.toString())
    val locationButtons = views(parts[2] as LinearLayout).map { (it as Button).text.toString() }
    assertEquals(listOf("10.0.2.2:8088", "localhost:8081"), locationButtons)
    assertTrue((parts[3] as android.widget.TextView).text.startsWith("App: com.briravik"))
    (parts[2] as LinearLayout).getChildAt(1).performClick()
    assertEquals("localhost:8081", input.text.toString())
    input.setText("192.168.0.5:9000")
    (parts[4] as Button).performClick()
    assertEquals("192.168.0.5:9000", manager.devSettings.packagerConnectionSettings.debugServerHost)
    assertEquals(1, manager.reloads)
    assertFalse(dialog.isShowing)
  }

  @Test fun changeBundleLocationWithoutActivityOnlyLogs() {
    // With no activity, the option shows no dialog.
    run(2)
    assertNull(ShadowAlertDialog.getLatestAlertDialog())
  }

  @Test fun inspectorToggleFlipsAndEmits() {
    // The option writes inspector_debug and sends toggleElementInspector through the host's
    // current context; a second run clears the flag.
    host.currentReactContext = react
    run(3)
    assertTrue(prefs.getBoolean("inspector_debug", false))
    assertEquals("toggleElementInspector", react.jsCalls.single().args[0])
    run(3)
    assertFalse(prefs.getBoolean("inspector_debug", true))
  }

  @Test fun hotReloadToggle() {
    manager.currentReactContext = react
    // The first run turns hot reload off and calls disable.
    run(4)
    assertFalse(prefs.getBoolean("hot_module_replacement", true))
    assertEquals("disable", react.jsCalls.last().method)
    // With JS dev mode off, turning hot reload on also turns dev mode back on, shows a toast and
    // reloads once.
    prefs.edit().putBoolean("js_dev_mode_debug", false).apply()
    run(4)
    assertTrue(prefs.getBoolean("hot_module_replacement", false))
    assertEquals("enable", react.jsCalls.last().method)
    assertEquals(app.getString(2131886141), ShadowToast.getTextOfLatestToast())
    assertTrue(prefs.getBoolean("js_dev_mode_debug", false))
    assertEquals(1, manager.reloads)
  }

  @Test fun jsDevModeOffTurnsHotReloadOffAndReloads() {
    // The first run reloads without a toast. Once dev mode is set off, the next run shows a toast,
    // turns hot reload off and reloads a second time.
    run(5)
    assertEquals(1, manager.reloads)
    assertNull(ShadowToast.getTextOfLatestToast())
    prefs.edit().putBoolean("js_dev_mode_debug", false).apply()
    run(5)
    assertEquals(app.getString(2131886140), ShadowToast.getTextOfLatestToast())
    assertFalse(prefs.getBoolean("hot_module_replacement", true))
    assertEquals(2, manager.reloads)
  }

  @Test fun fpsToggleFlipsWithOrWithoutActivity() {
    // Without an activity, the FPS flag simply flips on and then off.
    run(6)
    assertTrue(prefs.getBoolean("fps_debug", false))
    run(6)
    assertFalse(prefs.getBoolean("fps_debug", true))
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.lastUsedActivity = activity
    // Makes the overlay-permission settings intent resolvable; the third run turns the flag on and
    // launches that intent from the activity.
    val ask = android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        android.net.Uri.parse("package:${app.packageName}"))
    shadowOf(app.packageManager).addResolveInfoForIntent(ask, android.content.pm.ResolveInfo().apply {
      activityInfo = android.content.pm.ActivityInfo().apply { packageName = "android"; name = "Overlay" }
    })
    run(6)
    assertTrue(prefs.getBoolean("fps_debug", false))
    assertEquals(ask.action, shadowOf(activity).nextStartedActivity.action)
  }

  @Test fun settingsActivityOpens() {
    // The settings option starts DevSettingsActivity from the application context.
    run(7)
    assertEquals(DevSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test fun remainingOptionsRunTheirHandlers() {
    val monitor = y2.a_2()
    manager.frameRateMonitor = monitor
    // Option 1 sets both fields checked here on the monitor, and option 0 clears both.
    run(1)
    assertTrue(monitor.c && monitor.shown)
    run(0)
    assertFalse(monitor.c || monitor.shown)
    // Option 8 shows the dev options once, and option 9 resumes background tracing on the
    // inspector target.
    run(8)
    assertEquals(1, manager.devOptionsShown)
    host.reactHostInspectorTarget = ReactHostInspectorTarget()
    run(9)
    assertTrue(host.reactHostInspectorTarget!!.backgroundTraceResumed)
  }
}
