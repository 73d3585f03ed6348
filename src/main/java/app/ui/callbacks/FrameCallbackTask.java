/*
 * Serves as a Choreographer frame callback with three jobs chosen by kind. For a JavaTimerManager
 * it queues an idle-callback run on the JS queue thread and re-posts itself for the next frame.
 * For a ContainerView or ButtonView it clears needsLayout and re-measures and re-lays out the view
 * at its current bounds.
 */
package app.ui.callbacks;

import android.view.Choreographer;
import android.view.View;

import com.facebook.react.modules.core.JavaTimerManager;

import screens.ButtonView;
import screens.ContainerView;

public final class FrameCallbackTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameCallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (kind) {
            case 0:
                // While the manager is paused and not running tasks the callback returns before
                // re-posting, which ends the per-frame chain.
                if (((JavaTimerManager) target).isPaused.get() && !((JavaTimerManager) target).isRunningTasks.get()) {
                    return;
                }
                IdleCallbackTask idleCallbackTask = ((JavaTimerManager) target).currentIdleCallback;
                // Marks the previous run as cancelled, so when several are queued only the newest
                // frame's IdleCallbackTask does any work.
                if (idleCallbackTask != null) {
                    idleCallbackTask.cancelled = true;
                }
                JavaTimerManager javaTimerManager = (JavaTimerManager) this.target;
                IdleCallbackTask idleCallbackTask2 = new IdleCallbackTask(javaTimerManager, frameTimeNanos);
                javaTimerManager.currentIdleCallback = idleCallbackTask2;
                javaTimerManager.reactApplicationContext.runOnJSQueueThread(idleCallbackTask2);
                ((JavaTimerManager) target).reactChoreographer.postFrameCallback(FrameCallbackType.IDLE_EVENT, this);
                return;
            case 1:
                ContainerView containerView = (ContainerView) target;
                containerView.needsLayout = false;
                // AT_MOST lets the container measure up to its current size; layout then reapplies
                // the same left, top, right and bottom.
                containerView.measure(
                        View.MeasureSpec.makeMeasureSpec(containerView.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(containerView.getHeight(), View.MeasureSpec.AT_MOST));
                containerView.layout(containerView.getLeft(), containerView.getTop(), containerView.getRight(), containerView.getBottom());
                return;
            default:
                ButtonView buttonView = (ButtonView) target;
                buttonView.needsLayout = false;
                // EXACTLY forces the button to measure at exactly its current width and height,
                // unlike the AT_MOST bound used for containers.
                buttonView.measure(
                        View.MeasureSpec.makeMeasureSpec(buttonView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(buttonView.getHeight(), View.MeasureSpec.EXACTLY));
                buttonView.layout(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
                return;
        }
    }
}
