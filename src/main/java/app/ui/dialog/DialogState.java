/*
 * The four phases a dialog can be in, from initializing through hidden.
 */
package app.ui.dialog;

public enum DialogState {
    INITIALIZING,
    VISIBLE,
    HIDING,
    HIDDEN
}
