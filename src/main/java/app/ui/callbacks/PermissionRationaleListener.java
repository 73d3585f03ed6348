/*
 * Reports whether a rationale should be shown before requesting the named permission.
 */
package app.ui.callbacks;

public interface PermissionRationaleListener {
    boolean shouldShowRequestPermissionRationale(String permission);
}
