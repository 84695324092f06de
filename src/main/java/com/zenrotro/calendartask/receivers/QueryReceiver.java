/*
 * Answers the host's ordered query for the "calendar changed" condition. It compares the change
 * data passed through on the intent with the event the saved bundle monitors. On a match it
 * returns the calendar name and the event ids as variables with code 16, and otherwise code 17.
 */
package com.zenrotro.calendartask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import app.util.PluginUtils;
import calendar.request.ExtrasVerifier;
import plugin.PluginIntents;
import request.CalendarChangeRequest;

/**
 * The host queries the "calendar changed" condition here, with the change data CalendarUpdateService
 * put on its REQUEST_QUERY: satisfied when the change is the one the condition monitors.
 */
public class QueryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A result code and result extras reach the sender only in an ordered broadcast, so other
        // broadcasts are ignored.
        if (!isOrderedBroadcast())
            return;
        // The return values are ignored; failing extras are cleared, so the bundle read next is
        // null or empty and isValid rejects it.
        ExtrasVerifier.verifyIntent(intent);
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        ExtrasVerifier.verifyBundle(bundle);
        Bundle data = PluginIntents.EventIntents.getData(intent);
        // A missing EVENT reads as -1. isValid has already ensured MONITOR_EVENT is present, so
        // the comparison is never against a default.
        if (!new CalendarChangeRequest().isValid(bundle) || data == null
                || data.getInt("com.zenrotro.contactstask.extra.EVENT", -1)
                != bundle.getInt("com.zenrotro.contactstask.extra.MONITOR_EVENT")) {
            setResultCode(17);
            return;
        }
        Bundle variables = new Bundle();
        String calendar = data.getString("com.zenrotro.contactstask.extra.CALENDAR_NAME");
        if (calendar != null)
            variables.putString("%ctcalendar", calendar);
        ArrayList<String> events = data.getStringArrayList("com.zenrotro.contactstask.extra.EVENT_IDS");
        // Ids are numbered from 1: ["5", "9"] gives %ctevents1 = "5" and %ctevents2 = "9"; a
        // missing list adds none.
        for (int i = 0; events != null && i < events.size(); i++)
            variables.putString("%ctevents" + (i + 1), events.get(i));
        // getResultExtras(true) creates the result extras if the broadcast has none yet.
        PluginUtils.mergeBundles(getResultExtras(true), variables);
        setResultCode(16);
    }
}
