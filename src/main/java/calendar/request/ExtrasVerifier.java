package calendar.request;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads a host's extras once, so that extras that can't be read (a class this app
 * doesn't have, a bad parcel) are dropped here rather than crash the caller later.
 */
public final class ExtrasVerifier {

    private ExtrasVerifier() {
    }

    public static boolean verifyIntent(Intent intent) {
        try {
            if (verifyBundle(intent.getExtras()))
                return true;
        } catch (RuntimeException ignored) {
        }
        intent.replaceExtras((Bundle) null);
        return false;
    }

    public static boolean verifyBundle(Bundle bundle) {
        if (bundle == null)
            return true;
        try {
            for (String key : bundle.keySet())
                bundle.get(key);
            return true;
        } catch (RuntimeException e) {
            bundle.clear();
            return false;
        }
    }
}
