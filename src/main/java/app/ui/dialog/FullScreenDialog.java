/*
 * Full-screen, non-cancelable dialog tied to an activity, whose show and dismiss calls swallow any
 * throwable. The safe variants take a callback and make sure it runs. It runs through the show or
 * dismiss listener when the call succeeds, or directly when the call throws or the dialog is
 * already in the target state. onCreate sizes the window and picks its animation style before the
 * base setup runs.
 */
package app.ui.dialog;

import results.ResultUtils;
import results.UnitValue;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.briravik.R;

import actions.ActionCallback;
import lambdas.VoidCallback;

public final class FullScreenDialog extends Dialog {
    /**
     * Always true here, so onCreate selects the animated window style.
     */
    public final boolean animated;

    public FullScreenDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.animated = true;
        setOwnerActivity(activity);
        // Neither the back key nor outside touches cancel the dialog; onBackPressed sends the task
        // to the back instead.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public final void dismissSafely(VoidCallback voidCallback) {
        if (isShowing()) {
            // The listener is set before dismissing so that it fires for this dismiss.
            setOnDismissListener(new DialogDismissListener(voidCallback));
            Object result;
            try {
                super.dismiss();
                result = UnitValue.INSTANCE;
            } catch (Throwable th) {
                result = ResultUtils.createFailure(th);
            }
            // on success the dismiss listener runs the callback
            if (ResultUtils.exceptionOrNull(result) != null) {
                voidCallback.invoke();
            }
            return;
        }
        // Already hidden, so no dismiss event will come and the callback runs at once.
        voidCallback.invoke();
    }

    public final void showSafely(ActionCallback actionCallback) {
        if (isShowing()) {
            // Already showing, so no show event will come and the callback runs directly.
            actionCallback.invoke();
            return;
        }
        setOnShowListener(new DialogShowListener(actionCallback));
        Object result;
        try {
            super.show();
            result = UnitValue.INSTANCE;
        } catch (Throwable th) {
            result = ResultUtils.createFailure(th);
        }
        // on success the show listener runs the callback
        if (ResultUtils.exceptionOrNull(result) != null) {
            actionCallback.invoke();
        }
    }

    /**
     * A failure is captured with createFailure and discarded; a dialog that is not showing is left
     * alone.
     */
    @Override
    public final void dismiss() {
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (Throwable th) {
                ResultUtils.createFailure(th);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        Activity ownerActivity = getOwnerActivity();
        if (ownerActivity != null) {
            // Moves the whole task to the background rather than closing the dialog; with no owner
            // activity nothing happens.
            ownerActivity.moveTaskToBack(true);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        Window window = getWindow();
        if (window != null) {
            // Window settings are applied before super.onCreate; the background drawable is set
            // only when DialogManager's device check returns true.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(this.animated ? R.style.FullScreenDialogAnimated : R.style.FullScreenDialogStill);
            if (DialogManager.isSamsungDevice()) {
                window.setBackgroundDrawableResource(R.drawable.full_screen_dialog_background);
            }
        }
        super.onCreate(bundle);
    }

    /**
     * Guards like showSafely but without a callback; a second show while visible is ignored and
     * any throwable is discarded.
     */
    @Override
    public final void show() {
        if (isShowing()) {
            return;
        }
        try {
            super.show();
        } catch (Throwable th) {
            ResultUtils.createFailure(th);
        }
    }
}
