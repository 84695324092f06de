package com.zenrotro.calendartask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import calendarprovider.CalendarProviderStub;
import com.zenrotro.calendartask.ui.QueryCalendarChange;

/** Does the host's part: the calendar stand-in, granted permissions, and the intents Tasker sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Spelled out as the host sends them, not taken from the app's own constants.
     */
    protected static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    protected static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    protected static final String REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
    protected static final String RELEVANT = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    protected static final String CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    protected static final String EXTRA = "com.zenrotro.calendartask.extra.";

    protected Application app;
    protected long work;
    protected int resultCode;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // the calendar loaders' background work runs at once, on the test's thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // "com.android.calendar" is the authority of the CalendarContract URIs, so the app's
        // resolver calls reach the stub.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        // Granted up front so the app's calendar permission checks pass with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Every test starts with one calendar, "Work", whose id is in work.
        work = insert(Calendars.CONTENT_URI, "calendar_displayName", "Work", "account_name", "me@mail.example");
    }

    /** Inserts a row of column, value pairs into the calendar stand-in. */
    protected long insert(Uri uri, Object... pairs) {
        // Pairs alternate column and value, and every value is stored as text; an odd count
        // throws.
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }

    /** Opens an edit screen as the host does, with its capabilities and one relevant variable. */
    protected static <T extends Activity> T open(Class<T> screen, Bundle bundle) {
        // The condition screen opens with EDIT_CONDITION, every other screen with EDIT_SETTING.
        Intent intent = new Intent(screen == QueryCalendarChange.class
                ? "com.twofortyfouram.locale.intent.action.EDIT_CONDITION"
                : "com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        intent.putExtra(CAPABILITIES, 2 | 4 | 8 | 16 | 32 | 64);
        // Each entry is "name\nlabel\ndescription"; variables reads only the name.
        intent.putExtra(RELEVANT, new String[] {"%where\nWhere\nA place"});
        if (bundle != null)
            intent.putExtra(BUNDLE, bundle);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the work the screen posted while setting up, so its fields are filled.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Sends an intent as the host's ordered broadcast; the variables the receiver returned, or null. */
    protected Bundle sendOrdered(Intent intent, int initialCode) {
        // A one-element array lets the anonymous receiver hand its result back.
        final Bundle[] variables = new Bundle[1];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                resultCode = getResultCode();
                // getResultExtras(true) never gives null, so a result without variables yields
                // null here, not an exception.
                variables[0] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, initialCode, null, null);
        // The result receiver runs only once the main looper is idled.
        ShadowLooper.idleMainLooper();
        return variables[0];
    }

    /** Presses the save menu item; the screen's result, or null when it stayed open. */
    protected static Intent save(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // A screen still open after the press gives null.
        return screen.isFinishing() ? shadowOf(screen).getResultIntent() : null;
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The names of the relevant variables a result declares. */
    protected static List<String> variables(Intent result) {
        List<String> names = new ArrayList<>();
        for (String variable : result.getStringArrayExtra(RELEVANT))
            names.add(variable.split("\n")[0]);
        return names;
    }

    /** Reopens a screen with a saved bundle and checks that the fields show what was saved. */
    protected static <T extends Activity> T assertReopens(Class<T> screen, Activity saved, Bundle bundle, int... fields) {
        T reopened = open(screen, bundle);
        for (int id : fields)
            assertEquals(text(saved, id), text(reopened, id));
        return reopened;
    }
}
