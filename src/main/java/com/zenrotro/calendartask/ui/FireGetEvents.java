/*
 * Builds an Android settings screen that sets up a "get events" request against the device
 * calendars. The request can search a time range, fetch the next event, or look up one event or
 * occurrence by id, and the result is packed into a bundle through GetEventsRequest. setupPluginUi
 * builds the views, asks for READ_CALENDAR, and starts a loader whose cursor fills the calendar
 * spinner; onLoadFinished then reselects the calendar named in the incoming extras. The type
 * spinner value (0 range, 1 event id, 2 occurrence id) decides which inputs are shown and which
 * branch getBundle, getBlurb, getRelevantVariables, getReplaceKeys and isInputValid take.
 */
package com.zenrotro.calendartask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.calendartask.R;

import calendar.request.GetEventsRequest;

import app.permission2.PermissionHelper;
import app.permission2.PermissionHost;

import app.plugin.CalendarLoader;
import app.plugin.DateTimeDialog;
import app.plugin.DateTimeListener;
import app.plugin.LabeledValue;
import app.plugin.PluginActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FireGetEvents extends PluginActivity
	implements OnClickListener,
		DateTimeListener,
		OnCheckedChangeListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		PermissionHost,
		OnItemSelectedListener
{
	private Spinner calendarSpinner;
	private SimpleCursorAdapter calendarAdapter;
	private EditText startTimeEdit;
	private EditText endTimeEdit;
	private Switch allCalendarsSwitch;
	private ImageView startPicker;
	private ImageView endPicker;

	private Switch nextSwitch;

	private TextView eventIdLabel;
	private ImageButton eventIdVarButton;
	private EditText eventIdEdit;

	private LinearLayout timeLayout;

	private ImageButton startVarButton;
	private ImageButton endVarButton;

    private Spinner typeSpinner;

	/**
	 * Bundle given to setupPluginUi, kept so onLoadFinished can restore the calendar selection
	 * once the cursor arrives; it stays null until setupPluginUi assigns it.
	 */
	private Bundle extras;
	
    /**
     * The request code 1 passed to this helper in setupPluginUi is the code that
     * onRequestPermissionsResult handles.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);

	public FireGetEvents() 
	{
		super(GetEventsRequest.class);
	}

	/**
	 * Reads _ID from the cursor row behind the selected spinner item and returns it as decimal
	 * text, so _ID 3 gives "3"; the cast assumes the spinner has a selected row, which needs a
	 * loaded, non-empty calendar cursor.
	 */
	private String selectedCalendarId()
	{
		Cursor cursor = (Cursor) calendarSpinner.getSelectedItem();
		long id = cursor.getLong(cursor.getColumnIndex(Calendars._ID));
		return Long.toString(id);
	}

	private String selectedCalendarName()
	{
		Cursor cursor = (Cursor) calendarSpinner.getSelectedItem();
		return cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// changeCursor swaps in the new rows and closes the previous cursor, so the spinner lists
		// the calendars the loader just read.
		calendarAdapter.changeCursor(cursor);

		// The stored calendar is restored only for extras that pass validateBundle; after that,
		// the stored value is matched against each row in turn.
		if (extras != null && validateBundle(extras))
		{
			String value = extras.getString("com.zenrotro.calendartask.extra.CALENDAR", "");

			// An empty CALENDAR value means all calendars were chosen, so there is no row to
			// select.
			if (value.isEmpty())
				return;

			int numCals = calendarAdapter.getCount();
			for (int i = 0; i < numCals; i++)
			{
				Cursor calendarCursor = (Cursor) calendarAdapter.getItem(i);
				String calValue = null;

				// Extras saved with a version code above 43 hold the calendar id, and older ones
				// hold the display name, so stored "3" matches the row with _ID 3 while stored
				// "Work" matches the display name "Work".
				if (extras.getInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE") > 43) 
					calValue =  Long.toString(calendarCursor.getInt(calendarCursor.getColumnIndex(Calendars._ID)));
				else
					calValue = calendarCursor.getString(calendarCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));

				// The first matching row wins; the loop stops there, so duplicate display names
				// resolve to the earliest row.
				if (calValue.equals(value))
				{
					calendarSpinner.setSelection(i);
					break;
				}
			}
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onDateTimeSet(boolean isStart, long timestamp) 
	{

		// The dialog timestamp is treated as milliseconds and the fields hold seconds, so integer
		// division drops the remainder: 1700000000999 becomes "1700000000".
		if (isStart) {
			startTimeEdit.setText(Long.toString(timestamp / 1000));
		} else {
			endTimeEdit.setText(Long.toString(timestamp / 1000));
		}
	}

	@Override
	protected String getBlurb() 
	{
		// Builds the summary text from the current type and switches; a start or end field that is
		// not numeric is shown exactly as typed.
		LabeledValue type = (LabeledValue) typeSpinner.getSelectedItem();

		if (type.getValue() == 0) {

			String start = startTimeEdit.getText().toString();
			String end = endTimeEdit.getText().toString();

			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

			// A numeric seconds value such as "1700000000" is multiplied back to milliseconds and
			// shown as a short locale date and time; a variable like "%start" throws here and is
			// kept unchanged.
			try
			{
				start = dateFormat.format(new Date(Long.parseLong(start) * 1000));
			}
			catch (NumberFormatException e)
			{
			}

			try
			{
				end = dateFormat.format(new Date(Long.parseLong(end) * 1000));
			}
			catch (NumberFormatException e)
			{
			}

			// Next-event mode leaves the range out of the summary, naming only the calendar or
			// "all".
			if (nextSwitch.isChecked())
			{
				if (allCalendarsSwitch.isChecked())
					return getString(R.string.blurb_get_events_next, getString(R.string.all));
				else
					return getString(R.string.blurb_get_events_next, selectedCalendarName());
			}
			else
			{
				if (allCalendarsSwitch.isChecked())
					return getString(R.string.blurb_get_events, getString(R.string.all), start, end);
				else
					return getString(R.string.blurb_get_events, selectedCalendarName(), start, end);	
			}
		} else {

			// Types 1 and 2 share these summaries and include the typed id; the calendar name is
			// added only when one calendar is chosen.
			if (allCalendarsSwitch.isChecked())
				return getString(R.string.blurb_get_events_id, eventIdEdit.getText().toString());
			else
				return getString(R.string.blurb_get_events_id_cal, selectedCalendarName(), eventIdEdit.getText().toString());

		}
	}

	@Override
	protected Bundle getBundle()
	{
		// The calendar argument is "" when all calendars are searched and the selected calendar id
		// otherwise; onLoadFinished relies on this when it restores the selection.
		LabeledValue type = (LabeledValue) typeSpinner.getSelectedItem();

		if (allCalendarsSwitch.isChecked()) {

			if (type.getValue() == 0) {

				if (nextSwitch.isChecked()) {
					// "-1" for both start and end encodes next-event mode; setupPluginUi checks
					// END for "-1" to turn the switch back on.
					return GetEventsRequest.newEventsInRangeBundle(this, "-1", "-1", "");
				} else {
					return GetEventsRequest.newEventsInRangeBundle(this, startTimeEdit.getText().toString(), endTimeEdit.getText().toString(), "");
				}
			} else if (type.getValue() == 1) {
				return GetEventsRequest.newEventByIdBundle(this, "", eventIdEdit.getText().toString());
			} else {
				// Any type other than 0 or 1, which means 2 in the type list built in
				// setupPluginUi, requests an occurrence by id.
				return GetEventsRequest.newOccurrenceByIdBundle(this, "", eventIdEdit.getText().toString());
			}

		} else {

			if (type.getValue() == 0) {

				if (nextSwitch.isChecked()) {
					return GetEventsRequest.newEventsInRangeBundle(this, "-1", "-1", selectedCalendarId());
				} else {
					return GetEventsRequest.newEventsInRangeBundle(this, startTimeEdit.getText().toString(), endTimeEdit.getText().toString(), selectedCalendarId());
				}
			} else if (type.getValue() == 1) {
				return GetEventsRequest.newEventByIdBundle(this, selectedCalendarId(), eventIdEdit.getText().toString());
			} else {
				return GetEventsRequest.newOccurrenceByIdBundle(this, selectedCalendarId(), eventIdEdit.getText().toString());
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected List<String> getRelevantVariables() 
	{
		// Each entry is a variable name, a newline, its title, a newline and an optional
		// description, taken from string resources.
		List<String> labels = new ArrayList<>();

		LabeledValue type = (LabeledValue) typeSpinner.getSelectedItem();

		if (type.getValue() == 0) {

			// A range search yields the list-form variables (names ending in "()"), while
			// next-event mode yields the single-value forms.
			if (!nextSwitch.isChecked()) {
				labels.add("%ctevids()\n" + getString(R.string.ctevids_title) + "\n");
				labels.add("%ctoccurrenceids()\n" + getString(R.string.ctoccurrenceids_title) + "\n" + getString(R.string.ctoccurrenceids_desc));
				labels.add("%ctorgs()\n" + getString(R.string.ctorgs_title) + "\n");
				labels.add("%cttitles()\n" + getString(R.string.cttitles_title) + "\n");
				labels.add("%ctdescs()\n" + getString(R.string.ctdescs_title) + "\n");
				labels.add("%ctstarts()\n" + getString(R.string.ctstarts_title) + "\n");
				labels.add("%ctends()\n" + getString(R.string.ctends_title) + "\n");
				labels.add("%ctlocations()\n" + getString(R.string.ctlocations_title) + "\n");
				labels.add("%cttimezones()\n" + getString(R.string.cttimezones_title) + "\n");
				labels.add("%ctcolors()\n" + getString(R.string.ctcolors_title) + "\n");
				labels.add("%ctendtimezones()\n" + getString(R.string.ctendtimezones_title) + "\n");
				labels.add("%ctalldays()\n" + getString(R.string.ctalldays_title) + "\n" + getString(R.string.ctalldays_desc));
				labels.add("%ctattendeeemails()\n" + getString(R.string.ctattendeeemails_title) + "\n" + getString(R.string.semicolon_list));
				labels.add("%ctattendeenames()\n" + getString(R.string.ctattendeenames_title) + "\n" + getString(R.string.semicolon_list));
				labels.add("%ctavailable()\n" + getString(R.string.ctavailables_title) + "\n" + getString(R.string.ctavailable_desc));
				labels.add("%ctremids()\n" + getString(R.string.ctremids_title) + "\n");
				labels.add("%ctremmethods()\n" + getString(R.string.ctremmethods_title) + "\n" + getString(R.string.ctremmethods_desc));
				labels.add("%ctremminutes()\n" + getString(R.string.ctremminutes_title) + "\n");
				// The calendar variable is offered only when all calendars are searched, since
				// otherwise the calendar is already fixed.
				if (allCalendarsSwitch.isChecked())
					labels.add("%ctcalendars()\n" + getString(R.string.ctcals_title) + "\n");
			} else {
				labels.add("%ctevid\n" + getString(R.string.ctevid_title) + "\n");
				labels.add("%ctoccurrenceid\n" + getString(R.string.ctoccurrenceid_title) + "\n" + getString(R.string.ctoccurrenceid_desc));
				labels.add("%ctorg\n" + getString(R.string.ctorg_title) + "\n");
				labels.add("%cttitle\n" + getString(R.string.cttitle_title) + "\n");
				labels.add("%ctdesc\n" + getString(R.string.ctdesc_title) + "\n");
				labels.add("%ctstart\n" + getString(R.string.ctstart_title) + "\n");
				labels.add("%ctend\n" + getString(R.string.ctend_title) + "\n");
				labels.add("%ctlocation\n" + getString(R.string.ctlocation_title) + "\n");
				labels.add("%ctcolor\n" + getString(R.string.ctcolor_title) + "\n");
				labels.add("%cttimezone\n" + getString(R.string.cttimezone_title) + "\n");
				labels.add("%ctendtimezone\n" + getString(R.string.ctendtimezone_title) + "\n");
				labels.add("%ctallday\n" + getString(R.string.ctallday_title) + "\n" + getString(R.string.ctallday_desc));
				labels.add("%ctavailable\n" + getString(R.string.ctavailable_title) + "\n" + getString(R.string.ctavailable_desc));
				labels.add("%ctattendeeemails()\n" + getString(R.string.ctattendeeemails_title) + "\n");
				labels.add("%ctattendeenames()\n" + getString(R.string.ctattendeenames_title) + "\n");
				labels.add("%ctremids()\n" + getString(R.string.ctremids_title) + "\n");
				labels.add("%ctremmethods()\n" + getString(R.string.ctremmethods_title) + "\n" + getString(R.string.ctremmethods_desc));
				labels.add("%ctremminutes()\n" + getString(R.string.ctremminutes_title) + "\n");
				if (allCalendarsSwitch.isChecked()) {
					labels.add("%ctcalendar\n" + getString(R.string.ctcal_title) + "\n");
				}
			}
		} else {
			// The id-based types (1 and 2) share this list, which has no event or occurrence id
			// variable because the id is an input.
			labels.add("%ctorg\n" + getString(R.string.ctorg_title) + "\n");
			labels.add("%cttitle\n" + getString(R.string.cttitle_title) + "\n");
			labels.add("%ctdesc\n" + getString(R.string.ctdesc_title) + "\n");
			labels.add("%ctstart\n" + getString(R.string.ctstart_title) + "\n");
			labels.add("%ctend\n" + getString(R.string.ctend_title) + "\n");
			labels.add("%ctlocation\n" + getString(R.string.ctlocation_title) + "\n");
			labels.add("%cttimezone\n" + getString(R.string.cttimezone_title) + "\n");
			labels.add("%ctcolor\n" + getString(R.string.ctcolor_title) + "\n");
			labels.add("%ctendtimezone\n" + getString(R.string.ctendtimezone_title) + "\n");
			labels.add("%ctallday\n" + getString(R.string.ctallday_title) + "\n" + getString(R.string.ctallday_desc));
			labels.add("%ctavailable\n" + getString(R.string.ctavailable_title) + "\n" + getString(R.string.ctavailable_desc));
			labels.add("%ctattendeeemails()\n" + getString(R.string.ctattendeeemails_title) + "\n");
			labels.add("%ctattendeenames()\n" + getString(R.string.ctattendeenames_title) + "\n");
			labels.add("%ctremids()\n" + getString(R.string.ctremids_title) + "\n");
			labels.add("%ctremmethods()\n" + getString(R.string.ctremmethods_title) + "\n" + getString(R.string.ctremmethods_desc));
			labels.add("%ctremminutes()\n" + getString(R.string.ctremminutes_title) + "\n");
			if (allCalendarsSwitch.isChecked()) {
				labels.add("%ctcalendar\n" + getString(R.string.ctcal_title) + "\n");
			}
		}

		return labels;
	}

	@Override
	protected List<String> getReplaceKeys()
	{
		// Lists the bundle keys of the fields in use for the current type: END and START for a
		// range search, EVENT_ID for the id types.
		List<String> labels = new ArrayList<>();

		LabeledValue type = (LabeledValue) typeSpinner.getSelectedItem();

		if (type.getValue() == 0) {
			labels.add("com.zenrotro.calendartask.extra.END");
			labels.add("com.zenrotro.calendartask.extra.START");
		} else {
			labels.add("com.zenrotro.calendartask.extra.EVENT_ID");
		}

		return labels;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// With all calendars checked the spinner selection is not used by getBundle, so the
		// spinner is disabled.
		if (buttonView == allCalendarsSwitch) {
			calendarSpinner.setEnabled(!isChecked);
		} else if (buttonView == nextSwitch) {
			// Next-event mode ignores start and end, so both fields, both date pickers and both
			// variable buttons are disabled together and re-enabled when the switch is cleared.
			if (isChecked) {
				startTimeEdit.setEnabled(false);
				endTimeEdit.setEnabled(false);

				startPicker.setEnabled(false);
				endPicker.setEnabled(false);

				startVarButton.setEnabled(false);
				endVarButton.setEnabled(false);
			} else {
				startTimeEdit.setEnabled(true);
				endTimeEdit.setEnabled(true);

				startPicker.setEnabled(true);
				endPicker.setEnabled(true);

				startVarButton.setEnabled(true);
				endVarButton.setEnabled(true);
			}
		}
	}	

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) 
	{
		if (v == startPicker) 
		{
			// The boolean tells DateTimeDialog which field to fill; onDateTimeSet receives it back
			// as isStart.
			DateTimeDialog.newInstance(true).show(getFragmentManager(), DateTimeDialog.TAG);
		} 
		else if (v == endPicker) 
		{
			DateTimeDialog.newInstance(false).show(getFragmentManager(), DateTimeDialog.TAG);
		}
		else	
		{
			// Every other view using this listener is one of the three variable buttons, each
			// paired with its text field through linkButtonToText in setupPluginUi.
			showVariablesDialog(v.getId());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// Reads typeSpinner directly instead of parent, which works because typeSpinner is the
		// only spinner this listener is registered on.
		LabeledValue type = (LabeledValue) typeSpinner.getSelectedItem();

		// Types 1 and 2 show the same id field with a different label and hint, and hide the time
		// inputs.
		if (type.getValue() == 1)
		{
			eventIdLabel.setVisibility(View.VISIBLE);
			eventIdVarButton.setVisibility(View.VISIBLE);
			eventIdLabel.setText(R.string.event_id);
			eventIdEdit.setVisibility(View.VISIBLE);
			eventIdEdit.setHint(R.string.hint_event_id);
			timeLayout.setVisibility(View.GONE);
		}
		else if (type.getValue() == 2)
		{
			eventIdLabel.setVisibility(View.VISIBLE);
			eventIdVarButton.setVisibility(View.VISIBLE);
			eventIdLabel.setText(R.string.occurrence_id);
			eventIdEdit.setVisibility(View.VISIBLE);
			eventIdEdit.setHint(R.string.hint_occurrence_id);
			timeLayout.setVisibility(View.GONE);
		}
		else
		{
			// Type 0 hides the id row and shows the time layout.
			eventIdLabel.setVisibility(View.GONE);
			eventIdVarButton.setVisibility(View.GONE);
			eventIdEdit.setVisibility(View.GONE);
			timeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        switch (requestCode) 
        {
            case 1: 
            {
                // A single denied permission returns without starting the loader; the calendar
                // list then stays empty and isInputValid rejects every save.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Starts loader 0 once all requested permissions are granted, the same loader
                // setupPluginUi starts when none are missing.
                getLoaderManager().initLoader(0, null, FireGetEvents.this);
                return;
			}
		}
	}

	@Override
	protected void setupPluginUi(Bundle savedInstance, Bundle extras)
	{
		setContentView(R.layout.activity_fire_get_events);

		calendarSpinner = (Spinner) findViewById(R.id.spinner);

		//setup the cursor adapter
		calendarAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item,
				null,
				new String[] {
						Calendars.CALENDAR_DISPLAY_NAME,
						Calendars.ACCOUNT_NAME },
				new int[] {
						android.R.id.text1 },
				0);

		// Only cursor column 0 gets custom text; returning false for other columns leaves them to
		// the adapter's default binding.
		calendarAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
		{
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) 
			{
				if (aColumnIndex == 0) 
				{
					TextView textView = (TextView) aView;
					final String fullName = aCursor.getString(aCursor.getColumnIndex(Calendars.ACCOUNT_NAME));
					final String nickName = aCursor.getString(aCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
					// Shows "display name - account name" when the account name is non-empty and
					// differs, so "Holidays" under account "Personal" shows "Holidays - Personal";
					// otherwise only the display name is shown.
					if (!TextUtils.isEmpty(fullName) && !nickName.equals(fullName)) 
					{
						final String text = nickName + " - " + fullName;
						textView.setText(text);
					} 
					else 
					{
						textView.setText(aCursor.getString(aCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
					}
					return true;
				}
				return false;
			}
		});

		calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarSpinner.setAdapter(calendarAdapter);

		timeLayout = (LinearLayout) findViewById(R.id.layoutTime);

		eventIdLabel = (TextView) findViewById(R.id.textViewEventId);
		eventIdEdit = (EditText) findViewById(R.id.editTextId);

		typeSpinner = (Spinner) findViewById(R.id.spinnerType);
		typeSpinner.setOnItemSelectedListener(this);

		List<LabeledValue> types = new ArrayList<>();
		// These values 0, 1 and 2 are what every other method branches on; changing them means
		// changing all those branches.
		types.add(new LabeledValue(getString(R.string.by_time), 0));
		types.add(new LabeledValue(getString(R.string.by_event_id), 1));
		types.add(new LabeledValue(getString(R.string.by_occurrence_id), 2));

		ArrayAdapter<LabeledValue> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, types);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		typeSpinner.setAdapter(typeAdapter);

		startTimeEdit = (EditText) findViewById(R.id.editTextStart);
		endTimeEdit = (EditText) findViewById(R.id.editTextEnd);

		allCalendarsSwitch = (Switch) findViewById(R.id.checkBoxAll);
		allCalendarsSwitch.setOnCheckedChangeListener(this);

		startPicker = (ImageButton) findViewById(R.id.startButton);
		startPicker.setOnClickListener(this);
		endPicker = (ImageButton) findViewById(R.id.endButton);
		endPicker.setOnClickListener(this);

		nextSwitch = (Switch) findViewById(R.id.checkBoxNext);
		nextSwitch.setOnCheckedChangeListener(this);

		eventIdVarButton = (ImageButton) findViewById(R.id.idButtonVar);
		linkButtonToText(eventIdVarButton, eventIdEdit);
		eventIdVarButton.setOnClickListener(this);

		startVarButton = (ImageButton) findViewById(R.id.startButtonVar);
		linkButtonToText(startVarButton, startTimeEdit);
		startVarButton.setOnClickListener(this);

		endVarButton = (ImageButton) findViewById(R.id.endButtonVar);
		linkButtonToText(endVarButton, endTimeEdit);
		endVarButton.setOnClickListener(this);

        final Map<String, Integer> mapPermissions = new HashMap<>();
        mapPermissions.put(Manifest.permission.READ_CALENDAR, R.string.reason_read_calendar);
        // When requestMissing returns true the loader starts at once; otherwise it starts later in
        // onRequestPermissionsResult under request code 1.
        if (permissionHelper.requestMissing(mapPermissions, 1)) {
        	getLoaderManager().initLoader(0, null, this);
		}

		this.extras = extras;

		// Fields are filled from extras only on a fresh start, not when the activity is recreated
		// with saved state.
		if (savedInstance == null && validateBundle(extras))
		{
			eventIdEdit.setText(extras.getString("com.zenrotro.calendartask.extra.EVENT_ID", ""));
			// A missing TYPE falls back to 0, the time-range search.
			typeSpinner.setSelection(LabeledValue.findPosition(typeAdapter, extras.getInt("com.zenrotro.calendartask.extra.TYPE", 0)));

			String value = extras.getString("com.zenrotro.calendartask.extra.CALENDAR", "");
			// An empty CALENDAR value is how getBundle records an all-calendars search.
			if (value.isEmpty())
				allCalendarsSwitch.setChecked(true);
			else
				allCalendarsSwitch.setChecked(false);

			// END "-1" marks next-event mode as written by getBundle; checking nextSwitch also
			// fires onCheckedChanged, which disables the same inputs and the variable buttons.
			if ("-1".equals(extras.getString("com.zenrotro.calendartask.extra.END"))) {
				startTimeEdit.setEnabled(false);
				endTimeEdit.setEnabled(false);

				startPicker.setEnabled(false);
				endPicker.setEnabled(false);

				nextSwitch.setChecked(true);
			} else {
				startTimeEdit.setText(extras.getString("com.zenrotro.calendartask.extra.START"));
				endTimeEdit.setText(extras.getString("com.zenrotro.calendartask.extra.END"));
			}
		}
	}

	@Override
	public boolean isInputValid()
	{
		LabeledValue type = (LabeledValue) typeSpinner.getSelectedItem();

		if (type.getValue() == 0) {

			// A range search needs both times unless next-event mode is on, and every type needs
			// at least one loaded calendar.
			if (((startTimeEdit.getText().toString().isEmpty() || endTimeEdit.getText().toString().isEmpty()) && !nextSwitch.isChecked()) || calendarAdapter.getCount() == 0) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}

			if (nextSwitch.isChecked())
				return true;

			long start = 0;
			long end = 0;
			// ok is true only when start parsed as a number, so the end-before-start check runs
			// only when both values are numeric.
			boolean ok = false;
			try {
				start = Long.parseLong(startTimeEdit.getText().toString());
				ok = true;
			} catch (NumberFormatException e) {
				// The pattern accepts a variable reference: "%", a name of at least two word
				// characters that neither starts nor ends with "_", and an optional "(digits)" or
				// "(%name)" suffix; "%start" and "%list(2)" pass, "%a" and "abc" fail.
				if (startTimeEdit.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
					ok = false;
				else {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			try {
				end = Long.parseLong(endTimeEdit.getText().toString());
				// With start 200 and end 100 this rejects the input; equal values pass.
				if (ok && end < start) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			} catch (NumberFormatException e) {
				if (!endTimeEdit.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

		} else {

			// The id types also need a loaded calendar list, plus a non-empty id field.
			if (calendarAdapter.getCount() == 0 || eventIdEdit.getText().toString().isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}

			String id = eventIdEdit.getText().toString();
			if (type.getValue() == 1) {
				try
				{
					// A numeric event id must not be negative: "42" passes, "-5" fails; text that
					// is not a number must be a variable reference instead.
					if (Long.parseLong(id) < 0)
					{
						Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				catch (NumberFormatException e)
				{
					if (!id.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
						Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
						return false;
					}
				}

			} else {
				// An occurrence id must be two digit runs joined by "#", such as "12#1700000000",
				// or a variable reference.
				if (!id.matches("[0-9]+#[0-9]+") && !id.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

	@Override
	protected int getRequestedTimeout()
	{
		return 30000;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// Creates the calendar cursor loader for loader id 0, the only id passed to initLoader.
		return new CalendarLoader(this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Clears the adapter's cursor when the loader is reset, so the spinner no longer reads
		// from the old cursor.
		calendarAdapter.changeCursor(null);
	}
}
