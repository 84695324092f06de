/*
 * Reads this app's own versionCode from the package manager, and returns 0 if its package info
 * can't be found.
 */
package version;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {

    private AppVersion() {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
