/*
 * Watches the calendar provider for event changes and broadcasts a query request that describes
 * them. scheduleTriggerJob registers job 1 to run on any change under the events URI. When job 1
 * runs, DiffTask reads each calendar's non-deleted event IDs and compares them with the snapshot
 * stored in default shared preferences under "events". It broadcasts the added and removed IDs,
 * saves the new snapshot and re-registers the trigger. scheduleImmediateJob starts job 2, which
 * goes to SnapshotTask and only stores a baseline without broadcasting. Tasks run one at a time on
 * a single-thread executor, and each must call jobFinished because onStartJob returns true.
 */
package com.zenrotro.calendartask.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.SparseArray;

import app.permission.PermissionCompat;

import common.CalendarSnapshot;

import plugin.PluginIntents;

import com.zenrotro.calendartask.ui.QueryCalendarChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Content URI triggers, which scheduleTriggerJob relies on, exist from API level 24, the level
 * this annotation names.
 */
@TargetApi(Build.VERSION_CODES.N)
public class CalendarUpdateService extends JobService
{
    /**
     * Created in onCreate; tasks submitted by onStartJob run one after another off the main
     * thread, and onDestroy interrupts whatever is still running.
     */
    private ExecutorService executor;
    /**
     * Futures of submitted tasks keyed by job ID, so onStopJob can cancel the matching one; a
     * later start with the same ID replaces the entry.
     */
    private SparseArray<Future<?>> futures;

