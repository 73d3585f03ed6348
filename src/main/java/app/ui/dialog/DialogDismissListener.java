package app.ui.dialog;

import android.content.DialogInterface;

import lambdas.VoidCallback;

/**
 * Runs the callback on every dismiss while set on the dialog.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final VoidCallback callback;

    public DialogDismissListener(VoidCallback voidCallback) {
        this.callback = voidCallback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.callback.invoke();
    }
}
