/*
 * Receives the outcome of PermissionHelper.handlePermissionResults, which calls exactly one of
 * these methods.
 */
package app.permission;

public interface PermissionCallback {
    void onPermissionsGranted();

    void onPermissionsDenied();
}
