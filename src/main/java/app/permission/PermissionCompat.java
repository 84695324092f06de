/*
 * Asks ContextCompat.checkSelfPermission whether the given context holds one permission and
 * returns its answer unchanged.
 */
package app.permission;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionCompat {

    private PermissionCompat() {
    }

    public static int checkPermissionCompat(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
