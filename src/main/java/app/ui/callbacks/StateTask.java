/*
 * Runs one of two updates on an OwnerState: kind 0 replaces its holder with a new StateHolder on
 * the UI thread, and any other kind calls updateState while holding the owner's lock.
 */
package app.ui.callbacks;

import com.facebook.react.bridge.UiThreadUtil;

import state.StateHolder;

public final class StateTask implements Runnable {
    public final int kind;
    public final OwnerState owner;

    public StateTask(OwnerState owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Throws when run off the UI thread, so kind 0 must be posted there.
                UiThreadUtil.assertOnUiThread();
                this.owner.holder = new StateHolder(4);
                return;
            default:
                synchronized (this.owner.lock) {
                    this.owner.updateState();
                }
                return;
        }
    }
}
