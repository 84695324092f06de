/*
 * Builds and checks the bundle of the "calendar changed" condition. newCalendarChangeBundle writes
 * three keys: version code, operation ordinal and monitored event. isValid accepts any non-null
 * bundle that has MONITOR_EVENT and at least three keys in all, without checking which the others
 * are.
 */
package request;

import android.content.Context;
import android.os.Bundle;

import calendar.request.CalendarRequest;
import calendar.request.Operation;
import version.AppVersion;

public class CalendarChangeRequest implements CalendarRequest {

    public static Bundle newCalendarChangeBundle(Context context, int event) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        // The ordinal is stored, so reordering the Operation constants changes what saved bundles
        // mean.
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.MONITOR_CALENDAR.ordinal());
        bundle.putInt("com.zenrotro.contactstask.extra.MONITOR_EVENT", event);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.contactstask.extra.MONITOR_EVENT"))
            return false;
        // A bundle from newCalendarChangeBundle has exactly 3 keys and passes; one holding only
        // MONITOR_EVENT fails.
        return extras.keySet().size() >= 3;
    }

    @Override
    public Operation getOperation() {
        return Operation.MONITOR_CALENDAR;
    }
}
