/*
 * Exercises the UI callback classes under Robolectric by building a real target, such as a timer
 * manager, dialog manager, window holder, activity, sheet, navigator, view or comparator, and
 * asserting its state after a callback runs. DeferredAction takes a target and a boolean that
 * switches an effect on or off, plus an integer that picks which effect runs, so most tests run it
 * both ways. FrameCallbackTask, IdleCallbackTask and StateTask are driven directly with hand-made
 * frame times. Shared state lives in the static DialogManager and in the JS calls recorded on the
 * React context. The main looper is idled by hand so that posted work runs at known points.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import app.bridge.ComparisonFunction
import app.ui.callbacks.ButtonOrderComparator
import app.ui.callbacks.DeferredAction
import app.ui.callbacks.FrameCallbackTask
import app.ui.callbacks.FrameCallbackType
import app.ui.callbacks.IdleCallbackTask
import app.ui.callbacks.OwnerState
import app.ui.callbacks.StateTask
import app.ui.dialog.DialogManager
import app.ui.dialog.DialogState
import app.ui.dialog.FullScreenDialog
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.devsupport.DevOverlayView
import com.facebook.react.modules.core.JavaTimerManager
import com.facebook.react.modules.core.ReactChoreographer
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Duration
import navigation.Navigator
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
import org.robolectric.shadows.ShadowSettings
import overlay.ViewHolder
import screens.AppearState
import screens.ButtonView
import screens.ContainerView
import screens.SheetView
import state.StateHolder

/**
 * Records moveTaskToBack instead of calling through, so the back-press test can assert that the
 * dialog reached the owning activity.
 */
class BackActivity : Activity() {
  var movedBack = false

  override fun moveTaskToBack(nonRoot: Boolean): Boolean {
    movedBack = true
    return true
  }
}

/**
 * Wraps a lambda as an ActionCallback so the dialog test can count show callbacks.
 */
class ShowCounter(val f: () -> Unit) : actions.ActionCallback(0) {
  override fun invoke() = f()
}

/**
 * Wraps a lambda as a VoidCallback so the dialog test can count hide callbacks.
 */
class HideCounter(val f: () -> Unit) : lambdas.VoidCallback(0) {
  override fun invoke() = f()
}