    /**
     * Builds the request-query broadcast with an extra naming QueryCalendarChange's class; every
     * diff result is attached to a fresh intent from here.
     */
    public static Intent createQueryIntent()
    {
        final Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
        queryIntent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryCalendarChange.class.getName());
        return queryIntent;
    }

    /**
     * Runs for job 1: compares each calendar's current event IDs against the stored snapshot and
     * reports the differences.
     */
    private static class DiffTask implements Callable<Void>
    {
        private final JobService service;

        private final JobParameters params;

        public DiffTask(final JobService service, final JobParameters params)
        {
            this.service = service;
            this.params = params;
        }

        /**
         * Rebuilds the stored snapshots as a map keyed by calendar ID; entries that
         * CalendarSnapshot.parse returns null for are skipped, and if two entries share a calendar
         * ID the one read later wins.
         */
        private HashMap<Long, CalendarSnapshot> loadEvents(final SharedPreferences prefs)
        {
            Set<String> eventSet;
            try
            {
                eventSet = prefs.getStringSet("events", new HashSet<String>());
            }
            catch (final ClassCastException e)
            {
                // A value of another type under the key makes getStringSet throw
                // ClassCastException; the key is removed and read again, which yields the empty
                // default, so the run starts with no old snapshot.
                prefs.edit().remove("events").apply();
                eventSet = prefs.getStringSet("events", new HashSet<String>());
            }
            final HashMap<Long, CalendarSnapshot> events = new HashMap<>();
            for (final String eventString : eventSet)
            {
                final CalendarSnapshot event = CalendarSnapshot.parse(eventString);
                if (null != event)
                {
                    events.put(event.getCalendarId(), event);
                }
            }
            return events;
        }

        /**
         * Replaces the whole "events" set with the given snapshots, so a calendar absent from the
         * map is dropped from storage; snapshots whose toString is null are not stored.
         */
        private void saveEvents(final SharedPreferences prefs, final HashMap<Long, CalendarSnapshot> events)
        {
            final Set<String> eventSet = new HashSet<>();
            for (final Entry<Long, CalendarSnapshot> entry : events.entrySet())
            {
                final String eventString = entry.getValue().toString();
                if (null != eventString)
                {
                    eventSet.add(eventString);
                }
            }
            prefs.edit().putStringSet("events", eventSet).apply();
        }

        @Override
        public Void call()
        {
            final ContentResolver contentResolver = service.getContentResolver();

            // Without calendar read permission the job ends at once, but the trigger is still
            // re-registered, so a later change can run the diff once permission is granted.
            if (PermissionCompat.checkPermissionCompat(service, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            {
                service.jobFinished(params, false);
                scheduleTriggerJob(service);
                return null;
            }

            // Only the display name and the ID are read per calendar; the name travels with each
            // broadcast.
            try (final Cursor calendarCursor = contentResolver.query(Calendars.CONTENT_URI, new String[] { Calendars.CALENDAR_DISPLAY_NAME, Calendars._ID }, null, null, null))
            {
                if (null != calendarCursor)
                {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
                    boolean needsToBeFired = false;
                    final HashMap<Long, CalendarSnapshot> latestEvents = new HashMap<>();
                    final HashMap<Long, CalendarSnapshot> oldEvents = loadEvents(prefs);
                    while (calendarCursor.moveToNext())
                    {
                        final long calendarId = calendarCursor.getLong(calendarCursor.getColumnIndex(Calendars._ID));
                        final String[] selectionArgs = { Long.toString(calendarId) };
                        try (final Cursor eventCursor = contentResolver.query(Events.CONTENT_URI, new String[] { Events.DELETED, Events._ID }, Events.CALENDAR_ID + " = ?", selectionArgs, null))
                        {
                            if (null != eventCursor)
                            {
                                final ArrayList<Long> calendarEvents = new ArrayList<>();
                                while (eventCursor.moveToNext())
                                {
                                    // Rows with DELETED = 1 are left out, so an event flagged as
                                    // deleted counts as removed in the diff.
                                    final boolean deleted = eventCursor.getInt(eventCursor.getColumnIndex(Events.DELETED)) == 1;
                                    if (!deleted)
                                    {
                                        calendarEvents.add(eventCursor.getLong(eventCursor.getColumnIndex(Events._ID)));
                                    }
                                }
                                final CalendarSnapshot snapshot = new CalendarSnapshot();
                                snapshot.setCalendarName(calendarCursor.getString(calendarCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
                                snapshot.setCalendarId(calendarId);
                                snapshot.setEventIds(calendarEvents);
                                latestEvents.put(calendarId, snapshot);
                            }
                        }
                    }
                    // Only calendars present now are compared. A calendar with no stored snapshot
                    // becomes a new baseline and sends nothing, and a vanished calendar is not
                    // reported but is dropped when latestEvents is saved.
                    for (final Entry<Long, CalendarSnapshot> entry : latestEvents.entrySet())
                    {
                        final CalendarSnapshot oldEvent = oldEvents.get(entry.getKey());
                        // Converting to sets makes the comparison ignore order and duplicate IDs.
                        final Set<Long> oldIds = null == oldEvent ? null : new HashSet<>(oldEvent.getEventIds());
                        final Set<Long> newIds = new HashSet<>(entry.getValue().getEventIds());
                        if (null != oldIds && !oldIds.equals(newIds))
                        {
                            final Bundle data = new Bundle();
                            final Intent queryIntent = createQueryIntent();
                            // Example: old {1,2,3} and new {2,3,4}. oldIds lacks 4, so an added
                            // broadcast (EVENT 0) carries ["4"]; newIds lacks 1, so the removed
                            // broadcast below (EVENT 2) carries ["1"]. A pure reordering gives
                            // equal sets and sends nothing.
                            if (!oldIds.containsAll(newIds))
                            {
                                data.putInt("com.zenrotro.contactstask.extra.EVENT", 0);
                                data.putString("com.zenrotro.contactstask.extra.CALENDAR_NAME", entry.getValue().getCalendarName());
                                final ArrayList<Long> diff = new ArrayList<>(entry.getValue().getEventIds());
                                diff.removeAll(oldIds);
                                final ArrayList<String> strings = new ArrayList<>();
                                for (final long eventId : diff)
                                {
                                    strings.add(Long.toString(eventId));
                                }
                                data.putStringArrayList("com.zenrotro.contactstask.extra.EVENT_IDS", strings);
                                // Copies of data and queryIntent are sent, so the removal branch,
                                // which rewrites data and reuses queryIntent, does not change what
                                // this broadcast carries.
                                PluginIntents.EventIntents.addData(queryIntent, new Bundle(data));
                                service.sendBroadcast(new Intent(queryIntent));
                            }
                            if (!newIds.containsAll(oldIds))
                            {
                                data.putInt("com.zenrotro.contactstask.extra.EVENT", 2);
                                data.putString("com.zenrotro.contactstask.extra.CALENDAR_NAME", entry.getValue().getCalendarName());
                                // oldEvent is non-null here, because oldIds was built from it.
                                final ArrayList<Long> diff = new ArrayList<>(oldEvent.getEventIds());
                                diff.removeAll(newIds);
                                final ArrayList<String> strings = new ArrayList<>();
                                for (final long eventId : diff)
                                {
                                    strings.add(Long.toString(eventId));
                                }
                                data.putStringArrayList("com.zenrotro.contactstask.extra.EVENT_IDS", strings);
                                PluginIntents.EventIntents.addData(queryIntent, data);
                                service.sendBroadcast(queryIntent);
                            }
                            needsToBeFired = true;
                        }
                    }
                    // When no calendar changed, one broadcast with EVENT 1 and no IDs is sent;
                    // this also happens on a first run with nothing stored.
                    if (!needsToBeFired)
                    {
                        final Bundle data = new Bundle();
                        final Intent queryIntent = createQueryIntent();
                        data.putInt("com.zenrotro.contactstask.extra.EVENT", 1);
                        PluginIntents.EventIntents.addData(queryIntent, data);
                        service.sendBroadcast(queryIntent);
                    }
                    // Saving after the broadcasts makes the current state the baseline for the
                    // next trigger.
                    saveEvents(prefs, latestEvents);
                }
            }
            catch (final Exception ignored)
            {

            }
            finally
            {
                // Reached on every path, including a null calendar cursor or a swallowed
                // exception, so the job is always reported finished.
                service.jobFinished(params, false);
                // Content trigger jobs fire once, so register again for the next change
                scheduleTriggerJob(service);
            }
            return null;
        }
    }

    /**
     * Stores the current event IDs of every calendar as the new baseline without sending any
     * broadcast. It runs for every job ID other than 1, such as job 2 from scheduleImmediateJob,
     * and unlike DiffTask it does not re-register the trigger.
     */
    private static class SnapshotTask implements Callable<Void>
    {
        private final JobService service;

        private final JobParameters params;

        public SnapshotTask(final JobService service, final JobParameters params)
        {
            this.service = service;
            this.params = params;
        }

        private void saveEvents(final SharedPreferences prefs, final HashMap<Long, CalendarSnapshot> events)
        {
            final Set<String> eventSet = new HashSet<>();
            for (final Entry<Long, CalendarSnapshot> entry : events.entrySet())
            {
                final String eventString = entry.getValue().toString();
                if (null != eventString)
                {
                    eventSet.add(eventString);
                }
            }
            prefs.edit().putStringSet("events", eventSet).apply();
        }

        @Override
        public Void call()
        {
            final ContentResolver contentResolver = service.getContentResolver();

            // Without permission it only finishes; nothing is written, so the earlier snapshot
            // stays.
            if (PermissionCompat.checkPermissionCompat(service, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            {
                service.jobFinished(params, false);
                return null;
            }

            try (final Cursor calendarCursor = contentResolver.query(Calendars.CONTENT_URI, new String[] { Calendars.CALENDAR_DISPLAY_NAME, Calendars._ID }, null, null, null))
            {
                if (null != calendarCursor)
                {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
                    final HashMap<Long, CalendarSnapshot> latestEvents = new HashMap<>();
                    while (calendarCursor.moveToNext())
                    {
                        final long calendarId = calendarCursor.getLong(calendarCursor.getColumnIndex(Calendars._ID));
                        final String[] selectionArgs = { Long.toString(calendarId) };
                        try (final Cursor eventCursor = contentResolver.query(Events.CONTENT_URI, new String[] { Events.DELETED, Events._ID }, Events.CALENDAR_ID + " = ?", selectionArgs, null))
                        {
                            if (null != eventCursor)
                            {
                                final ArrayList<Long> calendarEvents = new ArrayList<>();
                                while (eventCursor.moveToNext())
                                {
                                    final boolean deleted = eventCursor.getInt(eventCursor.getColumnIndex(Events.DELETED)) == 1;
                                    if (!deleted)
                                    {
                                        calendarEvents.add(eventCursor.getLong(eventCursor.getColumnIndex(Events._ID)));
                                    }
                                }
                                final CalendarSnapshot snapshot = new CalendarSnapshot();
                                snapshot.setCalendarName(calendarCursor.getString(calendarCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
                                snapshot.setCalendarId(calendarId);
                                snapshot.setEventIds(calendarEvents);
                                latestEvents.put(calendarId, snapshot);
                            }
                        }
                    }
                    // Overwrites the stored snapshot, so the next DiffTask compares against this
                    // state and reports only changes made after it.
                    saveEvents(prefs, latestEvents);
                }
            }
            catch (final Exception ignored)
            {

            }
            finally
            {
                // Passing false asks the scheduler not to retry, whether or not the snapshot was
                // saved.
                service.jobFinished(params, false);
            }
            return null;
        }
    }

    /**
     * Registers job 1 to run when anything under the events content URI or its descendants
     * changes. Any existing job 1 is cancelled first, so only one registration exists, and
     * onStopJob and DiffTask call this again after each run.
     */
    public static void scheduleTriggerJob(final Context context)
    {
        final JobInfo.TriggerContentUri trigger = new JobInfo.TriggerContentUri(Events.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        final JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, CalendarUpdateService.class)).addTriggerContentUri(trigger);
        final JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (null != scheduler)
        {
            scheduler.cancel(1);
            scheduler.schedule(builder.build());
        }
    }

    public static void scheduleImmediateJob(final Context context)
    {
        // An override deadline of 0 lets job 2 run as soon as possible; because its ID is not 1,
        // it runs SnapshotTask.
        final JobInfo.Builder builder = new JobInfo.Builder(2, new ComponentName(context, CalendarUpdateService.class)).setOverrideDeadline(0);
        final JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (null != scheduler)
        {
            scheduler.schedule(builder.build());
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        futures = new SparseArray<>();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // shutdownNow drops queued tasks and interrupts the running one.
        executor.shutdownNow();
    }

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        // Job 1 is fired by calendar changes; any other job only stores a fresh snapshot
        if (params.getJobId() == 1)
        {
            futures.put(params.getJobId(), executor.submit(new DiffTask(this, params)));
        }
        else
        {
            futures.put(params.getJobId(), executor.submit(new SnapshotTask(this, params)));
        }
        // Returning true tells the scheduler the work goes on in the executor; each task calls
        // jobFinished when it is done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Looks up the future that onStartJob stored for this job ID and cancels it with
        // interruption.
        final Future<?> future = futures.get(params.getJobId());
        if (null != future)
        {
            future.cancel(true);
        }
        if (params.getJobId() == 1)
        {
            // A stopped trigger job would not run again by itself, so it is re-registered to keep
            // watching for changes.
            scheduleTriggerJob(this);
        }
        // Returning false asks the scheduler not to reschedule this run.
        return false;
    }
}
