/*
 * Carries out one calendar or date operation, chosen by the bundle's OPERATION ordinal, and turns
 * its result into variables whose names start with "%". fire picks the request object, lets it
 * validate the bundle, and checks calendar permissions for operations that touch the provider. It
 * then hands off to run, which switches on the operation and works through the ContentResolver.
 * Bundle times are in seconds and provider times in milliseconds, so values are multiplied or
 * divided by 1000 at each crossing. Event reads build ordered name-to-list maps in readOccurrence,
 * which getEvents flattens into variables. Failures such as a missing row or a number, colour or
 * date that won't parse end as a null return.
 */
package calendar.request;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.zenrotro.calendartask.R;

import app.permission2.PermissionHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Carries out a fired bundle on the calendar provider and gives back the host's variables. */
public class ReceiverDelegate {

    /**
     * Prefix of every key this class reads from the bundle, such as EXTRA + "OPERATION".
     */
    private static final String EXTRA = "com.zenrotro.calendartask.extra.";

    /**
     * fire matches the bundle's OPERATION integer against each entry's operation ordinal. The loop
     * has no break, so if two entries share an ordinal the later one wins.
     */
    private static final CalendarRequest[] REQUESTS = {new GetEventsRequest(), new AddEventRequest(),
            new ModifyEventRequest(), new DeleteEventRequest(), new GetTimeRequest(), new DateConversionRequest(),
            new DateDifferenceRequest(), new ChangeVisibilityRequest(), new AddReminderRequest(),
            new ModifyReminderRequest(), new DeleteReminderRequest()};

    // an event's or occurrence's values, in the order of the names FireGetEvents declares
    private static final String[] EVENT_COLUMNS = {Events.ORGANIZER, Events.TITLE, Events.DESCRIPTION,
            Events.EVENT_LOCATION, Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.EVENT_COLOR,
            Events.ALL_DAY, Events.AVAILABILITY, Events.CALENDAR_DISPLAY_NAME};

    /**
     * Variable names whose values are lists rather than single values. getEvents numbers their
     * entries separately and keeps their names without the plural "s" in range results.
     */
    private static final String[] LISTS = {"ctattendeeemails", "ctattendeenames", "ctremids", "ctremmethods",
            "ctremminutes"};

    /**
     * Read only by GET_TIME: true counts days from midnight in the device's default zone, false
     * from midnight UTC.
     */
    private final boolean useTimezone;

    public ReceiverDelegate(boolean useTimezone) {
        this.useTimezone = useTimezone;
    }

    /** The variables the bundle's operation returns, or null when it failed. */
    public Bundle fire(Context context, Bundle bundle) {
        // A null bundle or a missing OPERATION key gives -1, which matches no ordinal, so the call
        // ends with null.
        int ordinal = bundle == null ? -1 : bundle.getInt(EXTRA + "OPERATION", -1);
        CalendarRequest request = null;
        for (CalendarRequest candidate : REQUESTS) {
            if (candidate.getOperation().ordinal() == ordinal)
                request = candidate;
        }
        // No matching request, or one that rejects the bundle, gives null before any permission
        // check or provider access.
        if (request == null || !request.isValid(bundle))
            return null;
        Operation operation = request.getOperation();
        // Time, conversion and difference work only on numbers and text from the bundle, so they
        // skip the calendar permission check.
        boolean usesCalendar = operation != Operation.GET_TIME && operation != Operation.DATE_CONVERSION
                && operation != Operation.DATE_DIFFERENCE;
        // Reading events needs only read access; every other calendar operation asks for both read
        // and write.
        String[] permissions = operation == Operation.GET_EVENTS
                ? new String[] {Manifest.permission.READ_CALENDAR}
                : new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        // When the helper reports the permissions as not held, nothing is run and the result is
        // null.
        if (usesCalendar && !PermissionHelper.checkPermissions(context, permissions, R.string.permission_calendar))
            return null;
        try {
            return run(context, operation, bundle);
        } catch (IllegalArgumentException | ParseException e) {
            return null;
        }
    }

