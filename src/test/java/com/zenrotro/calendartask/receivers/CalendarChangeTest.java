/*
 * Tests the calendar-change condition end to end on Robolectric. Saving the edit screen schedules
 * two jobs; running them records per-calendar snapshots, then detects a change and broadcasts a
 * REQUEST_QUERY whose pass-through data the test sends back to QueryReceiver in a QUERY_CONDITION.
 * runJob stands in for the job scheduler and query for the host; a query needs data from an
 * earlier job run, so the order matters. The last test checks CalendarSnapshot's text round trip
 * on its own.
 */
package com.zenrotro.calendartask.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;

import com.zenrotro.calendartask.HostTestBase;
import com.zenrotro.calendartask.services.CalendarUpdateService;
import com.zenrotro.calendartask.ui.QueryCalendarChange;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import common.CalendarSnapshot;
import request.CalendarChangeRequest;

/** The "calendar changed" condition, doing the host's and the job scheduler's part. */
public class CalendarChangeTest extends HostTestBase {

    private static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    /** Starts the service's job as the scheduler would, and waits for it (and the trigger job's renewal). */
    private void runJob(int id) throws InterruptedException {
        // Cancelling the pending job first means that, for job 1, a pending job found afterwards
        // must have been scheduled again by the service.
        scheduler().cancel(id);
        CalendarUpdateService service = Robolectric.buildService(CalendarUpdateService.class).create().get();
        service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        // Polls at most 1000 times every 10 milliseconds, about ten seconds, until the job reports
        // finished and, for job 1 only, it is pending again.
        for (int i = 0; i < 1000 && !(shadowOf(service).getIsJobFinished()
                && (id != 1 || scheduler().getPendingJob(1) != null)); i++)
            Thread.sleep(10);
    }

    /** The data of the last REQUEST_QUERY, which must name the condition's edit screen. */
    private Bundle requestedQuery() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The change the job detected is the most recent broadcast, so earlier ones are ignored.
        Intent request = sent.get(sent.size() - 1);
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY", request.getAction());
        assertEquals(QueryCalendarChange.class.getName(),
                request.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        return request.getBundleExtra(PASS_THROUGH);
    }

    /** Sends the host's QUERY_CONDITION with the saved bundle and the pass-through data; the variables returned. */
    private Bundle query(Bundle saved, Bundle data) {
        // The receiver is addressed by class name, so the ordered broadcast reaches it directly.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClassName(app, QueryReceiver.class.getName())
                .putExtra(CAPABILITIES, 4 | 64)
                .putExtra(BUNDLE, saved)
                .putExtra(PASS_THROUGH, data);
        // 18 is only the initial result code; the assertions read whatever code the receiver sets
        // in its place.
        return sendOrdered(intent, 18);
    }

    private long event(String title) {
        // Each event goes into the Work calendar with fixed start and end values, so only the
        // title differs.
        return insert(Events.CONTENT_URI, "calendar_id", work, "title", title, "dtstart", 1000, "dtend", 2000);
    }

    @Test
    public void savedConditionIsSatisfiedWhenAnEventIsAdded() throws InterruptedException {
        Bundle saved = save(open(QueryCalendarChange.class, null)).getBundleExtra(BUNDLE);
        // Saving schedules two jobs, and job 1 is the one triggered by changes to the events
        // table.
        assertEquals(2, scheduler().getAllPendingJobs().size());
        assertEquals(Events.CONTENT_URI, scheduler().getPendingJob(1).getTriggerContentUris()[0].getUri());

        // Job 2 stores one snapshot per calendar in the default preferences under "events", as the
        // baseline for later comparison.
        runJob(2);
        Set<String> snapshots = PreferenceManager.getDefaultSharedPreferences(app).getStringSet("events", null);
        assertEquals("Work", CalendarSnapshot.parse(snapshots.iterator().next()).getCalendarName());
        long added = event("New");
        // Job 1 compares against the baseline and broadcasts the change read by requestedQuery.
        runJob(1);

        Bundle variables = query(saved, requestedQuery());
        // The added event is reported through %ctevents1, together with the calendar it belongs
        // to.
        assertEquals(16, resultCode);
        assertEquals("Work", variables.getString("%ctcalendar"));
        assertEquals(Long.toString(added), variables.getString("%ctevents1"));
    }

    @Test
    public void deletionsAndSameCountChangesAreTheirOwnTypes() throws InterruptedException {
        long kept = event("Kept");
        long gone = event("Gone");
        runJob(2);
        app.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, gone), null, null);
        runJob(1);
        Bundle deletion = requestedQuery();
        // The same deletion data answers 16 to a type 2 bundle, with the deleted id, and 17 to a
        // type 0 bundle.
        assertEquals(Long.toString(gone), query(CalendarChangeRequest.newCalendarChangeBundle(app, 2), deletion)
                .getString("%ctevents1"));
        assertEquals(16, resultCode);
        query(CalendarChangeRequest.newCalendarChangeBundle(app, 0), deletion);
        assertEquals(17, resultCode);

        ContentValues title = new ContentValues();
        title.put(Events.TITLE, "Renamed");
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, kept), title, null, null);
        runJob(1);
        // A title change keeps the event count, so a type 1 bundle answers 16 but returns no
        // variables.
        assertTrue(query(CalendarChangeRequest.newCalendarChangeBundle(app, 1), requestedQuery()).isEmpty());
        assertEquals(16, resultCode);
        // Without pass-through data the condition answers 17 and returns no variables.
        assertNull(query(CalendarChangeRequest.newCalendarChangeBundle(app, 1), null));
        assertEquals(17, resultCode);
    }

    @Test
    public void snapshotsRoundTripAnyCalendarName() {
        CalendarSnapshot snapshot = new CalendarSnapshot();
        snapshot.setCalendarId(7);
        // A name holding both separators checks that parse keeps everything after the second bar
        // as the name.
        snapshot.setCalendarName("Home|Work, 2");
        snapshot.setEventIds(new ArrayList<>(Arrays.asList(3L, 5L)));
        CalendarSnapshot read = CalendarSnapshot.parse(snapshot.toString());
        assertEquals(7, read.getCalendarId());
        assertEquals("Home|Work, 2", read.getCalendarName());
        assertEquals(Arrays.asList(3L, 5L), read.getEventIds());
        // Text with fewer than three parts and an id that isn't a number both give null.
        assertNull(CalendarSnapshot.parse("Home"));
        assertNull(CalendarSnapshot.parse("7|3,x|Home"));
    }
}
