/*
 * Builds and checks the extras for computing the difference between two dates. The builder writes
 * four keys: the app version code, the operation and both date strings. isValid accepts a Bundle
 * holding both date keys and at least four entries.
 */
package calendar.request;

import android.content.Context;
import android.os.Bundle;

import version.AppVersion;

public class DateDifferenceRequest implements CalendarRequest {

    public static Bundle newDateDifferenceBundle(Context context, String date1,
                                                 String date2) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.DATE_DIFFERENCE.ordinal());
        // Both dates are written even when null, so the keys exist regardless of their value.
        bundle.putString("com.zenrotro.calendartask.extra.DATE1", date1);
        bundle.putString("com.zenrotro.calendartask.extra.DATE2", date2);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.DATE1")
                || !extras.containsKey("com.zenrotro.calendartask.extra.DATE2")) {
            return false;
        }
        return extras.keySet().size() >= 4;
    }

    @Override
    public Operation getOperation() {
        return Operation.DATE_DIFFERENCE;
    }
}
