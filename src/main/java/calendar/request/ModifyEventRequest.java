/*
 * Builds and checks the extras for editing an existing event. It mirrors the add-event request but
 * names the target under EVENT instead of CALENDAR and carries no reminder fields. The builder
 * always writes seven keys (version, operation and five core strings) and adds optional text
 * fields only when non-empty. isValid requires the five core keys and at least seven entries.
 */
package calendar.request;

import android.os.Bundle;
import android.text.TextUtils;

public class ModifyEventRequest implements CalendarRequest {

    public static Bundle newModifyEventBundle(String start, String end, String event, String title,
                                              String timezone,
                                              String description,
                                              String location,
                                              String allDay,
                                              String available,
                                              String color) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.MODIFY_EVENT.ordinal());
        bundle.putString("com.zenrotro.calendartask.extra.START", start);
        bundle.putString("com.zenrotro.calendartask.extra.END", end);
        // The event to modify takes the place of the add request's calendar key, and isValid
        // checks EVENT accordingly.
        bundle.putString("com.zenrotro.calendartask.extra.EVENT", event);
        bundle.putString("com.zenrotro.calendartask.extra.TITLE", title);
        bundle.putString("com.zenrotro.calendartask.extra.TIMEZONE", timezone);
        // Optional fields are left out when null or empty, so an absent key means the caller
        // passed null or an empty string.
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
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.EVENT")
                || !extras.containsKey("com.zenrotro.calendartask.extra.END")
                || !extras.containsKey("com.zenrotro.calendartask.extra.START")
                || !extras.containsKey("com.zenrotro.calendartask.extra.TITLE")
                || !extras.containsKey("com.zenrotro.calendartask.extra.TIMEZONE")) {
            return false;
        }
        // With no reminder int, the builder's minimum is exactly seven keys. A Bundle with no
        // optional fields that lacks version or operation therefore fails.
        return extras.keySet().size() >= 7;
    }

    @Override
    public Operation getOperation() {
        return Operation.MODIFY_EVENT;
    }
}
