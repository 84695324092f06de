/*
 * Implemented by activities that show PermissionDialog, which calls getPermissionHelper.
 */
package app.permission2;

public interface PermissionHost {

    PermissionHelper getPermissionHelper();

}
