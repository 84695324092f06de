/*
 * Exercises the edit screens' validation and helpers through HostTestBase's open, type, save and
 * text. For bad input, save yields null and an "Invalid input" toast; once the input is corrected,
 * it yields a result. Further tests cover the variable and colour dialogs, the READ_CALENDAR
 * request and its rationale, the save menu on a theme without an action bar, and the settings
 * preferences. Dialogs and permission callbacks post work to the main looper, so tests idle it
 * before reading the outcome.
 */
package com.zenrotro.calendartask.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.widget.Spinner;

import com.zenrotro.calendartask.HostTestBase;
import com.zenrotro.calendartask.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the edit screens rest on: what they reject, the variables dialog, the calendar permission, settings. */
public class EditScreenRulesTest extends HostTestBase {

    /**
     * A rejected save returns no result and shows the "Invalid input" toast.
     */
    private static void assertRejected(Activity screen) {
        assertNull(save(screen));
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachScreenRejectsInvalidInputAndSavesOnceItIsMended() {
        FireAddEvent addEvent = open(FireAddEvent.class, null);
        type(addEvent, R.id.editTextTitle, "Meeting");
        type(addEvent, R.id.editTextStart, "2000");
        // End 1000 before start 2000 is rejected; changing the end to 3000 lets the same screen
        // save.
        type(addEvent, R.id.editTextEnd, "1000");
        assertRejected(addEvent);
        type(addEvent, R.id.editTextEnd, "3000");
        assertNotNull(save(addEvent));

        FireModifyEvent modifyEvent = open(FireModifyEvent.class, null);
        type(modifyEvent, R.id.editTextEvent, "5");
        type(modifyEvent, R.id.editTextTitle, "Lunch");
        // A variable such as %start passes where a number is expected. A literal timezone must be
        // a real zone: "Mars/Base" is rejected, while the variable %tz passes.
        type(modifyEvent, R.id.editTextStart, "%start");
        type(modifyEvent, R.id.editTextEnd, "1000");
        type(modifyEvent, R.id.editTextTimezone, "Mars/Base");
        assertRejected(modifyEvent);
        type(modifyEvent, R.id.editTextTimezone, "%tz");
        assertNotNull(save(modifyEvent));

        FireGetEvents getEvents = open(FireGetEvents.class, null);
        // A start without an end is rejected.
        type(getEvents, R.id.editTextStart, "1000");
        assertRejected(getEvents);
        ((Spinner) getEvents.findViewById(R.id.spinnerType)).setSelection(2);
        // With the type spinner at position 2, a bare id "12" is rejected and the occurrence form
        // "12#1000" is accepted.
        type(getEvents, R.id.editTextId, "12");
        assertRejected(getEvents);
        type(getEvents, R.id.editTextId, "12#1000");
        assertNotNull(save(getEvents));

        FireGetTime getTime = open(FireGetTime.class, null);
        // "Time_" is rejected as a variable name, while "time_2" is accepted.
        type(getTime, R.id.editTextVariable, "Time_");
        assertRejected(getTime);
        type(getTime, R.id.editTextVariable, "time_2");
        assertNotNull(save(getTime));

        FireAddReminder addReminder = open(FireAddReminder.class, null);
        type(addReminder, R.id.editTextEventId, "7");
        // Minutes must be numeric, so "ten" is rejected.
        type(addReminder, R.id.editTextReminderMinutes, "ten");
        assertRejected(addReminder);

        FireModifyReminder modifyReminder = open(FireModifyReminder.class, null);
        // Minutes alone are not enough while the reminder id is empty.
        type(modifyReminder, R.id.editTextReminderMinutes, "10");
        assertRejected(modifyReminder);
    }

    @Test
    public void variablesDialogInsertsIntoTheLinkedField() {
        FireAddEvent screen = open(FireAddEvent.class, null);
        // The location field's variable button lists four variables. Picking the first inserts
        // %where into that field only and leaves the description empty.
        screen.findViewById(R.id.locationButtonVar).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("%where", text(screen, R.id.editTextLocation));
        assertEquals("", text(screen, R.id.editTextDesc));
    }

    @Test
    public void pickedColourFillsTheColourField() {
        FireModifyEvent screen = open(FireModifyEvent.class, null);
        screen.findViewById(R.id.colorButton).performClick();
        ShadowLooper.idleMainLooper();
        // The first colour in the picker fills the field as "#f44336".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("#f44336", text(screen, R.id.editTextColor));
    }

    @Test
    public void calendarsAreListedOnceReadCalendarIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        FireGetEvents screen = open(FireGetEvents.class, null);
        // With READ_CALENDAR denied, opening the screen asks for it and the calendar spinner stays
        // empty.
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        Spinner calendars = screen.findViewById(R.id.spinner);
        assertEquals(0, calendars.getCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // After the grant, the result callback for request code 1 loads the calendar list, which
        // then holds one calendar.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CALENDAR},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, calendars.getCount());
    }

    @Test
    public void rationaleIsShownBeforeReadCalendarIsAskedFor() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        // When a rationale should be shown, the screen first shows reason_read_calendar and asks
        // for nothing until the positive button is pressed, which sends request code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        FireAddEvent screen = open(FireAddEvent.class, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.reason_read_calendar), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void saveMenuIsMadeOnAThemeWithoutAnActionBar() {
        ActivityController<FireAddReminder> controller = Robolectric.buildActivity(FireAddReminder.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"));
        // The theme and a calling package with an icon are set before setup, so the screen is
        // created with no action bar.
        controller.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        shadowOf(app.getPackageManager()).setApplicationIcon("net.dinglisch.android.taskerm", new ColorDrawable());
        shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
        FireAddReminder screen = controller.setup().get();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(screen.getActionBar());
        // The save item is still added to the options menu although there is no action bar.
        assertNotNull(menu.findItem(R.id.twofortyfouram_locale_menu_save));
    }

    /**
     * Runs a preference's click listener directly, then idles the looper so started activities,
     * dialogs and toasts are recorded.
     */
    private static void click(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsPreferencesDoWhatTheySay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings fragment is found in the activity's content view.
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(android.R.id.content);

        click(settings, "share");
        // Share starts a chooser wrapping an ACTION_SEND, read back from EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Share Calendar Task", share.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, "contact");
        // Contact also goes through a chooser, and its inner intent carries the support address as
        // the scheme-specific part of its data.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());

        click(settings, "privacy");
        assertEquals("http://developer.example/privacy.html", shadowOf(app).getNextStartedActivity().getDataString());

        click(settings, "license");
        assertEquals(main.getString(R.string.lic_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With no app able to handle them, these two preferences show "No app found" and start
        // nothing. Resetting the toasts between them proves the second toast is its own.
        click(settings, "other_apps");
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(settings, "tasker");
        assertEquals("No app found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
