/*
 * Timer task that retries the dialog show: when it fires it cancels its own Timer, then posts a
 * kind-1 DeferredAction with the same context and animated flag to the UI thread.
 */
package app.ui.dialog;

import app.ui.callbacks.DeferredAction;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Timer;
import java.util.TimerTask;

public final class DelayedShowTask extends TimerTask {
    public final Timer timer;
    public final ReactApplicationContext context;
    public final boolean animated;

    public DelayedShowTask(Timer timer, ReactApplicationContext context, boolean animated) {
        super();
        this.timer = timer;
        this.context = context;
        this.animated = animated;
    }

    @Override
    public final void run() {
        // Cancelling the one-shot timer lets its background thread end, since each retry creates a
        // new Timer.
        this.timer.cancel();
        UiThreadUtil.runOnUiThread(new DeferredAction(this.context, this.animated, 1));
    }
}
