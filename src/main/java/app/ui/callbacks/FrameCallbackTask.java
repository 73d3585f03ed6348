package app.ui.callbacks;

import android.view.Choreographer;
import android.view.View;

import com.facebook.react.modules.core.JavaTimerManager;

import screens.ButtonView;
import screens.ContainerView;

/**
 * kind 0 drives idle callbacks for a JavaTimerManager; 1 and other values re-lay out a view at its
 * current size.
 */
public final class FrameCallbackTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameCallbackTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void doFrame(long j) {
        switch (kind) {
            case 0:
                // Returning here does not re-post, so the per-frame chain stops until registered
                // again.
                if (((JavaTimerManager) target).m.get() && !((JavaTimerManager) target).n.get()) {
                    return;
                }
                IdleCallbackTask idleCallbackTask = ((JavaTimerManager) target).q;
                // Only the newest idle task may run; an older one still queued is cancelled first.
                if (idleCallbackTask != null) {
                    idleCallbackTask.cancelled = true;
                }
                JavaTimerManager javaTimerManager = (JavaTimerManager) this.target;
                IdleCallbackTask idleCallbackTask2 = new IdleCallbackTask(javaTimerManager, j);
                javaTimerManager.q = idleCallbackTask2;
                javaTimerManager.f.runOnJSQueueThread(idleCallbackTask2);
                ((JavaTimerManager) target).h.b(FrameCallbackType.IDLE_EVENT, this);
                return;
            case 1:
                ContainerView containerView = (ContainerView) target;
                // Cleared before measuring so a layout request during measure can schedule again.
                containerView.needsLayout = false;
                int width = containerView.getWidth();
                int height = containerView.getHeight();
                // AT_MOST lets the container shrink within its current bounds.
                int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, Integer.MIN_VALUE);
                int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE);
                containerView.measure(makeMeasureSpec, makeMeasureSpec2);
                containerView.layout(containerView.getLeft(), containerView.getTop(), containerView.getRight(), containerView.getBottom());
                return;
            default:
                ButtonView buttonView = (ButtonView) target;
                buttonView.needsLayout = false;
                int width2 = buttonView.getWidth();
                int height2 = buttonView.getHeight();
                // EXACTLY pins the button to its current size.
                int makeMeasureSpec3 = View.MeasureSpec.makeMeasureSpec(width2, 1073741824);
                int makeMeasureSpec4 = View.MeasureSpec.makeMeasureSpec(height2, 1073741824);
                buttonView.measure(makeMeasureSpec3, makeMeasureSpec4);
                buttonView.layout(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
                return;
        }
    }
}
