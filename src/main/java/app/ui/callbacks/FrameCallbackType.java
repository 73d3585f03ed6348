/*
 * Declares a single kind, for idle events.
 */
package app.ui.callbacks;

/**
 * Kinds of frame callback a choreographer keeps apart.
 */
public enum FrameCallbackType {
    IDLE_EVENT
}
