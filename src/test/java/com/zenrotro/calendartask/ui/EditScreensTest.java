/*
 * Opens each edit screen as a host would, fills its fields with type and select, and saves. Each
 * test then checks the saved bundle, blurb and variable list in the result. Values are stored as
 * typed, variables included, and fields left empty are not stored. REPLACE_KEYS is one
 * space-separated string of bundle keys, compared whole, so its order matters. assertReopens opens
 * the screen again with the saved bundle and compares the listed views, and spinner positions are
 * checked separately with selected.
 */
package com.zenrotro.calendartask.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zenrotro.calendartask.HostTestBase;
import com.zenrotro.calendartask.R;

import org.junit.Test;

import java.util.Arrays;

/** Each edit screen, opened as the host opens it, filled, saved and reopened with what it saved. */
public class EditScreensTest extends HostTestBase {

    /**
     * Sets a spinner's position by view id.
     */
    private static void select(android.app.Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
    }

    /**
     * Reads back a spinner's position, used to check that reopening restores it.
     */
    private static int selected(android.app.Activity screen, int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
    }

    @Test
    public void addEventSavesEveryField() {
        FireAddEvent screen = open(FireAddEvent.class, null);
        type(screen, R.id.editTextTitle, "Meeting");
        type(screen, R.id.editTextStart, "1000");
        // The end is a variable, stored as the text %end rather than a number.
        type(screen, R.id.editTextEnd, "%end");
        type(screen, R.id.editTextTimezone, "Europe/Paris");
        type(screen, R.id.editTextDesc, "Plans");
        type(screen, R.id.editTextLocation, "Room 1");
        type(screen, R.id.editTextAllDay, "false");
        type(screen, R.id.editTextAvailability, "true");
        type(screen, R.id.editTextColor, "#ff0000");
        // Spinner position 2 on this screen is saved as REM_METHOD 1.
        select(screen, R.id.spinnerReminder, 2);
        type(screen, R.id.editTextReminderMinutes, "10");
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        // OPERATION 1 goes with add-event, and CALENDAR holds the Work calendar's id as text.
        assertEquals(1, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals(Long.toString(work), bundle.getString(EXTRA + "CALENDAR"));
        assertEquals("%end", bundle.getString(EXTRA + "END"));
        assertEquals("#ff0000", bundle.getString(EXTRA + "COLOR"));
        assertEquals(1, bundle.getInt(EXTRA + "REM_METHOD"));
        assertEquals("Add Meeting to Work", result.getStringExtra(BLURB));
        // Adding an event offers the new event id and the reminder id as variables.
        assertEquals(Arrays.asList("%ctevid", "%ctremid"), variables(result));
        // All ten text fields are listed, while OPERATION, CALENDAR and REM_METHOD are not.
        assertEquals(EXTRA + "AVAILABLE " + EXTRA + "ALL_DAY " + EXTRA + "DESCRIPTION " + EXTRA + "LOCATION "
                + EXTRA + "COLOR " + EXTRA + "REM_MINUTES " + EXTRA + "TITLE " + EXTRA + "TIMEZONE "
                + EXTRA + "END " + EXTRA + "START", bundle.getString(REPLACE_KEYS));
        FireAddEvent reopened = assertReopens(FireAddEvent.class, screen, bundle, R.id.editTextTitle,
                R.id.editTextStart, R.id.editTextEnd, R.id.editTextTimezone, R.id.editTextDesc,
                R.id.editTextLocation, R.id.editTextAllDay, R.id.editTextAvailability, R.id.editTextColor,
                R.id.editTextReminderMinutes);
        // The reminder spinner is restored to position 2.
        assertEquals(2, selected(reopened, R.id.spinnerReminder));
    }

    @Test
    public void modifyEventSavesEveryField() {
        FireModifyEvent screen = open(FireModifyEvent.class, null);
        type(screen, R.id.editTextEvent, "5");
        type(screen, R.id.editTextTitle, "Lunch");
        type(screen, R.id.editTextStart, "1000");
        type(screen, R.id.editTextEnd, "2000");
        type(screen, R.id.editTextLocation, "Cafe");
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        // OPERATION 2 goes with modify-event. The description left empty is not stored, and the
        // result offers no variables.
        assertEquals(2, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals("5", bundle.getString(EXTRA + "EVENT"));
        assertEquals("Cafe", bundle.getString(EXTRA + "LOCATION"));
        assertNull(bundle.getString(EXTRA + "DESCRIPTION"));
        assertEquals("Modify event 5", result.getStringExtra(BLURB));
        assertNull(result.getStringArrayExtra(RELEVANT));
        // LOCATION is listed here, while DESCRIPTION, which stayed empty, is not.
        assertEquals(EXTRA + "LOCATION " + EXTRA + "TITLE " + EXTRA + "TIMEZONE " + EXTRA + "END "
                + EXTRA + "START " + EXTRA + "EVENT", bundle.getString(REPLACE_KEYS));
        assertReopens(FireModifyEvent.class, screen, bundle, R.id.editTextEvent, R.id.editTextTitle,
                R.id.editTextStart, R.id.editTextEnd, R.id.editTextTimezone, R.id.editTextLocation);
    }

    @Test
    public void getEventsSavesTheRange() {
        FireGetEvents screen = open(FireGetEvents.class, null);
        type(screen, R.id.editTextStart, "1000");
        type(screen, R.id.editTextEnd, "5000");
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        // OPERATION 0 with TYPE 0 is a range query, and CALENDAR defaults to the Work calendar's
        // id.
        assertEquals(0, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals(0, bundle.getInt(EXTRA + "TYPE"));
        assertEquals(Long.toString(work), bundle.getString(EXTRA + "CALENDAR"));
        assertEquals("5000", bundle.getString(EXTRA + "END"));
        assertEquals(EXTRA + "END " + EXTRA + "START", bundle.getString(REPLACE_KEYS));
        // Eighteen variables are offered, the first being the array %ctevids().
        assertEquals("%ctevids()", variables(result).get(0));
        assertEquals(18, variables(result).size());
        // Only the start of the blurb, naming the calendar, is fixed here.
        assertTrue(result.getStringExtra(BLURB).startsWith("Events in Work from "));
        assertReopens(FireGetEvents.class, screen, bundle, R.id.editTextStart, R.id.editTextEnd);
    }

    @Test
    public void getTimeSavesTheDayAndVariable() {
        // The seek bar is set to 365 + 3 below; progress 365 stands for day 0, so the day saved is
        // "3".
        FireGetTime screen = open(FireGetTime.class, null);
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(365 + 3);
        type(screen, R.id.editTextVariable, "mytime");
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(4, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals("3", bundle.getString(EXTRA + "TIME"));
        assertEquals("mytime", bundle.getString(EXTRA + "VAR"));
        assertEquals("Start of in 3 days", result.getStringExtra(BLURB));
        assertEquals(Arrays.asList("%mytime"), variables(result));
        // Only TIME is listed, not VAR.
        assertEquals(EXTRA + "TIME", bundle.getString(REPLACE_KEYS));
        FireGetTime reopened = assertReopens(FireGetTime.class, screen, bundle, R.id.editTextVariable, R.id.textViewDay);
        // Reopening turns TIME "3" back into progress 368.
        assertEquals(368, ((SeekBar) reopened.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void addReminderSavesEventMethodAndMinutes() {
        FireAddReminder screen = open(FireAddReminder.class, null);
        type(screen, R.id.editTextEventId, "7");
        select(screen, R.id.spinnerReminder, 1);
        type(screen, R.id.editTextReminderMinutes, "15");
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        // OPERATION 9 goes with add-reminder, and spinner position 1 on this screen is saved as
        // REM_METHOD 1.
        assertEquals(9, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals("7", bundle.getString(EXTRA + "EVENT_ID"));
        assertEquals(1, bundle.getInt(EXTRA + "REM_METHOD"));
        assertEquals("Reminder for event 7, 15 minutes before", result.getStringExtra(BLURB));
        assertEquals(Arrays.asList("%ctremid"), variables(result));
        assertEquals(EXTRA + "EVENT_ID " + EXTRA + "REM_MINUTES", bundle.getString(REPLACE_KEYS));
        FireAddReminder reopened = assertReopens(FireAddReminder.class, screen, bundle,
                R.id.editTextEventId, R.id.editTextReminderMinutes);
        assertEquals(1, selected(reopened, R.id.spinnerReminder));
    }

    @Test
    public void modifyReminderSavesReminderMethodAndMinutes() {
        FireModifyReminder screen = open(FireModifyReminder.class, null);
        type(screen, R.id.editTextReminder, "3");
        select(screen, R.id.spinnerReminder, 2);
        type(screen, R.id.editTextReminderMinutes, "%mins");
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        // OPERATION 10 goes with modify-reminder. Spinner position 2 on this screen is saved as
        // REM_METHOD 3, and the minutes are kept as the variable text.
        assertEquals(10, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals("3", bundle.getString(EXTRA + "REMINDER_ID"));
        assertEquals(3, bundle.getInt(EXTRA + "REM_METHOD"));
        assertEquals("Reminder 3, %mins minutes before", result.getStringExtra(BLURB));
        // No variables are offered.
        assertNull(result.getStringArrayExtra(RELEVANT));
        assertEquals(EXTRA + "REMINDER_ID " + EXTRA + "REM_MINUTES", bundle.getString(REPLACE_KEYS));
        FireModifyReminder reopened = assertReopens(FireModifyReminder.class, screen, bundle,
                R.id.editTextReminder, R.id.editTextReminderMinutes);
        assertEquals(2, selected(reopened, R.id.spinnerReminder));
    }

    @Test
    public void calendarChangeSavesTheMonitoredEvent() {
        QueryCalendarChange screen = open(QueryCalendarChange.class, null);
        select(screen, R.id.spinnerEvent, 2);
        Intent result = save(screen);

        Bundle bundle = result.getBundleExtra(BUNDLE);
        // OPERATION 5 goes with the calendar-change screen. Spinner position 2 is stored as an int
        // under the MONITOR_EVENT key and shown as "Event deleted" in the blurb.
        assertEquals(5, bundle.getInt(EXTRA + "OPERATION"));
        assertEquals(2, bundle.getInt("com.zenrotro.contactstask.extra.MONITOR_EVENT"));
        assertEquals("Calendar: Event deleted", result.getStringExtra(BLURB));
        assertEquals(Arrays.asList("%ctcalendar", "%ctevents()"), variables(result));
        // No REPLACE_KEYS value is stored for this screen.
        assertNull(bundle.getString(REPLACE_KEYS));
        // Opening the screen with the saved bundle selects position 2 again.
        assertEquals(2, selected(open(QueryCalendarChange.class, bundle), R.id.spinnerEvent));
    }
}
