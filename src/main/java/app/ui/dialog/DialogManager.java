/*
 * Keeps shared static dialog state: the queue of pending promises, the current DialogState
 * starting at HIDDEN, the active FullScreenDialog and a theme id. drainPromises resolves every
 * queued promise with true, and a device check reads a platform field by reflection.
 */
package app.ui.dialog;

import android.os.Build;

import com.facebook.react.bridge.Promise;

import results.FailureValue;
import results.ResultUtils;

public abstract class DialogManager {
    public static final PromiseQueue queue = new PromiseQueue();
    public static DialogState state = DialogState.HIDDEN;
    public static FullScreenDialog dialog = null;
    /**
     * Passed as the theme resource id when DeferredAction builds the dialog; starts at -1.
     */
    public static int pendingId = -1;

    public static void drainPromises() {
        while (true) {
            PromiseQueue promiseQueue = queue;
            // The unlocked isEmpty check only ends the loop; removal re-checks under the lock, so
            // if another thread empties the queue in between, next is null and is skipped.
            if (promiseQueue.isEmpty()) {
                return;
            }
            Object next;
            synchronized (promiseQueue) {
                if (promiseQueue.isEmpty()) {
                    next = null;
                } else {
                    next = promiseQueue.elementAt(0);
                    promiseQueue.removeElementAt(0);
                }
            }
            // Each promise is resolved outside the lock, always with Boolean.TRUE.
            Promise promise = (Promise) next;
            if (promise != null) {
                promise.resolve(Boolean.TRUE);
            }
        }
    }

    public static boolean isSamsungDevice() {
        Object e;
        try {
            // Reads a static int field by reflection; e.g. 130000 gives (130000-90000)/10000 = 4
            // and returns true, as does any value from 130000 to 139999. A missing field or any
            // other throwable yields false.
            e = (Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT").getInt(null) - 90000) / 10000 == 4;
        } catch (Throwable th) {
            e = ResultUtils.createFailure(th);
        }
        return (Boolean) (e instanceof FailureValue ? Boolean.FALSE : e);
    }
}
