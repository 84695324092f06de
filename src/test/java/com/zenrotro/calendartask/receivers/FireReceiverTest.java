/*
 * Drives the plugin's fire receiver end to end. Each test builds a bundle with a request builder,
 * sends it through fire, then checks three things: the returned variables, the result code and the
 * calendar provider rows the receiver wrote. The calendar id work, the app, the helpers insert and
 * sendOrdered, and resultCode come from HostTestBase. Tests read resultCode right after the fire
 * call they check. Times go in as epoch seconds and come back from the provider in milliseconds,
 * so 1000 seconds is stored as 1000000. Throughout, a result code of -1 goes with success and 2
 * with failure.
 */
package com.zenrotro.calendartask.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.zenrotro.calendartask.HostTestBase;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.time.ZoneId;

import calendar.request.AddEventRequest;
import calendar.request.AddReminderRequest;
import calendar.request.ChangeVisibilityRequest;
import calendar.request.DateConversionRequest;
import calendar.request.DateDifferenceRequest;
import calendar.request.DeleteEventRequest;
import calendar.request.DeleteReminderRequest;
import calendar.request.GetEventsRequest;
import calendar.request.GetTimeRequest;
import calendar.request.ModifyEventRequest;
import calendar.request.ModifyReminderRequest;

/** Fires bundles made by the request builders at the action receiver, as the host does. */
public class FireReceiverTest extends HostTestBase {

    /** Sends FIRE_SETTING as an ordered broadcast; the variables returned, or null. */
    private Bundle fire(Bundle bundle) {
        // The explicit class name sends the setting intent to FireReceiver alone, and the request
        // travels nested under the BUNDLE extra, as a host would send it.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(app, FireReceiver.class.getName())
                .putExtra(CAPABILITIES, 2 | 8 | 16 | 32)
                .putExtra(BUNDLE, bundle);
        return sendOrdered(intent, 0);
    }

