/*
 * Runs one of six UI toggles, chosen by kind, that applies the enabled flag to a target of a
 * kind-specific type. Kind 0 registers or removes a JavaTimerManager's idle frame callback. Kind 1
 * shows the full-screen dialog through DialogManager's shared state, and kind 2 adds or removes a
 * dev overlay window. The remaining kinds forward to StatusBarModule, set a sheet's appear state,
 * or show or hide through a navigator. DelayedShowTask posts kind 1 to the UI thread through
 * UiThreadUtil.runOnUiThread.
 */
package app.ui.callbacks;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.DevOverlayView;
import com.facebook.react.modules.core.JavaTimerManager;
import com.facebook.react.modules.statusbar.StatusBarModule;

import java.util.Timer;

import actions.ActionCallback;
import navigation.Navigator;
import overlay.ViewHolder;
import app.ui.dialog.DelayedShowTask;
import app.ui.dialog.DialogManager;
import app.ui.dialog.DialogState;
import app.ui.dialog.FullScreenDialog;
import state.StateHolder;
import screens.AppearState;
import screens.SheetView;
import logging.ReactLogger;

public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run; every value above 4 falls to the navigator branch.
     */
    public final int kind;
    /**
     * Cast according to kind: 0 JavaTimerManager, 1 ReactApplicationContext, 2 ViewHolder, 3
     * Activity, 4 SheetView, otherwise StateHolder.
     */
    public final Object target;
    /**
     * For kind 1 this is handed on to DelayedShowTask on retry and decides whether a dialog is
     * created at all.
     */
    public final boolean enabled;

    public DeferredAction(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JavaTimerManager javaTimerManager = (JavaTimerManager) this.target;
                // The frameCallbackPosted flag, guarded by idleCallbackGuard, keeps the idle frame
                // callback registered at most once and removed only when present.
                synchronized (javaTimerManager.idleCallbackGuard) {
                    if (enabled) {
                        if (!javaTimerManager.frameCallbackPosted) {
                            javaTimerManager.reactChoreographer.postFrameCallback(FrameCallbackType.IDLE_EVENT, javaTimerManager.idleFrameCallback);
                            javaTimerManager.frameCallbackPosted = true;
                        }
                    } else if (javaTimerManager.frameCallbackPosted) {
                        javaTimerManager.reactChoreographer.removeFrameCallback(FrameCallbackType.IDLE_EVENT, javaTimerManager.idleFrameCallback);
                        javaTimerManager.frameCallbackPosted = false;
                    }
                }
                return;
            case 1:
                ReactApplicationContext context = (ReactApplicationContext) target;
                Activity currentActivity = context.getCurrentActivity();
                // retry later while no usable activity is available
                if (DialogManager.state == DialogState.INITIALIZING || currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                    // Each retry gets a fresh Timer that fires DelayedShowTask after 100 ms; that
                    // task cancels the timer and posts a new kind-1 action with the same context
                    // and flag, so the check repeats every 100 ms until an activity is usable.
                    Timer timer = new Timer();
                    timer.schedule(new DelayedShowTask(timer, context, enabled), 100L);
                    return;
                }
                // In HIDING nothing happens; in HIDDEN the queued promises are resolved and no
                // dialog is shown.
                if (DialogManager.state != DialogState.HIDING) {
                    if (DialogManager.state == DialogState.HIDDEN) {
                        DialogManager.drainPromises();
                        return;
                    }
                    // The state changes before the dialog is shown, so a repeat of this action
                    // arriving meanwhile takes the HIDING branch and returns.
                    DialogManager.state = DialogState.HIDING;
                    ActionCallback actionCallback = new ActionCallback(7);
                    if (enabled) {
                        // The dialog is stored in DialogManager.dialog, and
                        // DialogManager.pendingId is passed as its theme resource id; showSafely
                        // runs the callback whether show succeeds or throws.
                        FullScreenDialog fullScreenDialog = new FullScreenDialog(currentActivity, DialogManager.pendingId);
                        DialogManager.dialog = fullScreenDialog;
                        fullScreenDialog.showSafely(actionCallback);
                        return;
                    }
                    // With enabled false no dialog is created and the callback runs at once.
                    actionCallback.invoke();
                    return;
                }
                return;
            case 2:
                ViewHolder viewHolder = (ViewHolder) target;
                WindowManager windowManager = (WindowManager) viewHolder.windowManager;
                // The overlay is built only once; enabling again while overlayView is set falls
                // through to the final return.
                if (enabled && ((DevOverlayView) viewHolder.overlayView) == null) {
                    ReactContext reactContext = (ReactContext) viewHolder.context;
                    // Without overlay permission it logs and returns, leaving overlayView null so
                    // a later enable can try again.
                    if (!Settings.canDrawOverlays(reactContext)) {
                        ReactLogger.logWarning("ReactNative", "Wait for overlay permission to be set");
                        return;
                    }
                    viewHolder.overlayView = new DevOverlayView(reactContext);
                    // The window fills the screen as an application overlay that takes neither
                    // focus nor touches, with a translucent pixel format, so input reaches the
                    // windows beneath.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    windowManager.addView((DevOverlayView) viewHolder.overlayView, layoutParams);
                    return;
                }
                // Disabling clears the children, removes the window and nulls the field so a later
                // enable builds a new overlay.
                if (!enabled && ((DevOverlayView) viewHolder.overlayView) != null) {
                    ((DevOverlayView) viewHolder.overlayView).removeAllViews();
                    windowManager.removeView((DevOverlayView) viewHolder.overlayView);
                    viewHolder.overlayView = null;
                    return;
                }
                return;
            case 3:
                StatusBarModule.a((Activity) target, this.enabled);
                return;
            case 4:
                SheetView sheetView = (SheetView) target;
                // Enabled dispatches DID_APPEAR and sets progress to 1.0; disabled dispatches
                // WILL_APPEAR and sets progress to 0.0, both with a false second argument.
                if (enabled) {
                    sheetView.dispatchAppearState(AppearState.DID_APPEAR, sheetView);
                    sheetView.setProgress(1.0f, false);
                    return;
                } else {
                    sheetView.dispatchAppearState(AppearState.WILL_APPEAR, sheetView);
                    sheetView.setProgress(0.0f, false);
                    return;
                }
            default:
                // Any kind other than 0 to 4 lands here, so an unknown kind needs a StateHolder
                // target.
                Navigator navigator = (Navigator) ((StateHolder) target).navigator;
                if (enabled) {
                    navigator.show(1);
                    return;
                } else {
                    navigator.hide(1);
                    return;
                }
        }
    }

    /**
     * Sets the same fields as the first constructor, with enabled before target; both argument
     * orders build identical actions.
     */
    public DeferredAction(boolean enabled, Object target, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.target = target;
    }
}
