/*
 * Builds and checks the extras for changing a reminder identified by its id. The builder writes
 * exactly five keys: the fixed version code 67, operation, reminder id, method and minutes.
 * isValid requires the id, method and minutes keys and at least five entries, which the builder's
 * output always satisfies.
 */
package calendar.request;

import android.os.Bundle;

public class ModifyReminderRequest implements CalendarRequest {

    public static Bundle newModifyReminderBundle(String reminderId,
                                                 int reminderMethod,
                                                 String reminderMinutes) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.MODIFY_REMINDER.ordinal());
        bundle.putString("com.zenrotro.calendartask.extra.REMINDER_ID", reminderId);
        // The method is an int while the minutes stay a string, matching the add-reminder builder.
        bundle.putInt("com.zenrotro.calendartask.extra.REM_METHOD", reminderMethod);
        bundle.putString("com.zenrotro.calendartask.extra.REM_MINUTES", reminderMinutes);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.REMINDER_ID")
                || !extras.containsKey("com.zenrotro.calendartask.extra.REM_METHOD")
                || !extras.containsKey("com.zenrotro.calendartask.extra.REM_MINUTES")) {
            return false;
        }
        return extras.keySet().size() >= 5;
    }

    @Override
    public Operation getOperation() {
        return Operation.MODIFY_REMINDER;
    }
}
