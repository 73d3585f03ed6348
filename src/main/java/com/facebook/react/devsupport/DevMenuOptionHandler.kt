/*
 * Each handler carries a fixed option number, and onOptionSelected dispatches on it every time the
 * entry is chosen. Most options flip a boolean in the dev settings preferences and then notify the
 * running React context, reload JS or open a screen. Option 2 instead builds a bundle-location
 * dialog whose buttons fill the field, apply it or dismiss it. Options 2 and 6 look up the last
 * used activity at selection time and only log when none is available.
 */
package com.facebook.react.devsupport

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.briravik.R
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.devsupport.interfaces.DevOptionHandler
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Runs one dev menu option; [option] selects which one. */
class DevMenuOptionHandler(
    @JvmField val devSupportManager: DevSupportManagerBase,
    @JvmField val option: Int,
) : DevOptionHandler {
    /**
     * Any value of option other than 0 through 8 falls through to the final branch, which resumes a
     * background trace.
     */
    override fun onOptionSelected() {
        // when matches by value, so listing 7 before 3 changes nothing.
        when (option) {
            // Nothing happens when frameRateMonitor is null; the UI work is posted to the main thread.
            0 -> devSupportManager.frameRateMonitor?.run {
                c = false
                UiThreadUtil.runOnUiThread(y2.b_2(this, 2))
            }
            // Like option 0, this does nothing without a frame rate monitor.
            1 -> devSupportManager.frameRateMonitor?.a()
            2 -> {
                // Looked up fresh from the React host on every selection rather than kept in the
                // handler.
                val activity = devSupportManager.reactInstanceDevHelper.reactHost.lastUsedActivity
                // A dialog cannot be shown on a finishing activity, so that case is only logged.
                if (activity != null && !activity.isFinishing) {
                    val devSettings = devSupportManager.devSettings
                    // Given to the apply button's click handler together with the field and the
                    // dialog.
                    val settingsChangeListener = BundleLocationChangeListener(devSupportManager)

                    // The configured packager host; it prefills the field, labels the first button
                    // and is compared with the default below.
                    val uiBundleLocation: String = devSettings.packagerConnectionSettings.debugServerHost

                    // Converts dp to pixels, e.g. at density 2.0 these are 8 px and 32 px.
                    val dpMargin = 4 * activity.resources.displayMetrics.density
                    val dpMarginLarge = 16 * activity.resources.displayMetrics.density
                    val layout =
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            // toInt() truncates, so at density 2.625 the 16 dp padding becomes 42
                            // px and the 4 dp margin becomes 10 px, not 10.5.
                            setPadding(
                                dpMarginLarge.toInt(),
                                dpMarginLarge.toInt(),
                                dpMarginLarge.toInt(),
                                dpMarginLarge.toInt())
                        }
                    val label =
                        TextView(activity).apply {
                            text = activity.getString(R.string.catalyst_change_bundle_location_input_label)
                            layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                        }
                    // Created before the buttons because both fill-location click handlers are
                    // given this field.
                    val input =
                        EditText(activity).apply {
                            inputType = InputType.TYPE_CLASS_TEXT
                            hint = activity.getString(R.string.catalyst_change_bundle_location_input_hint)
                            setBackgroundResource(android.R.drawable.edit_text)

                            // Colours are fixed rather than taken from the theme.
                            setHintTextColor(Color.LTGRAY)
                            setTextColor(Color.BLACK)
                            // The field starts with the current location so it can be edited
                            // instead of retyped.
                            setText(uiBundleLocation)
                        }

                    // Button to show the current bundle location
                    val buttonCurrentLocation =
                        Button(activity).apply {
                            // The label is the same string that is passed to the click handler.
                            text = uiBundleLocation
                            // setTextSize with one argument takes scaled pixels, so this is 12 sp.
                            setTextSize(12f)
                            // Turned off so the host text is shown as typed instead of in
                            // capitals.
                            isAllCaps = false
                            setOnClickListener(FillBundleLocationClick(input, uiBundleLocation, 0))
                        }

                    // Button to show the default bundle location (host and port from resources)
                    val bundleLocationDefault =
                        with(activity.resources) {
                            // The default is built as "host:port", e.g. "example.host" and 1234
                            // give "example.host:1234".
                            val hostname = getString(R.string.catalyst_default_packager_host)
                            val port = getInteger(R.integer.react_native_dev_server_port)
                            "$hostname:$port"
                        }
                    val buttonDefaultLocation =
                        Button(activity).apply {
                            text = bundleLocationDefault
                            setTextSize(12f)
                            isAllCaps = false
                            setOnClickListener(FillBundleLocationClick(input, bundleLocationDefault, 1))
                        }

                    // Lays the quick-fill buttons side by side under the field.
                    val buttonsLinearLayout =
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)

                            // The current-location button is always shown, even when it equals the
                            // default.
                            addView(buttonCurrentLocation)

                            // The default button appears only when it would change the field; the
                            // comparison is exact, so any difference in case or spacing counts as
                            // different.
                            if (uiBundleLocation != bundleLocationDefault) {
                                addView(buttonDefaultLocation)
                            }
                        }

                    val buildInfo = j3.a_2.a(activity)
                    val buildInfoView =
                        TextView(activity).apply {
                            // buildInfo fills the placeholder of the build info string resource.
                            text = activity.getString(R.string.catalyst_change_bundle_location_build_info, buildInfo)

                            layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                    // Small gap above the build info and a larger one below it.
                                    setMargins(0, dpMargin.toInt(), 0, dpMarginLarge.toInt())
                                }
                        }
                    // Plain views inside the layout rather than the AlertDialog's own buttons;
                    // their handlers receive the dialog below.
                    val changeButton = Button(activity).apply { text = activity.getString(R.string.catalyst_change_bundle_location_apply) }
                    val cancelButton = Button(activity).apply { text = activity.getString(R.string.catalyst_change_bundle_location_cancel) }
                    // The order of addView calls sets the top-to-bottom order in the dialog.
                    layout.addView(label)
                    layout.addView(input)
                    layout.addView(buttonsLinearLayout)
                    layout.addView(buildInfoView)
                    layout.addView(changeButton)
                    layout.addView(cancelButton)
                    val dialog =
                        AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.catalyst_change_bundle_location))
                            .setView(layout)
                            .create()

                    // These listeners are attached after create() because they take the dialog,
                    // which exists only from then on.
                    changeButton.setOnClickListener(ApplyBundleLocationClick(settingsChangeListener, input, dialog))
                    // Cancel gets only the dialog, not the field or the listener, so it cannot
                    // change the location.
                    cancelButton.setOnClickListener(DismissDialogClick(0, dialog))
                    dialog.show()
                } else {
                    FLog.e("ReactNative",
                        "Unable to launch change bundle location because react activity is not available"
                    )
                }
            }
            7 -> {
                val intent = Intent(devSupportManager.applicationContext, DevSettingsActivity::class.java)
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                devSupportManager.applicationContext.startActivity(intent)
            }
            3 -> {
                val devSettings = devSupportManager.devSettings
                // Reads with default false and stores the inverse, so the first use turns the
                // inspector on.
                val isElementInspectorEnabled =
                    !devSettings.preferences.getBoolean("inspector_debug", false)
                devSettings.preferences.edit().putBoolean("inspector_debug",
                    isElementInspectorEnabled).apply()

                // With no current React context the preference still flips, but no event is
                // emitted.
                devSupportManager.reactInstanceDevHelper.reactHost
                    .currentReactContext
                    ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit("toggleElementInspector", null)
            }
            4 -> {
                val devSettings = devSupportManager.devSettings
                // Holds the value before the toggle; the default is true, so the first use turns
                // hot reloading off.
                val isHmrEnabled =
                    devSettings.preferences.getBoolean("hot_module_replacement", true)
                devSettings.preferences.edit().putBoolean("hot_module_replacement",
                    !isHmrEnabled).apply()

                // Uses devSupportManager's own current context, unlike option 3, which goes
                // through the React host; with none, the module calls are skipped but the
                // preference has already flipped.
                devSupportManager.currentReactContext?.run {
                    // !isHmrEnabled means the setting has just been turned on.
                    if (!isHmrEnabled)
                        // A missing HMRClient module simply skips the call.
                        getJSModule(HMRClient::class.java)?.enable()
                    else getJSModule(HMRClient::class.java)?.disable()
                }

                // Defaults to true, so with no stored value the toast branch below is never taken.
                val hmrCanOverrideDebug =
                    devSettings.preferences.getBoolean("js_dev_mode_debug", true)
                // Turning hot reloading on while js_dev_mode_debug is false shows a toast, sets
                // that flag back to true and calls handleReloadJS().
                if (!isHmrEnabled && !hmrCanOverrideDebug) {
                    val toast =
                        Toast.makeText(
                            devSupportManager.applicationContext,
                            devSupportManager.applicationContext.getString(R.string.catalyst_hot_reloading_auto_enable),
                            Toast.LENGTH_LONG)
                    toast.show()
                    devSettings.preferences.edit().putBoolean("js_dev_mode_debug", true).apply()
                    devSupportManager.handleReloadJS()
                }
            }
            5 -> {
                val devSettings = devSupportManager.devSettings
                val prefs = devSettings.preferences
                // Defaults to true, so with no stored value only the reload at the end runs.
                val hmrCanOverrideDebug = prefs.getBoolean("js_dev_mode_debug", true)
                // When js_dev_mode_debug is false and hot reloading is on, hot reloading is
                // switched off with a toast; handleReloadJS() runs in every case.
                if (!hmrCanOverrideDebug && prefs.getBoolean("hot_module_replacement", true)) {
                    val toast =
                        Toast.makeText(
                            devSupportManager.applicationContext,
                            devSupportManager.applicationContext.getString(R.string.catalyst_hot_reloading_auto_disable),
                            Toast.LENGTH_LONG)
                    toast.show()
                    // Only hot_module_replacement is switched; js_dev_mode_debug stays false,
                    // unlike option 4, which sets it back to true.
                    prefs.edit()
                        .putBoolean("hot_module_replacement", false)
                        .apply()
                }

                devSupportManager.handleReloadJS()
            }
            6 -> {
                val devSettings = devSupportManager.devSettings
                // The overlay permission is checked only when the FPS flag is about to turn on.
                if (!devSettings.preferences.getBoolean("fps_debug", false)) {
                    // Needed only in this branch, so switching the FPS display off works without
                    // an activity.
                    val currentActivity = devSupportManager.reactInstanceDevHelper.reactHost.lastUsedActivity
                    if (currentActivity == null) {
                        FLog.e("ReactNative",
                            "Unable to get reference to react activity"
                        )
                    } else {
                        // With the permission already granted nothing is opened, and only the flag
                        // flips below.
                        if (!Settings.canDrawOverlays(currentActivity)) {
                            // The package: URI makes the settings screen open on this app's entry.
                            val serviceIntent =
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:${currentActivity.packageName}"))
                            serviceIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            FLog.w("ReactNative",
                                "Overlay permissions needs to be granted in order for react native apps to run in dev mode"
                            )
                            val packageManager = currentActivity.packageManager
                            // resolveActivity guards against devices with no screen for this
                            // intent, where startActivity would throw ActivityNotFoundException.
                            if (packageManager != null && serviceIntent.resolveActivity(packageManager) != null) {
                                currentActivity.startActivity(serviceIntent)
                            }
                        }
                    }
                }

                // The flag flips even when no activity was found or the permission is still
                // missing.
                val fpsDebugEnabled =
                    !devSettings.preferences.getBoolean("fps_debug", false)
                devSettings.preferences.edit().putBoolean("fps_debug", fpsDebugEnabled).apply()
            }
            // Like option 0, the work is handed to UiThreadUtil.runOnUiThread.
            8 ->
                UiThreadUtil.runOnUiThread(ShowDevOptionsTask(devSupportManager, 2))
            else ->
                devSupportManager.reactInstanceDevHelper.reactHost.reactHostInspectorTarget?.resumeBackgroundTrace()
        }
    }
}
