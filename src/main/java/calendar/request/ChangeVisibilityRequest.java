/*
 * Builds and checks the extras for showing or hiding a calendar. The builder writes four keys:
 * version, operation, calendar and visible flag. isValid requires the calendar and visibility keys
 * and at least four entries overall.
 */
package calendar.request;

import android.os.Bundle;

public class ChangeVisibilityRequest implements CalendarRequest {

    public static Bundle newChangeVisibilityBundle(String calendar, boolean visible) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.CHANGE_VISIBILITY.ordinal());
        bundle.putString("com.zenrotro.calendartask.extra.CALENDAR", calendar);
        // Visibility is a boolean extra, unlike the string-typed flags used by the event builders.
        bundle.putBoolean("com.zenrotro.calendartask.extra.VISIBLE", visible);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.CALENDAR")
                || !extras.containsKey("com.zenrotro.calendartask.extra.VISIBLE")) {
            return false;
        }
        return extras.keySet().size() >= 4;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_VISIBILITY;
    }
}
