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

/**
 * One Runnable for several deferred toggles; kind picks the target type, and enabled is the on/off
 * argument.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;

    public DeferredAction(Object obj, boolean z, int i) {
        this.kind = i;
        this.target = obj;
        this.enabled = z;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JavaTimerManager javaTimerManager = (JavaTimerManager) this.target;
                boolean z = this.enabled;
                // The s flag, guarded by k, keeps the idle frame callback registered at most once
                // and removed only when present.
                synchronized (javaTimerManager.k) {
                    if (z) {
                        if (!javaTimerManager.s) {
                            javaTimerManager.h.b(FrameCallbackType.IDLE_EVENT, javaTimerManager.p);
                            javaTimerManager.s = true;
                        }
                    } else if (javaTimerManager.s) {
                        javaTimerManager.h.d(FrameCallbackType.IDLE_EVENT, javaTimerManager.p);
                        javaTimerManager.s = false;
                    }
                }
                return;
            case 1:
                ReactApplicationContext context = (ReactApplicationContext) target;
                boolean z2 = enabled;
                Activity currentActivity = context.getCurrentActivity();
                // retry later while no usable activity is available
                if (DialogManager.state == DialogState.INITIALIZING || currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                    // Each retry uses a fresh one-shot Timer and re-runs this case after 100 ms
                    // until an activity is usable.
                    Timer timer = new Timer();
                    timer.schedule(new DelayedShowTask(timer, context, z2), 100L);
                    return;
                }
                // HIDING does nothing; HIDDEN only resolves queued promises.
                if (DialogManager.state != DialogState.HIDING) {
                    if (DialogManager.state == DialogState.HIDDEN) {
                        DialogManager.drainPromises();
                        return;
                    }
                    // State is set before showing, so a re-entrant run sees HIDING and does
                    // nothing.
                    DialogManager.state = DialogState.HIDING;
                    ActionCallback actionCallback = new ActionCallback(7);
                    if (z2) {
                        FullScreenDialog fullScreenDialog = new FullScreenDialog(currentActivity, DialogManager.pendingId);
                        DialogManager.dialog = fullScreenDialog;
                        fullScreenDialog.showSafely(actionCallback);
                        return;
                    }
                    actionCallback.invoke();
                    return;
                }
                return;
            case 2:
                boolean z3 = this.enabled;
                ViewHolder viewHolder = (ViewHolder) target;
                WindowManager windowManager = (WindowManager) viewHolder.windowManager;
                if (z3 && ((DevOverlayView) viewHolder.overlayView) == null) {
                    ReactContext reactContext = (ReactContext) viewHolder.context;
                    // Without overlay permission it only logs; nothing here retries.
                    if (!Settings.canDrawOverlays(reactContext)) {
                        ReactLogger.logWarning("ReactNative", "Wait for overlay permission to be set");
                        return;
                    }
                    viewHolder.overlayView = new DevOverlayView(reactContext);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    windowManager.addView((DevOverlayView) viewHolder.overlayView, layoutParams);
                    return;
                }
                // Both branches are idempotent: adding when present or removing when absent is a
                // no-op.
                if (!z3 && ((DevOverlayView) viewHolder.overlayView) != null) {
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
                boolean z4 = this.enabled;
                SheetView sheetView = (SheetView) target;
                // Enabled jumps straight to the appeared state at full progress; otherwise resets
                // to will-appear at zero.
                if (z4) {
                    sheetView.dispatchAppearState(AppearState.DID_APPEAR, sheetView);
                    sheetView.setProgress(1.0f, false);
                    return;
                } else {
                    sheetView.dispatchAppearState(AppearState.WILL_APPEAR, sheetView);
                    sheetView.setProgress(0.0f, false);
                    return;
                }
            default:
                boolean z5 = this.enabled;
                Navigator navigator = (Navigator) ((StateHolder) target).navigator;
                if (z5) {
                    navigator.show(1);
                    return;
                } else {
                    navigator.hide(1);
                    return;
                }
        }
    }

    /**
     * Same fields as the other constructor; only the parameter order differs.
     */
    public DeferredAction(boolean z, Object obj, int i) {
        this.kind = i;
        this.enabled = z;
        this.target = obj;
    }
}
