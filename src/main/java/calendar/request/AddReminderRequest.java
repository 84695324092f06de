/*
 * Builds and checks the extras for adding a reminder to an existing event. The builder writes
 * exactly five keys: version, operation, event id, reminder method and minutes. isValid requires
 * the three reminder keys and at least five entries in total.
 */
package calendar.request;

import android.os.Bundle;

public class AddReminderRequest implements CalendarRequest {

    public static Bundle newAddReminderBundle(String eventId,
                                              int reminderMethod,
                                              String reminderMinutes) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.ADD_REMINDER.ordinal());
        bundle.putString("com.zenrotro.calendartask.extra.EVENT_ID", eventId);
        bundle.putInt("com.zenrotro.calendartask.extra.REM_METHOD", reminderMethod);
        // Minutes are stored unconditionally, even when null, so the key is always present for
        // isValid.
        bundle.putString("com.zenrotro.calendartask.extra.REM_MINUTES", reminderMinutes);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.EVENT_ID")
                || !extras.containsKey("com.zenrotro.calendartask.extra.REM_METHOD")
                || !extras.containsKey("com.zenrotro.calendartask.extra.REM_MINUTES")) {
            return false;
        }
        // The three checked keys plus version and operation make five. A Bundle with no other
        // extras that lacks either of those two fails.
        return extras.keySet().size() >= 5;
    }

    @Override
    public Operation getOperation() {
        return Operation.ADD_REMINDER;
    }
}
