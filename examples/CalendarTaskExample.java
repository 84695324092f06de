/*
 * Runs the plug-in under Robolectric with a calendar provider that holds one "Work" calendar. edit
 * drives a configuration screen through an EDIT_SETTING intent, fills its fields, taps save and
 * returns the saved bundle. fire sends that bundle to FireReceiver as an ordered broadcast and
 * returns the variables a final receiver finds in the result extras. The "Add event" result gives
 * %ctevid, the new event's id, which is then looked up in the provider.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.EditText;

import com.zenrotro.calendartask.R;
import com.zenrotro.calendartask.receivers.FireReceiver;
import com.zenrotro.calendartask.ui.FireAddEvent;
import com.zenrotro.calendartask.ui.FireGetEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import calendarprovider.CalendarProviderStub;

/**
 * Does Tasker's part: opens "Add event" as the host does, saves it, fires the saved bundle at the
 * plug-in's receiver and prints what came back; then the same for "Get events".
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTaskExample {

    /**
     * Shared by edit and fire; run registers the provider and grants permissions on this same
     * application before either is called.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * fields and texts are paired by index, so texts needs at least as many entries as fields or
     * the loop throws ArrayIndexOutOfBoundsException.
     */
    private Bundle edit(Class<? extends Activity> screen, int[] fields, String... texts) {
        // 2 | 8 | 16 | 32 is 58, the same value fire sends, so the screen and the receiver see the
        // same host capabilities.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 2 | 8 | 16 | 32);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the tasks posted to the main looper during setup before any field is typed into.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < fields.length; i++)
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        // The result intent is read only after the save click, which is where the screen sets it.
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("saved \"" + result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB") + "\"");
        return result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    }

    private Bundle fire(Bundle bundle) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(app, FireReceiver.class.getName())
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 2 | 8 | 16 | 32)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        // A one-element array because the anonymous receiver can only capture effectively final
        // locals; it writes the variables through it.
        final Bundle[] variables = new Bundle[1];
        // FireReceiver runs first and sets the result code and extras; this final receiver then
        // reads them with getResultExtras, starting from code 0 and no data or extras.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                variables[0] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
                System.out.println("result code " + getResultCode() + ", variables " + variables[0]);
            }
        }, null, 0, null, null);
        // Broadcasts are delivered on the main looper, so without this idle neither receiver has
        // run and null would be returned.
        ShadowLooper.idleMainLooper();
        // Null when the result extras carry no VARIABLES bundle.
        return variables[0];
    }

    @Test
    public void run() {
        // Runnable::run makes each AsyncTask run inline on the calling thread, so its work is done
        // before the next step of the example.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        // Grants both calendar permissions so that the app's checks pass before it reads or writes
        // events.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The provider reads events through a join with calendars, so an event shows up only if
        // its calendar_id names a real calendar; the first calendar inserted gets _id 1.
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        app.getContentResolver().insert(Calendars.CONTENT_URI, calendar);

        // The end text is the start plus 3600, in whatever unit the screen expects.
        Bundle added = fire(edit(FireAddEvent.class, new int[] {R.id.editTextTitle, R.id.editTextStart,
                R.id.editTextEnd, R.id.editTextLocation}, "Team meeting", "1800000000", "1800003600", "Room 1"));
        // The provider reads events through events_view, so the dumped row also carries
        // calendar_displayName "Work".
        try (Cursor event = app.getContentResolver().query(Events.CONTENT_URI, null, Events._ID + " = ?",
                new String[] {added.getString("%ctevid")}, null)) {
            event.moveToFirst();
            System.out.println("the calendar now holds " + DatabaseUtils.dumpCurrentRowToString(event));
        }

        // The range 1799990000 to 1800010000 covers the added event: 1799990000 <= 1800000000, and
        // 1800003600 <= 1800010000.
        fire(edit(FireGetEvents.class, new int[] {R.id.editTextStart, R.id.editTextEnd}, "1799990000", "1800010000"));
    }
}
