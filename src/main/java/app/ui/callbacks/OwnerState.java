/*
 * Pairs a state holder with a lock fixed at construction and a version counter that updateState
 * raises by one on each call.
 */
package app.ui.callbacks;

import state.StateHolder;

/**
 * Owner of a screen state: the holder, the lock that serialises updates, and how many updates ran.
 */
public final class OwnerState {
    public StateHolder holder;
    public final Object lock = new Object();
    public int version;

    public void updateState() {
        version++;
    }
}
