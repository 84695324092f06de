/*
 * Builds and checks the extras for reading events. Three builders share one operation and are told
 * apart by the integer TYPE extra: 0 for a start/end range, 1 for an event id, 2 for an occurrence
 * id. Both id lookups store their id under the same EVENT_ID key, so TYPE alone decides how it is
 * read. isValid checks only the calendar key and a five-entry minimum.
 */
package calendar.request;

import android.content.Context;
import android.os.Bundle;

import version.AppVersion;

public class GetEventsRequest implements CalendarRequest {

    public static Bundle newEventByIdBundle(Context context, String calendar, String id) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.GET_EVENTS.ordinal());
        // TYPE 1 marks a lookup by event id.
        bundle.putInt("com.zenrotro.calendartask.extra.TYPE", 1);
        bundle.putString("com.zenrotro.calendartask.extra.CALENDAR", calendar);
        bundle.putString("com.zenrotro.calendartask.extra.EVENT_ID", id);
        return bundle;
    }

    public static Bundle newOccurrenceByIdBundle(Context context, String calendar, String occurrenceId) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.GET_EVENTS.ordinal());
        // TYPE 2 reuses EVENT_ID for the occurrence id, so a reader must switch on TYPE before
        // interpreting that key.
        bundle.putInt("com.zenrotro.calendartask.extra.TYPE", 2);
        bundle.putString("com.zenrotro.calendartask.extra.CALENDAR", calendar);
        bundle.putString("com.zenrotro.calendartask.extra.EVENT_ID", occurrenceId);
        return bundle;
    }

    public static Bundle newEventsInRangeBundle(Context context, String start,
                                                String end,
                                                String calendar) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.GET_EVENTS.ordinal());
        // TYPE 0 selects a range query; this builder writes six keys.
        bundle.putInt("com.zenrotro.calendartask.extra.TYPE", 0);
        bundle.putString("com.zenrotro.calendartask.extra.START", start);
        bundle.putString("com.zenrotro.calendartask.extra.END", end);
        bundle.putString("com.zenrotro.calendartask.extra.CALENDAR", calendar);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.CALENDAR"))
            return false;
        // The id builders write exactly five keys and the range builder six, so each passes; the
        // type-specific keys themselves are not checked here.
        return extras.keySet().size() >= 5;
    }

    @Override
    public Operation getOperation() {
        return Operation.GET_EVENTS;
    }
}