    private Bundle run(Context context, Operation operation, Bundle bundle) throws ParseException {
        ContentResolver resolver = context.getContentResolver();
        Bundle variables = new Bundle();
        switch (operation) {
            // Adding needs an existing calendar; an unknown one returns null before anything is
            // inserted.
            case ADD_EVENT: {
                long calendar = calendarId(resolver, bundle);
                if (calendar < 0)
                    return null;
                ContentValues values = eventValues(bundle);
                values.put(Events.CALENDAR_ID, calendar);
                // read the reminder first, so that one that does not parse adds no event
                ContentValues reminder = bundle.getInt(EXTRA + "REM_METHOD") != -1 ? reminderValues(bundle) : null;
                // insert returns the new row's Uri, and parseId takes the id from its last path
                // segment.
                long event = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
                variables.putString("%ctevid", Long.toString(event));
                // The reminder, built before the insert, is attached to the new event's id, and
                // both ids are returned.
                if (reminder != null)
                    variables.putString("%ctremid", Long.toString(addReminder(resolver, event, reminder)));
                return variables;
            }
            case MODIFY_EVENT:
                // eventValues always carries start, end, title and time zone, so an update
                // rewrites these four columns along with any optional ones present. Zero rows
                // updated gives null.
                return changed(resolver.update(uri(Events.CONTENT_URI, bundle, "EVENT"), eventValues(bundle),
                        null, null), variables);
            case DELETE_EVENT:
                return changed(resolver.delete(uri(Events.CONTENT_URI, bundle, "EVENT"), null, null), variables);
            case GET_EVENTS:
                return getEvents(resolver, bundle, variables);
            // Clears the time fields to get today's midnight, then moves by TIME days. In UTC,
            // TIME "2" gives today's midnight plus 172800 seconds.
            case GET_TIME: {
                Calendar day = Calendar.getInstance(useTimezone ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(bundle.getString(EXTRA + "TIME")));
                // The variable name defaults to "cttime", and the result is in seconds.
                variables.putString("%" + bundle.getString(EXTRA + "VAR", "cttime"),
                        Long.toString(day.getTimeInMillis() / 1000));
                return variables;
            }
            // TYPE 0 formats seconds in DATE as text with the pattern; any other TYPE parses DATE
            // with the pattern into seconds. Text that doesn't fit the pattern throws
            // ParseException, which fire turns into null.
            case DATE_CONVERSION: {
                SimpleDateFormat format = new SimpleDateFormat(bundle.getString(EXTRA + "DATE_FORMAT"));
                String date = bundle.getString(EXTRA + "DATE");
                variables.putString("%" + bundle.getString(EXTRA + "VARIABLE", "ctdate"),
                        bundle.getInt(EXTRA + "TYPE") == 0
                                ? format.format(new Date(Long.parseLong(date) * 1000))
                                : Long.toString(format.parse(date).getTime() / 1000));
                return variables;
            }
            case DATE_DIFFERENCE:
                // A plain subtraction with no unit conversion: DATE1 "100" and DATE2 "250" give
                // "150".
                variables.putString("%ctdiff", Long.toString(Long.parseLong(bundle.getString(EXTRA + "DATE2"))
                        - Long.parseLong(bundle.getString(EXTRA + "DATE1"))));
                return variables;
            case CHANGE_VISIBILITY: {
                long calendar = calendarId(resolver, bundle);
                ContentValues values = new ContentValues();
                values.put(Calendars.VISIBLE, bundle.getBoolean(EXTRA + "VISIBLE") ? 1 : 0);
                // An unknown calendar counts as zero rows changed, so it yields null without an
                // update.
                return changed(calendar < 0 ? 0 : resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI,
                        calendar), values, null, null), variables);
            }
            case ADD_REMINDER: {
                long event = Long.parseLong(bundle.getString(EXTRA + "EVENT_ID"));
                // Checks that the event exists first, so a reminder is never inserted for a
                // missing event.
                if (!exists(resolver, ContentUris.withAppendedId(Events.CONTENT_URI, event)))
                    return null;
                variables.putString("%ctremid", Long.toString(addReminder(resolver, event, reminderValues(bundle))));
                return variables;
            }
            case MODIFY_REMINDER:
                return changed(resolver.update(uri(Reminders.CONTENT_URI, bundle, "REMINDER_ID"),
                        reminderValues(bundle), null, null), variables);
            case DELETE_REMINDER:
                return changed(resolver.delete(uri(Reminders.CONTENT_URI, bundle, "REMINDER_ID"), null, null),
                        variables);
            default:
                // An operation without a case here returns null.
                return null;
        }
    }

    /**
     * At least one affected row returns the variables bundle, which is empty for these operations;
     * zero rows returns null.
     */
    private static Bundle changed(int rows, Bundle variables) {
        return rows > 0 ? variables : null;
    }

    private static Uri uri(Uri table, Bundle bundle, String idKey) {
        // The id is read as text and parsed, so a non-numeric id throws and ends in fire as null.
        return ContentUris.withAppendedId(table, Long.parseLong(bundle.getString(EXTRA + idKey)));
    }

    private static boolean exists(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {"_id"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /** The calendar's id: bundles of version 43 or lower name the calendar by its display name. */
    private static long calendarId(ContentResolver resolver, Bundle bundle) {
        // Bundles above version 43 hold the calendar's row id, and older ones hold its display
        // name. Either way the value is bound as a selection argument, not pasted into the query.
        String column = bundle.getInt(EXTRA + "INT_VERSION_CODE") > 43 ? Calendars._ID : Calendars.CALENDAR_DISPLAY_NAME;
        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI, new String[] {Calendars._ID}, column + " = ?",
                new String[] {bundle.getString(EXTRA + "CALENDAR")}, null)) {
            // -1 when no calendar matches; if several share a display name, the first row the
            // provider returns is used.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private static boolean parseBoolean(String value) {
        // Only "true" or "false", in any case, are accepted. Boolean.parseBoolean alone would read
        // "yes" as false, but here it throws, so a typo fails the operation instead of storing
        // false.
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
            throw new IllegalArgumentException(value);
        return Boolean.parseBoolean(value);
    }

    private static ContentValues eventValues(Bundle bundle) {
        ContentValues values = new ContentValues();
        // Bundle times are seconds and the provider stores milliseconds, so START "60" becomes
        // 60000.
        values.put(Events.DTSTART, Long.parseLong(bundle.getString(EXTRA + "START")) * 1000);
        values.put(Events.DTEND, Long.parseLong(bundle.getString(EXTRA + "END")) * 1000);
        values.put(Events.TITLE, bundle.getString(EXTRA + "TITLE"));
        values.put(Events.EVENT_TIMEZONE, bundle.getString(EXTRA + "TIMEZONE"));
        // Optional fields are put only when their key is present, so an update leaves absent
        // columns as they were.
        if (bundle.containsKey(EXTRA + "DESCRIPTION"))
            values.put(Events.DESCRIPTION, bundle.getString(EXTRA + "DESCRIPTION"));
        if (bundle.containsKey(EXTRA + "LOCATION"))
            values.put(Events.EVENT_LOCATION, bundle.getString(EXTRA + "LOCATION"));
        if (bundle.containsKey(EXTRA + "ALL_DAY"))
            values.put(Events.ALL_DAY, parseBoolean(bundle.getString(EXTRA + "ALL_DAY")) ? 1 : 0);
        if (bundle.containsKey(EXTRA + "AVAILABLE"))
            values.put(Events.AVAILABILITY, parseBoolean(bundle.getString(EXTRA + "AVAILABLE"))
                    ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);
        if (bundle.containsKey(EXTRA + "COLOR"))
            values.put(Events.EVENT_COLOR, Color.parseColor(bundle.getString(EXTRA + "COLOR")));
        return values;
    }

    private static ContentValues reminderValues(Bundle bundle) {
        ContentValues values = new ContentValues();
        values.put(Reminders.METHOD, bundle.getInt(EXTRA + "REM_METHOD"));
        // The method is stored as an int in the bundle, but the minutes arrive as text and are
        // parsed.
        values.put(Reminders.MINUTES, Integer.parseInt(bundle.getString(EXTRA + "REM_MINUTES")));
        return values;
    }

    private static long addReminder(ContentResolver resolver, long event, ContentValues values) {
        // Adds the event id into the caller's values before inserting, then returns the new
        // reminder's id.
        values.put(Reminders.EVENT_ID, event);
        return ContentUris.parseId(resolver.insert(Reminders.CONTENT_URI, values));
    }

    /**
     * TYPE 1 reads one event by id and TYPE 2 one occurrence by "eventId#beginMillis". TYPE 0
     * reads a range, or the next occurrence when START and END are both "-1". Selection clauses
     * and their arguments are built in step and joined with AND.
     */
    private static Bundle getEvents(ContentResolver resolver, Bundle bundle, Bundle variables) {
        String calendar = bundle.getString(EXTRA + "CALENDAR");
        // A null or empty CALENDAR means all calendars: no calendar filter is added and the
        // calendar name is returned as a variable.
        boolean allCalendars = TextUtils.isEmpty(calendar);
        List<String> selection = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!allCalendars) {
            long id = calendarId(resolver, bundle);
            if (id < 0)
                return null;
            selection.add(Events.CALENDAR_ID + " = ?");
            args.add(Long.toString(id));
        }
        int type = bundle.getInt(EXTRA + "TYPE");
        boolean next = type == 0 && "-1".equals(bundle.getString(EXTRA + "START"))
                && "-1".equals(bundle.getString(EXTRA + "END"));
        Uri uri;
        // Parsing and reprinting the id rejects non-numbers and normalises text such as "007" to
        // "7".
        if (type == 1) {
            uri = Events.CONTENT_URI;
            selection.add(Events._ID + " = ?");
            args.add(Long.toString(Long.parseLong(bundle.getString(EXTRA + "EVENT_ID"))));
        } else if (type == 2) {
            // The id comes from a ctoccurrenceid value: "12#3000" gives event 12 and a begin of
            // 3000 milliseconds, used both as the window and as an exact BEGIN match.
            String[] id = bundle.getString(EXTRA + "EVENT_ID").split("#");
            if (id.length != 2)
                return null;
            long begin = Long.parseLong(id[1]);
            uri = instances(begin, begin);
            selection.add(Instances.EVENT_ID + " = ? AND " + Instances.BEGIN + " = ?");
            args.add(Long.toString(Long.parseLong(id[0])));
            args.add(Long.toString(begin));
        } else if (next) {
            long now = System.currentTimeMillis();
            uri = instances(now, Long.MAX_VALUE);
            selection.add(Instances.BEGIN + " >= ?");
            args.add(Long.toString(now));
        } else {
            // A range given in seconds is widened to milliseconds for the instances window.
            uri = instances(Long.parseLong(bundle.getString(EXTRA + "START")) * 1000,
                    Long.parseLong(bundle.getString(EXTRA + "END")) * 1000);
        }
        // A reference comparison is enough, because Events.CONTENT_URI is assigned directly only
        // for TYPE 1 and instances() always builds a new Uri.
        boolean byInstance = uri != Events.CONTENT_URI;
        // The first three columns differ by table and EVENT_COLUMNS follows from index 3.
        // readOccurrence reads indices 3 to 12 in this exact order, so both must change together.
        String[] projection = new String[EVENT_COLUMNS.length + 3];
        projection[0] = byInstance ? Instances.EVENT_ID : Events._ID;
        projection[1] = byInstance ? Instances.BEGIN : Events.DTSTART;
        projection[2] = byInstance ? Instances.END : Events.DTEND;
        System.arraycopy(EVENT_COLUMNS, 0, projection, 3, EVENT_COLUMNS.length);

        List<Map<String, List<String>>> occurrences = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, projection, TextUtils.join(" AND ", selection),
                args.toArray(new String[0]), byInstance ? Instances.BEGIN + " ASC" : null)) {
            while (cursor != null && cursor.moveToNext())
                occurrences.add(readOccurrence(resolver, cursor));
        }
        // In range results each occurrence gets its own suffix, and single-value names gain an
        // "s". For example, the second occurrence's title becomes "%cttitles2", while its reminder
        // ids become "%ctremids2" = "4;9". A range with no occurrences returns an empty bundle,
        // not null.
        if (type == 0 && !next) {
            // a range: one array entry per occurrence, lists joined by ;
            for (int i = 0; i < occurrences.size(); i++) {
                for (Map.Entry<String, List<String>> value : occurrences.get(i).entrySet()) {
                    String name = value.getKey();
                    if (allCalendars || !name.equals("ctcalendar"))
                        variables.putString("%" + (isList(name) || name.equals("ctavailable") ? name : name + "s")
                                + (i + 1), TextUtils.join(";", value.getValue()));
                }
            }
            return variables;
        }
        // For the single-result modes, finding nothing is a failure.
        if (occurrences.isEmpty())
            return null;
        // Only the first row is used, which for the next-event mode is the earliest upcoming
        // occurrence.
        for (Map.Entry<String, List<String>> value : occurrences.get(0).entrySet()) {
            String name = value.getKey();
            // The calendar name is left out when the caller named the calendar. For TYPE 1 and 2
            // the ids are left out because the caller already supplied them.
            if ((!allCalendars && name.equals("ctcalendar"))
                    || (type != 0 && (name.equals("ctevid") || name.equals("ctoccurrenceid"))))
                continue;
            if (isList(name)) {
                // Lists are spread one entry per number, as "%ctremids1", "%ctremids2"; an empty
                // list puts no variable.
                for (int j = 0; j < value.getValue().size(); j++)
                    variables.putString("%" + name + (j + 1), value.getValue().get(j));
            } else {
                // Single values are one-element lists, so the first entry is the value.
                variables.putString("%" + name, value.getValue().get(0));
            }
        }
        return variables;
    }

    /**
     * Instances URIs need the window's begin and end milliseconds appended as two path segments.
     */
    private static Uri instances(long begin, long end) {
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        return builder.build();
    }

    private static boolean isList(String name) {
        for (String list : LISTS) {
            if (list.equals(name))
                return true;
        }
        return false;
    }

    private static Map<String, List<String>> readOccurrence(ContentResolver resolver, Cursor cursor) {
        // LinkedHashMap keeps insertion order, so getEvents puts variables in the order written
        // below.
        Map<String, List<String>> values = new LinkedHashMap<>();
        // Column 0 is the event id for both tables, and column 1 is the occurrence begin or the
        // event start, in milliseconds.
        long event = cursor.getLong(0);
        put(values, "ctevid", Long.toString(event));
        // "event#beginMillis" is the form that TYPE 2 in getEvents splits back apart.
        put(values, "ctoccurrenceid", event + "#" + cursor.getLong(1));
        put(values, "ctorg", text(cursor, 3));
        put(values, "cttitle", text(cursor, 4));
        put(values, "ctdesc", text(cursor, 5));
        // Provider milliseconds become seconds, matching the units the bundle uses on input.
        put(values, "ctstart", Long.toString(cursor.getLong(1) / 1000));
        put(values, "ctend", Long.toString(cursor.getLong(2) / 1000));
        put(values, "ctlocation", text(cursor, 6));
        put(values, "cttimezone", text(cursor, 7));
        put(values, "ctendtimezone", text(cursor, 8));
        // The mask drops the alpha byte, so 0xFF336699 becomes "#336699"; a null colour gives "".
        put(values, "ctcolor", cursor.isNull(9) ? "" : String.format("#%06x", cursor.getInt(9) & 0xffffff));
        put(values, "ctallday", Boolean.toString(cursor.getInt(10) == 1));
        // Reports whether the event is free, "true" only for AVAILABILITY_FREE.
        put(values, "ctavailable", Boolean.toString(cursor.getInt(11) == Events.AVAILABILITY_FREE));
        put(values, "ctcalendar", text(cursor, 12));

        // Attendees and reminders are queried by event id, so each occurrence of a recurring event
        // repeats the same lists.
        String[] eventArg = {Long.toString(event)};
        List<String> emails = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try (Cursor attendees = resolver.query(Attendees.CONTENT_URI, new String[] {Attendees.ATTENDEE_EMAIL,
                Attendees.ATTENDEE_NAME}, Attendees.EVENT_ID + " = ?", eventArg, null)) {
            // Each row adds to both lists, with nulls read as "", so emails and names stay the
            // same length and aligned by position.
            while (attendees != null && attendees.moveToNext()) {
                emails.add(text(attendees, 0));
                names.add(text(attendees, 1));
            }
        }
        values.put("ctattendeeemails", emails);
        values.put("ctattendeenames", names);
        List<String> ids = new ArrayList<>();
        List<String> methods = new ArrayList<>();
        List<String> minutes = new ArrayList<>();
        try (Cursor reminders = resolver.query(Reminders.CONTENT_URI, new String[] {Reminders._ID, Reminders.METHOD,
                Reminders.MINUTES}, Reminders.EVENT_ID + " = ?", eventArg, null)) {
            while (reminders != null && reminders.moveToNext()) {
                // These integer columns are read as text so that they can go straight into string
                // variables.
                ids.add(reminders.getString(0));
                methods.add(reminders.getString(1));
                minutes.add(reminders.getString(2));
            }
        }
        values.put("ctremids", ids);
        values.put("ctremmethods", methods);
        values.put("ctremminutes", minutes);
        return values;
    }

    /**
     * Null columns become "" so that no variable holds null.
     */
    private static String text(Cursor cursor, int column) {
        return cursor.isNull(column) ? "" : cursor.getString(column);
    }

    private static void put(Map<String, List<String>> values, String name, String value) {
        // Wrapping single values in a one-element list lets one map type carry both single and
        // list values.
        values.put(name, Collections.singletonList(value));
    }
}