@RunWith(RobolectricTestRunner::class)
class UiCallbacksTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Marked active so code that calls into JS through this context goes ahead; the frame test then
   * reads the recorded call from jsCalls.
   */
  private val ctx = ReactApplicationContext(app).apply { activeInstance = true }
  /**
   * Shadow of the main looper; tests idle it explicitly so callbacks posted by the code under test
   * run before assertions.
   */
  private val main = shadowOf(Looper.getMainLooper())
  /**
   * Builds a fresh BackActivity each call and moves it through create, start and resume.
   */
  private fun activity() = Robolectric.buildActivity(BackActivity::class.java).setup().get()

  @Test fun idleCallbackRegisteredOnceAndRemovedOnce() {
    val timers = JavaTimerManager(ctx, ReactChoreographer())
    // Two enabling runs must leave a single IDLE_EVENT callback, so registering again does not
    // duplicate it.
    repeat(2) { DeferredAction(timers, true, 0).run() }
    assertEquals(1, timers.reactChoreographer.count(FrameCallbackType.IDLE_EVENT))
    // Two disabling runs end at zero, so removing an already removed callback does not go below
    // zero or fail.
    repeat(2) { DeferredAction(timers, false, 0).run() }
    assertEquals(0, timers.reactChoreographer.count(FrameCallbackType.IDLE_EVENT))
    // Removing the last idle callback also clears frameCallbackPosted.
    assertFalse(timers.frameCallbackPosted)
  }

  @Test fun frameRunsIdleCallbacksOnlyWithBudgetLeft() {
    val timers = JavaTimerManager(ctx, ReactChoreographer())
    timers.sendIdleEvents = true
    // doFrame takes nanoseconds, so uptime milliseconds are scaled by one million.
    FrameCallbackTask(0, timers).doFrame(SystemClock.uptimeMillis() * 1_000_000)
    assertEquals(1, timers.reactChoreographer.count(FrameCallbackType.IDLE_EVENT))
    timers.isPaused.set(true) // paused: the next frame ends the per-frame chain
    // Idling runs the posted idle task, which makes exactly one callIdleCallbacks call into JS and
    // then clears currentIdleCallback.
    main.idle()
    assertEquals("callIdleCallbacks", ctx.jsCalls.single().method)
    assertNull(timers.currentIdleCallback)
    // This frame started 16 ms earlier, leaving no budget, so it must not call into JS.
    IdleCallbackTask(timers, (SystemClock.uptimeMillis() - 16) * 1_000_000).run()
    // A cancelled task does nothing even with a fresh frame time; after both tasks the JS call
    // count is still one.
    IdleCallbackTask(timers, SystemClock.uptimeMillis() * 1_000_000).apply { cancelled = true }.run()
    assertEquals(1, ctx.jsCalls.size)
  }

  @Test fun dialogWaitsForActivityThenResolvesQueuedPromisesOnceHidden() {
    // DialogManager is static, so its state and queue carry across tests; this test starts from a
    // visible dialog with one waiting promise.
    DialogManager.state = DialogState.VISIBLE
    val promise = PromiseImpl()
    DialogManager.queue.add(promise)
    // There is no current activity yet, so the hide cannot complete and the promise stays
    // unsettled.
    DeferredAction(ctx, true, 1).run()
    assertFalse(promise.isSettled)
    val activity = activity()
    ctx.currentActivity = activity
    // The sleep and the two idles give the delayed work time to post and run once an activity
    // exists. Afterwards the dialog is hidden, and the promise is resolved with true and removed
    // from the queue.
    Thread.sleep(300)
    main.idle()
    main.idleFor(Duration.ofSeconds(1))
    assertEquals(true, promise.value)
    assertEquals(DialogState.HIDDEN, DialogManager.state)
    assertFalse(DialogManager.queue.contains(promise))
  }

  @Test fun dialogResolvesOnlyWhenAlreadyHidden() {
    ctx.currentActivity = activity()
    val promise = PromiseImpl()
    DialogManager.queue.add(promise)
    DialogManager.state = DialogState.HIDING
    // While the state is HIDING, running the action leaves the queued promise unsettled.
    DeferredAction(ctx, true, 1).run()
    assertFalse(promise.isSettled)
    DialogManager.state = DialogState.HIDDEN
    // Once the state is HIDDEN, the same action resolves the promise and clears the held dialog.
    DeferredAction(ctx, true, 1).run()
    assertEquals(true, promise.value)
    assertNull(DialogManager.dialog)
  }

  @Test fun fullScreenDialogCallbacksBackAndAnimation() {
    val activity = activity()
    val dialog = FullScreenDialog(activity, 0)
    var shown = 0
    var hidden = 0
    // Showing twice, with an idle in between, must fire both callbacks, so a show on a dialog that
    // is already visible still reports back.
    dialog.showSafely(ShowCounter { shown++ })
    main.idle()
    dialog.showSafely(ShowCounter { shown++ })
    assertEquals(2, shown)
    // Checks that the dialog set its window animations to the expected resource id.
    assertEquals(2131951909, dialog.window!!.attributes.windowAnimations)
    // A back press on the dialog must reach the activity's moveTaskToBack.
    dialog.onBackPressed()
    assertTrue(activity.movedBack)
    // Dismissing twice fires both hide callbacks, including the second call after the dialog is
    // already gone.
    dialog.dismissSafely(HideCounter { hidden++ })
    main.idle()
    dialog.dismissSafely(HideCounter { hidden++ })
    assertEquals(2, hidden)
  }

  @Test fun overlayStatusBarSheetAndNavigator() {
    val activity = activity()
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val holder = ViewHolder(ctx, wm)
    // Selector 2 adds the overlay only when overlay permission is granted, so this run leaves the
    // holder empty.
    DeferredAction(holder, true, 2).run()
    assertNull(holder.overlayView)
    ShadowSettings.setCanDrawOverlays(true)
    // With permission granted, enabling adds a DevOverlayView and disabling removes it again.
    DeferredAction(holder, true, 2).run()
    assertTrue(holder.overlayView is DevOverlayView)
    DeferredAction(holder, false, 2).run()
    assertNull(holder.overlayView)

    // Selector 3 on an activity sets and clears FLAG_TRANSLUCENT_STATUS; masking with the flag
    // isolates that one bit from the other window flags.
    DeferredAction(activity, true, 3).run()
    val flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
    assertEquals(flag, activity.window.attributes.flags and flag)
    DeferredAction(activity, false, 3).run()
    assertEquals(0, activity.window.attributes.flags and flag)

    val sheet = SheetView(app)
    // Selector 4 on a sheet records only DID_APPEAR with progress 1 when enabled, and ends on
    // WILL_APPEAR with progress 0 when disabled.
    DeferredAction(sheet, true, 4).run()
    assertEquals(listOf(AppearState.DID_APPEAR), sheet.appearStates)
    assertEquals(1f, sheet.progress)
    DeferredAction(sheet, false, 4).run()
    assertEquals(AppearState.WILL_APPEAR, sheet.appearStates.last())
    assertEquals(0f, sheet.progress)

    val state = StateHolder(0).apply { navigator = Navigator() }
    // Here the boolean comes first; selector 5 adds 1 to the navigator's shown set and then
    // removes it.
    DeferredAction(true, state, 5).run()
    assertEquals(setOf(1), (state.navigator as Navigator).shown)
    DeferredAction(false, state, 5).run()
    assertEquals(emptySet<Int>(), (state.navigator as Navigator).shown)
  }

  @Test fun frameCallbacksRemeasureViewsAndStateTasksRun() {
    // Kind 1 pairs with ContainerView and kind 2 with ButtonView; after doFrame each view is
    // measured to its laid-out 120 by 40 size.
    for ((kind, view) in listOf(1 to ContainerView(app), 2 to ButtonView(app))) {
      view.layout(0, 0, 120, 40)
      FrameCallbackTask(kind, view).doFrame(0)
      assertEquals(120, view.measuredWidth)
      assertEquals(40, view.measuredHeight)
    }
    val owner = OwnerState()
    // Task 0 sets the holder value to 4, and task 1 raises version to 1.
    StateTask(owner, 0).run()
    assertEquals(4, owner.holder.value)
    StateTask(owner, 1).run()
    assertEquals(1, owner.version)
  }

  @Test fun buttonOrder() {
    val group = MaterialButtonToggleGroup(app)
    val (a, b, c) = List(3) { MaterialButton(app).also(group::addView) }
    a.isChecked = true
    // a is checked and b is pressed, so with selector 2 the sort puts the unmarked c first, then
    // b, and the checked a last.
    b.isPressed = true
    val sorted = listOf(a, b, c).sortedWith(ButtonOrderComparator(2, group) as Comparator<View>)
    assertEquals(listOf(c, b, a), sorted)
    // Selector 0 returns the comparison function's Int result unchanged: 1 - 4 gives -3.
    assertEquals(-3, ButtonOrderComparator(0, ComparisonFunction { x, y -> (x as Int) - (y as Int) }).compare(1, 4))
    // Selector 1 narrows the function's Long result, so 7L becomes 7, and the null arguments reach
    // the function without failing.
    assertEquals(7, ButtonOrderComparator(1, ComparisonFunction { _, _ -> 7L }).compare(null, null))
  }
}
