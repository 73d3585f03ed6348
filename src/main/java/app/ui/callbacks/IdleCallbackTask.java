/*
 * Runs the JS idle callbacks for one frame only when the task is not cancelled, at least 1 ms of a
 * 16.67 ms frame remains, and the manager's sendIdleEvents flag is set.
 */
package app.ui.callbacks;

import android.os.SystemClock;

import com.facebook.react.modules.core.JavaTimerManager;

public final class IdleCallbackTask implements Runnable {
    /**
     * Volatile because FrameCallbackTask sets it in the frame callback while run reads it on the
     * JS queue thread.
     */
    public volatile boolean cancelled = false;
    public final JavaTimerManager timerManager;
    public final long frameTimeNanos;

    public IdleCallbackTask(JavaTimerManager timerManager, long frameTimeNanos) {
        this.timerManager = timerManager;
        this.frameTimeNanos = frameTimeNanos;
    }

    @Override
    public final void run() {
        if (this.cancelled) {
            return;
        }
        long frameTimeMillis = this.frameTimeNanos / 1000000;
        // Milliseconds elapsed since the frame started; e.g. frame at 1000 and uptime 1016 gives
        // 16, leaving 0.67 ms, so the run is skipped.
        long uptimeMillis = SystemClock.uptimeMillis() - frameTimeMillis;
        // skip when less than 1 ms of the frame budget is left
        if (16.666666f - ((float) uptimeMillis) < 1.0f) {
            return;
        }
        // Wall-clock time of the frame start, passed on to callIdleCallbacks.
        long currentTimeMillis = System.currentTimeMillis() - uptimeMillis;
        JavaTimerManager timerManager = this.timerManager;
        boolean sendIdleEvents;
        synchronized (timerManager.idleCallbackGuard) {
            // Read under the same guard that DeferredAction holds while posting or removing the
            // idle frame callback.
            sendIdleEvents = timerManager.sendIdleEvents;
        }
        if (sendIdleEvents) {
            timerManager.jsTimers.callIdleCallbacks(currentTimeMillis);
        }
        // Cleared only after a full run; cancelled or skipped runs leave currentIdleCallback as is.
        timerManager.currentIdleCallback = null;
    }
}
