/*
 * Loads every calendar as a cursor with display name, account name and row id, sorted by display
 * name ascending.
 */
package app.plugin;

import android.content.Context;
import android.content.CursorLoader;
import android.provider.CalendarContract.Calendars;

public class CalendarLoader extends CursorLoader {

    public CalendarLoader(Context context) {
        super(context, Calendars.CONTENT_URI, new String[] {Calendars.CALENDAR_DISPLAY_NAME,
                Calendars.ACCOUNT_NAME, Calendars._ID }, null, null, Calendars.CALENDAR_DISPLAY_NAME + " ASC");
    }

}
