/*
 * The SQLite helper has no file name, so the data lives in memory only for this provider instance,
 * unlike the device provider's stored database.
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which
 * Robolectric does not have. SQLite-backed, with the calendars, events, reminders and
 * attendees tables and one instance per event (no recurrence), and only the columns the
 * app reads or writes. Tests and the example register it with Robolectric.setupContentProvider.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"calendars", "events", "reminders", "attendees"};
    private static final int INSTANCES = 100;

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI("com.android.calendar", TABLES[i], 2 * i);
            MATCHER.addURI("com.android.calendar", TABLES[i] + "/#", 2 * i + 1);
        }
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " calendar_displayName TEXT, account_name TEXT, visible INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0,"
                        + " availability INTEGER DEFAULT 0, eventColor INTEGER, organizer TEXT,"
                        + " deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER, method INTEGER, minutes INTEGER)");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER, attendeeEmail TEXT, attendeeName TEXT)");
                // reads of events carry their calendar's name, as the provider's do
                db.execSQL("CREATE VIEW events_view AS SELECT events.*, calendar_displayName"
                        + " FROM events JOIN calendars ON calendar_id = calendars._id");
                db.execSQL("CREATE VIEW instances AS SELECT events_view.*, _id AS event_id,"
                        + " dtstart AS begin, dtend AS end FROM events_view");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return match == INSTANCES ? "instances" : TABLES[match / 2];
    }

    /** The caller's selection, narrowed to the row a /table/# URI names. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match == INSTANCES) {
            String range = "begin <= " + uri.getPathSegments().get(3) + " AND end >= " + uri.getPathSegments().get(2);
            return DatabaseUtils.concatenateWhere(range, selection);
        }
        if (match % 2 == 1)
            return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        return db.query(table.equals("events") ? "events_view" : table, projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright for every caller, unlike the platform provider, which for a
        // caller that is not a sync adapter only marks an event deleted = 1.
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the platform provider returns MIME types for its event URIs.
        return null;
    }
}
