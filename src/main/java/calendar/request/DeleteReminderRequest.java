/*
 * Builds and checks the extras for deleting a reminder by id. Three keys are written: the fixed
 * version code 67, the operation ordinal and the reminder id. isValid requires the id key and
 * three entries in total.
 */
package calendar.request;

import android.os.Bundle;

public class DeleteReminderRequest implements CalendarRequest {

    public static Bundle newDeleteReminderBundle(String reminderId) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.DELETE_REMINDER.ordinal());
        bundle.putString("com.zenrotro.calendartask.extra.REMINDER_ID", reminderId);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.REMINDER_ID")) {
            return false;
        }
        return extras.keySet().size() >= 3;
    }

    @Override
    public Operation getOperation() {
        return Operation.DELETE_REMINDER;
    }
}
