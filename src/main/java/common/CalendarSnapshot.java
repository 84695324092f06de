/*
 * Holds one calendar's id, display name and event ids, and converts them to and from one line of
 * text. toString writes "id|ids|name", with ids joined by commas, and parse reverses it.
 */
package common;

import android.text.TextUtils;

import java.util.ArrayList;

/** One calendar's id, display name and event ids, stored as text: "id|eventId,eventId|name". */
public class CalendarSnapshot {

    private long calendarId;
    private String calendarName;
    private ArrayList<Long> eventIds;

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public ArrayList<Long> getEventIds() {
        return eventIds;
    }

    public void setEventIds(ArrayList<Long> eventIds) {
        this.eventIds = eventIds;
    }

    /** The name goes last, so that it may hold any character; null when there is nothing to store. */
    @Override
    public String toString() {
        if (calendarName == null || eventIds == null)
            return null;
        return calendarId + "|" + TextUtils.join(",", eventIds) + "|" + calendarName;
    }

    public static CalendarSnapshot parse(String text) {
        // A limit of 3 splits only at the first two bars, so a name such as "Home|Work, 2" stays
        // whole in the last part.
        String[] parts = text.split("\\|", 3);
        if (parts.length < 3)
            return null;
        CalendarSnapshot snapshot = new CalendarSnapshot();
        try {
            snapshot.setCalendarId(Long.parseLong(parts[0]));
            ArrayList<Long> ids = new ArrayList<>();
            // An empty middle part gives no entries, so "7||Home" reads back with an empty event
            // list.
            for (String id : TextUtils.split(parts[1], ","))
                ids.add(Long.parseLong(id));
            snapshot.setEventIds(ids);
        } catch (NumberFormatException e) {
            return null;
        }
        snapshot.setCalendarName(parts[2]);
        return snapshot;
    }
}
