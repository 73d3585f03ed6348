/*
 * Adapts an ActionCallback to a dialog show listener, invoking it each time the dialog is shown;
 * FullScreenDialog.showSafely installs it.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import actions.ActionCallback;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final ActionCallback callback;

    public DialogShowListener(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.callback.invoke();
    }
}