    /**
     * Reads one provider row by id into ContentValues, or returns null when the id matches
     * nothing, which is how deletions are checked. Try-with-resources closes the cursor on both
     * paths.
     */
    private ContentValues row(Uri table, long id) {
        try (Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(table, id), null, null, null, null)) {
            if (!cursor.moveToFirst())
                return null;
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    /**
     * Inserts a ten-minute event straight into the provider without the receiver. Start is in
     * seconds, so start 1000 gives dtstart 1000000 and dtend 1600000 ms. Colour 0xff00ff00 and
     * availability 1 are the fixed baseline that later assertions compare against.
     */
    private long event(long calendar, String title, long start) {
        return insert(Events.CONTENT_URI, "calendar_id", calendar, "title", title, "dtstart", start * 1000,
                "dtend", (start + 600) * 1000, "eventTimezone", "UTC", "eventColor", 0xff00ff00, "availability", 1);
    }

    /**
     * A failed request must return no variables and leave result code 2.
     */
    private void assertFails(Bundle bundle) {
        assertNull(fire(bundle));
        assertEquals(2, resultCode);
    }

    @Test
    public void addEventInsertsTheEventAndItsReminder() {
        // The availability argument "true" is stored as AVAILABILITY_FREE, colour "#00ff00" gains
        // an opaque alpha to become 0xff00ff00, and end "2000" seconds becomes 2000000 ms.
        Bundle variables = fire(AddEventRequest.newAddEventBundle("1000", "2000", Long.toString(work), "Meeting",
                "Europe/Paris", "Plans", "Room 1", "false", "true", "#00ff00", Reminders.METHOD_ALERT, "10"));
        assertEquals(-1, resultCode);
        ContentValues event = row(Events.CONTENT_URI, Long.parseLong(variables.getString("%ctevid")));
        assertEquals(Long.valueOf(work), event.getAsLong("calendar_id"));
        assertEquals(Long.valueOf(2000000), event.getAsLong("dtend"));
        assertEquals("Meeting", event.getAsString("title"));
        assertEquals("Room 1", event.getAsString("eventLocation"));
        assertEquals(Integer.valueOf(Events.AVAILABILITY_FREE), event.getAsInteger("availability"));
        assertEquals(Integer.valueOf(0xff00ff00), event.getAsInteger("eventColor"));
        ContentValues reminder = row(Reminders.CONTENT_URI, Long.parseLong(variables.getString("%ctremid")));
        // Ties the reminder to the event just created, using the two ids returned in %ctevid and
        // %ctremid.
        assertEquals(event.getAsLong("_id"), reminder.getAsLong("event_id"));
        assertEquals(Integer.valueOf(10), reminder.getAsInteger("minutes"));
    }

    @Test
    public void noReminderMethodAddsNoReminder() {
        // A reminder method of -1 means no reminder: the minutes "10" are ignored, only %ctevid is
        // returned and the reminders table stays empty.
        Bundle variables = fire(AddEventRequest.newAddEventBundle("1000", "2000", Long.toString(work), "Meeting",
                "UTC", "", "", "", "", "", -1, "10"));
        assertEquals(-1, resultCode);
        assertEquals("[%ctevid]", new ArrayList<>(variables.keySet()).toString());
        assertEquals(0, app.getContentResolver().query(Reminders.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void oldBundlesNameTheCalendarByDisplayName() {
        Bundle bundle = AddEventRequest.newAddEventBundle("1000", "2000", "Work", "Meeting", "UTC", "", "", "", "",
                "", -1, "");
        // Bundles saved with version code 43 resolve "Work" as a calendar display name. At 44 the
        // same text no longer finds the calendar and the request fails.
        bundle.putInt(EXTRA + "INT_VERSION_CODE", 43);
        ContentValues event = row(Events.CONTENT_URI, Long.parseLong(fire(bundle).getString("%ctevid")));
        assertEquals(Long.valueOf(work), event.getAsLong("calendar_id"));
        bundle.putInt(EXTRA + "INT_VERSION_CODE", 44);
        assertFails(bundle);
    }

    @Test
    public void modifyEventUpdatesTheGivenFields() {
        long id = event(work, "Old", 1000);
        // Empty strings leave fields alone, so colour "" keeps the 0xff00ff00 the event was made
        // with. "true" for all-day sets allDay to 1, and "false" for availability gives
        // AVAILABILITY_BUSY.
        assertTrue(fire(ModifyEventRequest.newModifyEventBundle("3000", "4000", Long.toString(id), "New", "UTC",
                "", "Cafe", "true", "false", "")).isEmpty());
        ContentValues event = row(Events.CONTENT_URI, id);
        assertEquals("New", event.getAsString("title"));
        assertEquals(Long.valueOf(3000000), event.getAsLong("dtstart"));
        assertEquals("Cafe", event.getAsString("eventLocation"));
        assertEquals(Integer.valueOf(1), event.getAsInteger("allDay"));
        assertEquals(Integer.valueOf(Events.AVAILABILITY_BUSY), event.getAsInteger("availability"));
        assertEquals(Integer.valueOf(0xff00ff00), event.getAsInteger("eventColor"));
    }

    @Test
    public void deleteEventRemovesIt() {
        long id = event(work, "Old", 1000);
        // Success here returns an empty variables bundle, and the row read afterwards is null.
        assertTrue(fire(DeleteEventRequest.newDeleteEventBundle(app, Long.toString(id))).isEmpty());
        assertNull(row(Events.CONTENT_URI, id));
    }

    @Test
    public void remindersAreAddedModifiedAndDeleted() {
        long event = event(work, "Meeting", 1000);
        long reminder = Long.parseLong(fire(AddReminderRequest.newAddReminderBundle(Long.toString(event),
                Reminders.METHOD_EMAIL, "30")).getString("%ctremid"));
        assertEquals(Long.valueOf(event), row(Reminders.CONTENT_URI, reminder).getAsLong("event_id"));

        // Modify and delete return no variables worth checking, so success is read from the result
        // code and from the row itself.
        fire(ModifyReminderRequest.newModifyReminderBundle(Long.toString(reminder), Reminders.METHOD_SMS, "5"));
        assertEquals(-1, resultCode);
        assertEquals(Integer.valueOf(Reminders.METHOD_SMS), row(Reminders.CONTENT_URI, reminder).getAsInteger("method"));
        assertEquals(Integer.valueOf(5), row(Reminders.CONTENT_URI, reminder).getAsInteger("minutes"));

        fire(DeleteReminderRequest.newDeleteReminderBundle(Long.toString(reminder)));
        assertEquals(-1, resultCode);
        assertNull(row(Reminders.CONTENT_URI, reminder));
        // Event 999 does not exist, so adding a reminder to it fails.
        assertFails(AddReminderRequest.newAddReminderBundle("999", Reminders.METHOD_EMAIL, "30"));
    }

    @Test
    public void changeVisibilityHidesTheCalendar() {
        // Passing false sets the calendar's visible column to 0.
        assertTrue(fire(ChangeVisibilityRequest.newChangeVisibilityBundle(Long.toString(work), false)).isEmpty());
        assertEquals(Integer.valueOf(0), row(Calendars.CONTENT_URI, work).getAsInteger("visible"));
    }

    @Test
    public void getTimeReturnsTheStartOfTheDayInTheGivenVariable() {
        // The expected value is local midnight two days ahead, in epoch seconds, in the system
        // zone.
        long start = LocalDate.now().plusDays(2).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(Long.toString(start), fire(GetTimeRequest.newGetTimeBundle("2", "")).getString("%cttime"));
        // Day "-1" is one day before today, three days before the "2" case, hence start - 3 *
        // 86400. A non-empty variable name "mytime" replaces the default %cttime with %mytime.
        assertEquals(Long.toString(start - 3 * 86400),
                fire(GetTimeRequest.newGetTimeBundle("-1", "mytime")).getString("%mytime"));
    }

    @Test
    public void datesAreConvertedBothWaysAndSubtracted() {
        // Mode 0 formats epoch seconds 86400 with the pattern. The day printed depends on the zone
        // offset, so only the prefix both possible dates share is checked.
        String text = fire(DateConversionRequest.newDateConversionBundle(app, 0, "86400", "yyyy-MM-dd HH:mm Z",
                "")).getString("%ctdate");
        assertTrue(text, text.startsWith("1970-01-0"));
        // Mode 1 parses the text back with the same pattern to 86400, returned in %back. The
        // difference of "100" and "250" is 250 - 100 = 150.
        assertEquals("86400", fire(DateConversionRequest.newDateConversionBundle(app, 1, text,
                "yyyy-MM-dd HH:mm Z", "back")).getString("%back"));
        assertEquals("150", fire(DateDifferenceRequest.newDateDifferenceBundle(app, "100", "250")).getString("%ctdiff"));
    }

    @Test
    public void getEventsOverARangeReturnsOneArrayEntryPerOccurrence() {
        // Home gets an event too, so the calendar filter has something to exclude.
        long home = insert(Calendars.CONTENT_URI, "calendar_displayName", "Home");
        long first = event(work, "First", 1000);
        long second = event(work, "Second", 3000);
        event(home, "Other", 2000);
        insert(Attendees.CONTENT_URI, "event_id", first, "attendeeEmail", "a@mail.example", "attendeeName", "A");
        insert(Attendees.CONTENT_URI, "event_id", first, "attendeeEmail", "b@mail.example", "attendeeName", "B");
        insert(Reminders.CONTENT_URI, "event_id", second, "method", 1, "minutes", 15);

        // The range 0 to 5000 seconds in Work covers First at 1000 and Second at 3000, but not
        // Other, which is in Home. Array entries are numbered from 1 in start order.
        Bundle variables = fire(GetEventsRequest.newEventsInRangeBundle(app, "0", "5000", Long.toString(work)));
        assertEquals(Long.toString(first), variables.getString("%ctevids1"));
        // An occurrence id is the event id, "#", and the start in milliseconds, so Second gives
        // id#3000000, while %ctstarts2 keeps seconds.
        assertEquals(second + "#3000000", variables.getString("%ctoccurrenceids2"));
        assertEquals("3000", variables.getString("%ctstarts2"));
        // Colour 0xff00ff00 is returned as "#00ff00" without alpha, and availability 1 as "true".
        assertEquals("#00ff00", variables.getString("%ctcolors1"));
        assertEquals("true", variables.getString("%ctavailable1"));
        // The attendee emails of one event are joined with ";". An event without attendees yields
        // an empty string rather than null.
        assertEquals("a@mail.example;b@mail.example", variables.getString("%ctattendeeemails1"));
        assertEquals("", variables.getString("%ctattendeenames2"));
        assertEquals("15", variables.getString("%ctremminutes2"));
        // Two occurrences leave no third entry, and with one calendar chosen no calendar names are
        // returned.
        assertNull(variables.getString("%ctevids3"));
        assertNull(variables.getString("%ctcalendars1"));

        // An empty calendar takes every calendar, so Other at 2000 falls between First and Second
        // as entry 2, with calendar name Home.
        Bundle all = fire(GetEventsRequest.newEventsInRangeBundle(app, "0", "5000", ""));
        assertEquals("Other", all.getString("%cttitles2"));
        assertEquals("Home", all.getString("%ctcalendars2"));
        assertEquals("Second", all.getString("%cttitles3"));
    }

    @Test
    public void getEventsFindsTheNextOccurrenceAndOneByIdOrOccurrenceId() {
        // Events are placed around the current time in seconds: Past an hour ago, Soon in one
        // hour, Later in two.
        long now = System.currentTimeMillis() / 1000;
        event(work, "Past", now - 3600);
        long later = event(work, "Later", now + 7200);
        long soon = event(work, "Soon", now + 3600);
        insert(Attendees.CONTENT_URI, "event_id", soon, "attendeeEmail", "a@mail.example", "attendeeName", "A");

        // Start and end "-1" ask for the next occurrence after now, which is Soon. The result uses
        // unnumbered variables such as %ctevid, while attendee lists stay numbered.
        Bundle next = fire(GetEventsRequest.newEventsInRangeBundle(app, "-1", "-1", ""));
        assertEquals(Long.toString(soon), next.getString("%ctevid"));
        assertEquals("Soon", next.getString("%cttitle"));
        assertEquals("a@mail.example", next.getString("%ctattendeeemails1"));
        assertEquals("Work", next.getString("%ctcalendar"));

        // Looked up by event id, the end is now + 7200 + 600 = now + 7800, and neither %ctevid nor
        // %ctcalendar is returned.
        Bundle byId = fire(GetEventsRequest.newEventByIdBundle(app, Long.toString(work), Long.toString(later)));
        assertEquals("Later", byId.getString("%cttitle"));
        assertEquals(Long.toString(now + 7800), byId.getString("%ctend"));
        assertNull(byId.getString("%ctevid"));
        assertNull(byId.getString("%ctcalendar"));

        // An occurrence id whose millisecond start matches the event finds it along with its
        // calendar name. The same id with start now * 1000 matches no occurrence and fails.
        Bundle byOccurrence = fire(GetEventsRequest.newOccurrenceByIdBundle(app, "",
                later + "#" + (now + 7200) * 1000));
        assertEquals("Later", byOccurrence.getString("%cttitle"));
        assertEquals("Work", byOccurrence.getString("%ctcalendar"));
        assertFails(GetEventsRequest.newOccurrenceByIdBundle(app, "", later + "#" + now * 1000));
    }

    @Test
    public void invalidBundlesUnreadableValuesAndMissingRowsFail() {
        // Each case breaks one input: a missing TITLE key, a start that is not a number, an
        // all-day value that is neither true nor false, minutes left as an unreplaced variable, an
        // unknown event id, and text the date pattern cannot parse.
        Bundle noTitle = AddEventRequest.newAddEventBundle("1000", "2000", Long.toString(work), "Meeting", "UTC",
                "", "", "", "", "", -1, "");
        noTitle.remove(EXTRA + "TITLE");
        assertFails(noTitle);
        assertFails(AddEventRequest.newAddEventBundle("soon", "2000", Long.toString(work), "Meeting", "UTC",
                "", "", "", "", "", -1, ""));
        assertFails(AddEventRequest.newAddEventBundle("1000", "2000", Long.toString(work), "Meeting", "UTC",
                "", "", "maybe", "", "", -1, ""));
        assertFails(AddEventRequest.newAddEventBundle("1000", "2000", Long.toString(work), "Meeting", "UTC",
                "", "", "", "", "", Reminders.METHOD_ALERT, "%minutes"));
        assertFails(DeleteEventRequest.newDeleteEventBundle(app, "999"));
        assertFails(DateConversionRequest.newDateConversionBundle(app, 1, "not a date", "yyyy-MM-dd", ""));
        // None of the failed adds left an event behind.
        assertEquals(0, app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void aMissingCalendarPermissionFailsAndNotifies() {
        // Only write access is denied, so reads still work below.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        // Besides failing, the add without WRITE_CALENDAR posts exactly one notification.
        assertFails(AddEventRequest.newAddEventBundle("1000", "2000", Long.toString(work), "Meeting", "UTC",
                "", "", "", "", "", -1, ""));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A read with no events in range succeeds with an empty bundle and -1.
        assertTrue(fire(GetEventsRequest.newEventsInRangeBundle(app, "0", "5000", "")).isEmpty());
        assertEquals(-1, resultCode);
    }
}
