/*
 * Builds and checks the extras Bundle for adding a calendar event. newAddEventBundle writes the
 * operation code, the event fields and a reminder method under string keys. isValid later accepts
 * a Bundle only if the five core keys are present and it holds at least seven entries. Optional
 * text fields are written only when non-empty, so a reader must treat their absence as unset.
 */
package calendar.request;

import android.os.Bundle;
import android.text.TextUtils;

public class AddEventRequest implements CalendarRequest {

    public static Bundle newAddEventBundle(String start, String end, String calendar, String title,
                                           String timezone,
                                           String description,
                                           String location,
                                           String allDay,
                                           String available,
                                           String color,
                                           int reminderMethod,
                                           String reminderMinutes) {
        Bundle bundle = new Bundle();
        // The version code here is the fixed value 67, unlike the builders that read it from
        // AppVersion.
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        // The operation is stored as the enum's ordinal, so reordering Operation's constants
        // changes the number written.
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.ADD_EVENT.ordinal());
        // These five core strings are written even when null; Bundle keeps a null-valued key, so
        // isValid's containsKey checks still pass for them.
        bundle.putString("com.zenrotro.calendartask.extra.START", start);
        bundle.putString("com.zenrotro.calendartask.extra.END", end);
        bundle.putString("com.zenrotro.calendartask.extra.CALENDAR", calendar);
        bundle.putString("com.zenrotro.calendartask.extra.TITLE", title);
        bundle.putString("com.zenrotro.calendartask.extra.TIMEZONE", timezone);
        // TextUtils.isEmpty is true for null or empty, so a blank optional value leaves its key
        // out entirely rather than storing an empty string.
        if (!TextUtils.isEmpty(allDay))
            bundle.putString("com.zenrotro.calendartask.extra.ALL_DAY", allDay);
        if (!TextUtils.isEmpty(available))
            bundle.putString("com.zenrotro.calendartask.extra.AVAILABLE", available);
        if (description != null && !description.isEmpty()) {
            bundle.putString("com.zenrotro.calendartask.extra.DESCRIPTION", description);
        }
        if (location != null && !location.isEmpty()) {
            bundle.putString("com.zenrotro.calendartask.extra.LOCATION", location);
        }
        if (!TextUtils.isEmpty(color))
            bundle.putString("com.zenrotro.calendartask.extra.COLOR", color);
        // The reminder method is always written as an int, while its minutes are optional.
        bundle.putInt("com.zenrotro.calendartask.extra.REM_METHOD", reminderMethod);
        if (!TextUtils.isEmpty(reminderMinutes))
            bundle.putString("com.zenrotro.calendartask.extra.REM_MINUTES", reminderMinutes);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.CALENDAR")
                || !extras.containsKey("com.zenrotro.calendartask.extra.END")
                || !extras.containsKey("com.zenrotro.calendartask.extra.START")
                || !extras.containsKey("com.zenrotro.calendartask.extra.TITLE")
                || !extras.containsKey("com.zenrotro.calendartask.extra.TIMEZONE")) {
            return false;
        }
        // A freshly built Bundle has at least eight keys (version, operation, five core strings,
        // reminder method), so it clears this floor. The five core keys plus only the operation
        // make six, which fails.
        return extras.keySet().size() >= 7;
    }

    @Override
    public Operation getOperation() {
        return Operation.ADD_EVENT;
    }
}
