/*
 * Receives a permission request's code, permission names and grant results, returning a boolean.
 */
package app.ui.callbacks;

public interface PermissionResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
