/*
 * Adapts a VoidCallback to a dialog dismiss listener, invoking it on each dismiss;
 * FullScreenDialog.dismissSafely installs it.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import lambdas.VoidCallback;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final VoidCallback callback;

    public DialogDismissListener(VoidCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.callback.invoke();
    }
}
