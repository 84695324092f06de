/*
 * Builds the settings screen for a plugin action that adds a calendar event, and turns the user's
 * entries into the request bundle for the base PluginActivity. setupPluginUi inflates the form,
 * wires each picker and variable button to onClick, fills the reminder method list and asks for
 * READ_CALENDAR. On a fresh start it also copies stored extras back into the fields. The calendar
 * list arrives through a CalendarLoader: onLoadFinished hands its cursor to the spinner adapter
 * and reselects the stored calendar using the extras kept in a field. Dialog callbacks write their
 * results into the text fields as strings, and isInputValid checks the same strings that
 * getBundle, getBlurb and the key lists read.
 */
package com.zenrotro.calendartask.ui;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.calendartask.R;

import colorpicker.ColorDialog;
import app.permission2.PermissionHelper;
import app.permission2.PermissionHost;
import app.plugin.CalendarLoader;
import app.plugin.DateTimeDialog;
import app.plugin.DateTimeListener;
import app.plugin.LabeledValue;
import app.plugin.PluginActivity;
import app.plugin.TimeZoneDialog;
import app.plugin.TimeZoneListener;
import calendar.request.AddEventRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FireAddEvent extends PluginActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DateTimeListener, TimeZoneListener,
		ColorDialog.ColorListener, PermissionHost, ChoiceDialogFragment.ChoiceListener {
	private Spinner calendarSpinner;
	/**
	 * Adapter over the calendar cursor from CalendarLoader; its rows are the spinner's items, so
	 * getSelectedItem returns a Cursor moved to the chosen row.
	 */
	private SimpleCursorAdapter calendarAdapter;
	private EditText startTime;
	private EditText endTime;
	private EditText title;
	private EditText description;
	private EditText location;
	private EditText timezone;
	private EditText available;
	private EditText allDay;
	private EditText color;
	private Spinner reminderSpinner;
	private EditText reminderMinutes;
	/**
	 * Extras passed to setupPluginUi, kept so that onLoadFinished can reselect the stored calendar
	 * once the cursor arrives; null until setupPluginUi assigns it.
	 */
	private Bundle extras;
	/**
	 * Built with this activity as host and returned by getPermissionHelper; request code 1 is
	 * shared by the request in setupPluginUi and the check in onRequestPermissionsResult.
	 */
	private PermissionHelper permissionHelper = new PermissionHelper(this);

	public FireAddEvent() {
		super(AddEventRequest.class);
	}

	/**
	 * Reads the _ID column of the selected row as a decimal string, which getBundle stores; it
	 * needs a selected row, and isInputValid refuses the case where there is none.
	 */
	private String getSelectedCalendarId() {
		Cursor cursor = (Cursor) calendarSpinner.getSelectedItem();
		return Long.toString(cursor.getLong(cursor.getColumnIndex(Calendars._ID)));
	}

	/**
	 * Display name of the selected row, read only by getBlurb.
	 */
	private String getSelectedCalendarName() {
		Cursor cursor = (Cursor) calendarSpinner.getSelectedItem();
		return cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor swaps in the new cursor, closing the previous one, so the spinner is filled
		// before a row is selected below.
		calendarAdapter.changeCursor(cursor);

		if (extras != null && validateBundle(extras)) {
			// An empty or missing calendar extra leaves the spinner on whatever row it already
			// shows.
			String selectedCalendar = extras.getString("com.zenrotro.calendartask.extra.CALENDAR", "");
			if (selectedCalendar.isEmpty())
				return;

			int calendarsTotal = calendarAdapter.getCount();
			for (int i = 0; i < calendarsTotal; ++i) {
				Cursor currCursor = (Cursor) calendarAdapter.getItem(i);
				// newer versions store the calendar id, older ones the display name
				String currCalendar;
				// For example, with a version code of 44 or more a stored "3" matches the row
				// whose _ID is 3; at 43 or below the stored text is compared with display names.
				if (extras.getInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE") > 43)
					currCalendar = Long.toString(currCursor.getInt(currCursor.getColumnIndex(Calendars._ID)));
				else
					currCalendar = currCursor.getString(currCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
				// The first matching row wins and ends the search; if no row matches, the
				// selection is left unchanged.
				if (currCalendar.equals(selectedCalendar)) {
					calendarSpinner.setSelection(i);
					return;
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every loader id gets the same calendar query; this class only ever starts id 0.
		return new CalendarLoader(this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops reading rows the loader is releasing.
		calendarAdapter.changeCursor(null);
	}

	@Override
	public void onDateTimeSet(boolean start, long time) {
		// The picker reports milliseconds and the field stores whole seconds, truncated:
		// 1700000000999 becomes "1700000000". The flag matches the newInstance(true) or
		// newInstance(false) call in onClick.
		if (start)
			startTime.setText(Long.toString(time / 1000L));
		else
			endTime.setText(Long.toString(time / 1000L));
	}

	@Override
	public void onTimeZoneSelected(String tzId) {
		timezone.setText(tzId);
	}

	@Override
	public void setColor(int purpose, int color) {
		// Formats as lowercase hex padded to six digits: 0x00ff8800 gives "#ff8800" and 0x0000ff
		// gives "#0000ff". A value with alpha bits set keeps all eight digits, so 0xffff8800 gives
		// "#ffff8800". The purpose argument is not read.
		String hexColor = String.format("#%06x", color);
		this.color.setText(hexColor);
	}

	@Override
	public void onChoice(int which, boolean value) {
		// Any id other than availableButton is treated as the all-day choice; the answer is stored
		// as the text "true" or "false".
		if (which == R.id.availableButton)
			available.setText(Boolean.toString(value));
		else
			allDay.setText(Boolean.toString(value));
	}

	@Override
	protected String getBlurb() {
		// Fills the blurb_add_event format with the title text and the selected calendar's display
		// name.
		return getString(R.string.blurb_add_event, title.getText().toString(), getSelectedCalendarName());
	}

	@Override
	protected Bundle getBundle() {
		// Every field is passed as its raw text, so variables and empty strings go through
		// unchanged; the reminder method is the selected LabeledValue's int, -1 for none.
		return AddEventRequest.newAddEventBundle(startTime.getText().toString(), endTime.getText().toString(),
				getSelectedCalendarId(), title.getText().toString(), timezone.getText().toString(),
				description.getText().toString(), location.getText().toString(), allDay.getText().toString(),
				available.getText().toString(), color.getText().toString(),
				((LabeledValue) reminderSpinner.getSelectedItem()).getValue(),
				reminderMinutes.getText().toString());
	}

	@Override
	protected List<String> getRelevantVariables() {
		List<String> labels = new ArrayList<>();
		// %ctevid is always offered; %ctremid only when a reminder method other than none (-1) is
		// chosen.
		labels.add("%ctevid\n" +
				getString(R.string.ctevid_title) + "\n");
		int rem_method = ((LabeledValue) reminderSpinner.getSelectedItem()).getValue();
		if (rem_method != -1)
			labels.add("%ctremid\n" +
					getString(R.string.ctremid_title) + "\n");

		return labels;
	}

	@Override
	protected List<String> getReplaceKeys() {
        // Optional keys appear only when their field is non-empty, while title, timezone, end and
        // start are always listed; isInputValid also refuses those four when empty. With only the
        // required fields filled, the list has four entries.
        List<String> strings = new ArrayList<>();
		if (!available.getText().toString().isEmpty())
			strings.add("com.zenrotro.calendartask.extra.AVAILABLE");
		if (!allDay.getText().toString().isEmpty())
			strings.add("com.zenrotro.calendartask.extra.ALL_DAY");
		if (!description.getText().toString().isEmpty())
			strings.add("com.zenrotro.calendartask.extra.DESCRIPTION");
		if (!location.getText().toString().isEmpty())
			strings.add("com.zenrotro.calendartask.extra.LOCATION");
		if (!color.getText().toString().isEmpty())
			strings.add("com.zenrotro.calendartask.extra.COLOR");
		if (!reminderMinutes.getText().toString().isEmpty())
			strings.add("com.zenrotro.calendartask.extra.REM_MINUTES");
		strings.add("com.zenrotro.calendartask.extra.TITLE");
		strings.add("com.zenrotro.calendartask.extra.TIMEZONE");
		strings.add("com.zenrotro.calendartask.extra.END");
		strings.add("com.zenrotro.calendartask.extra.START");

		return strings;
	}

	@Override
	public void onClick(View v) {
		// Picker buttons open a dialog whose result comes back through setColor, onDateTimeSet,
		// onTimeZoneSelected or onChoice. Every other view registered with this listener, that is
		// each variable button, falls to the default branch and opens the variables dialog for its
		// own id.
		switch (v.getId()) {
			case R.id.colorButton:
				ColorDialog.pickColor(this, 1);
				break;
			case R.id.startButton:
				DateTimeDialog.newInstance(true).show(getFragmentManager(), DateTimeDialog.TAG);
				break;
			case R.id.endButton:
				DateTimeDialog.newInstance(false).show(getFragmentManager(), DateTimeDialog.TAG);
				break;
			case R.id.tzButton:
				new TimeZoneDialog().show(getFragmentManager(), TimeZoneDialog.TAG);
				break;
			case R.id.alldayButton:
			case R.id.availableButton:
				// The button id is handed to the dialog; onChoice compares the returned which
				// against availableButton to pick the field.
				ChoiceDialogFragment.newInstance(v.getId()).show(getFragmentManager(), ChoiceDialogFragment.TAG);
				break;
			default:
				showVariablesDialog(v.getId());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only answers to the READ_CALENDAR request made with code 1 in setupPluginUi are handled.
		if (requestCode != 1)
			return;

		// Any denied permission leaves the calendar list unloaded; an empty result array passes
		// the loop and starts the loader.
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED)
				return;
		}

		// Starts the calendar query whose cursor reaches onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void setupPluginUi(Bundle savedInstanceState, Bundle extras) {
		setContentView(R.layout.activity_fire_add_event);

		calendarSpinner = (Spinner) findViewById(R.id.spinnerCalendar);
		calendarAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
				new String[]{Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME},
				new int[]{android.R.id.text1}, 0);
		// Replaces the binding for column 0 so each row shows "display name - account name", e.g.
		// "Work - main". When the account name is empty or equals the display name, only the
		// display name is shown. Returning false for other columns leaves them to the adapter's
		// own binding.
		calendarAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@SuppressLint("SetTextI18n")
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == 0) {
					TextView textView = (TextView) view;
					String name = cursor.getString(cursor.getColumnIndex(Calendars.ACCOUNT_NAME));
					String title = cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
					if (TextUtils.isEmpty(name) || title.equals(name))
						textView.setText(cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
					else
						textView.setText(title + " - " + name);
					return true;
				} else
					return false;
			}
		});
		calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarSpinner.setAdapter(calendarAdapter);
		ImageButton startButton = (ImageButton) findViewById(R.id.startButton);
		startButton.setOnClickListener(this);
		startTime = (EditText) findViewById(R.id.editTextStart);
		ImageButton endButton = (ImageButton) findViewById(R.id.endButton);
		endButton.setOnClickListener(this);
		endTime = (EditText) findViewById(R.id.editTextEnd);
		title = (EditText) findViewById(R.id.editTextTitle);
		description = (EditText) findViewById(R.id.editTextDesc);
		location = (EditText) findViewById(R.id.editTextLocation);
		timezone = (EditText) findViewById(R.id.editTextTimezone);
		// Defaults to the device's zone ID; stored extras below overwrite it on a fresh start.
		timezone.setText(TimeZone.getDefault().getID());
		ImageButton tzButton = (ImageButton) findViewById(R.id.tzButton);
		tzButton.setOnClickListener(this);
		available = (EditText) findViewById(R.id.editTextAvailability);
		allDay = (EditText) findViewById(R.id.editTextAllDay);
		color = (EditText) findViewById(R.id.editTextColor);
		reminderMinutes = (EditText) findViewById(R.id.editTextReminderMinutes);
		reminderSpinner = (Spinner) findViewById(R.id.spinnerReminder);

		ImageButton colorButton = (ImageButton) findViewById(R.id.colorButton);
		colorButton.setOnClickListener(this);

		ImageButton minutesVar = (ImageButton) findViewById(R.id.minutesVar);
		minutesVar.setOnClickListener(this);
		// Each variable button is passed to linkButtonToText together with its field, and is also
		// registered with this listener, so its click reaches the default branch of onClick.
		linkButtonToText(minutesVar, reminderMinutes);
		ImageButton startVar = (ImageButton) findViewById(R.id.startButtonVar);
		linkButtonToText(startVar, startTime);
		startVar.setOnClickListener(this);
		ImageButton endVar = (ImageButton) findViewById(R.id.endButtonVar);
		linkButtonToText(endVar, endTime);
		endVar.setOnClickListener(this);
		ImageButton titleVar = (ImageButton) findViewById(R.id.titleButtonVar);
		linkButtonToText(titleVar, title);
		titleVar.setOnClickListener(this);
		ImageButton descButtonVar = (ImageButton) findViewById(R.id.descButtonVar);
		linkButtonToText(descButtonVar, description);
		descButtonVar.setOnClickListener(this);
		ImageButton locationButtonVar = (ImageButton) findViewById(R.id.locationButtonVar);
		linkButtonToText(locationButtonVar, location);
		locationButtonVar.setOnClickListener(this);
		ImageButton tzButtonVar = (ImageButton) findViewById(R.id.timezoneButtonVar);
		linkButtonToText(tzButtonVar, timezone);
		tzButtonVar.setOnClickListener(this);
		ImageButton colorButtonVar = (ImageButton) findViewById(R.id.colorButtonVar);
		linkButtonToText(colorButtonVar, color);
		colorButtonVar.setOnClickListener(this);
		ImageButton alldayVar = (ImageButton) findViewById(R.id.alldayButtonVar);
		linkButtonToText(alldayVar, allDay);
		alldayVar.setOnClickListener(this);
		ImageButton availableVar = (ImageButton) findViewById(R.id.availableButtonVar);
		linkButtonToText(availableVar, available);
		availableVar.setOnClickListener(this);
		// These two open the true/false choice dialog rather than the variables dialog.
		findViewById(R.id.alldayButton).setOnClickListener(this);
		findViewById(R.id.availableButton).setOnClickListener(this);

		// The none entry uses -1, which getRelevantVariables and isInputValid test for; the others
		// are the CalendarContract reminder method constants.
		LabeledValue[] methods = {new LabeledValue(getString(R.string.method_none), -1),
				new LabeledValue(getString(R.string.method_default), CalendarContract.Reminders.METHOD_DEFAULT),
				new LabeledValue(getString(R.string.method_alert), CalendarContract.Reminders.METHOD_ALERT),
				new LabeledValue(getString(R.string.method_sms), CalendarContract.Reminders.METHOD_SMS),
				new LabeledValue(getString(R.string.method_email), CalendarContract.Reminders.METHOD_EMAIL)
		};
		ArrayAdapter<LabeledValue> arrayAdapter = new ArrayAdapter<LabeledValue>(this,
				android.R.layout.simple_list_item_1, methods);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		reminderSpinner.setAdapter(arrayAdapter);

		// If requestMissing returns true, the loader starts here; otherwise the start waits for
		// onRequestPermissionsResult with code 1.
		Map<String, Integer> permissions = new HashMap<>();
		permissions.put(android.Manifest.permission.READ_CALENDAR, R.string.reason_read_calendar);
		if (permissionHelper.requestMissing(permissions, 1))
			getLoaderManager().initLoader(0, null, this);

		// Kept for onLoadFinished, which can run after this method returns.
		this.extras = extras;

		// Fields are filled from the stored extras only on a fresh launch with a bundle that
		// validateBundle accepts. Description and location fall back to an empty string, and the
		// reminder method falls back to -1, the none entry.
		if (savedInstanceState == null && validateBundle(extras)) {
			startTime.setText(extras.getString("com.zenrotro.calendartask.extra.START"));
			endTime.setText(extras.getString("com.zenrotro.calendartask.extra.END"));
			timezone.setText(extras.getString("com.zenrotro.calendartask.extra.TIMEZONE"));
			title.setText(extras.getString("com.zenrotro.calendartask.extra.TITLE"));
			description.setText(extras.getString("com.zenrotro.calendartask.extra.DESCRIPTION", ""));
			location.setText(extras.getString("com.zenrotro.calendartask.extra.LOCATION", ""));
			available.setText(extras.getString("com.zenrotro.calendartask.extra.AVAILABLE"));
			allDay.setText(extras.getString("com.zenrotro.calendartask.extra.ALL_DAY"));
			color.setText(extras.getString("com.zenrotro.calendartask.extra.COLOR"));
			reminderSpinner.setSelection(LabeledValue.findPosition(arrayAdapter,
					extras.getInt("com.zenrotro.calendartask.extra.REM_METHOD", -1)));
			reminderMinutes.setText(extras.getString("com.zenrotro.calendartask.extra.REM_MINUTES"));
		}

	}

	/**
	 * Checks run in order; the first failure shows the invalid_input toast and returns false.
	 */
	@Override
	public boolean isInputValid() {
		// reject empty required fields or when no calendar is available
		if (startTime.getText().toString().isEmpty() || endTime.getText().toString().isEmpty()
				|| calendarAdapter.getCount() == 0 || title.getText().toString().isEmpty()
				|| timezone.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		// start and end are either plain numbers or variables; the end may not precede a numeric start
		boolean isStartTimePureInt = true;
		long tmpStartTime = 0, tmpEndTime = 0;
		// A value counts as a variable if it matches this pattern: a % followed by a name of two
		// or more word characters that neither starts nor ends with an underscore, optionally
		// followed by a bracketed number or a bracketed variable. "%date", "%arr(2)" and
		// "%arr(%idx)" pass, while "%a" and "%_x" fail. The same pattern is reused for the fields
		// below.
		try {
			tmpStartTime = Long.parseLong(startTime.getText().toString());
		} catch (NumberFormatException e) {
			isStartTimePureInt = false;
			if (!startTime.getText().toString()
					.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		try {
			tmpEndTime = Long.parseLong(endTime.getText().toString());
			// Order is checked only when both values are plain numbers: start 100 with end 50
			// fails, while end 100 with start "%t1" passes unchecked.
			if (isStartTimePureInt && tmpEndTime < tmpStartTime) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (NumberFormatException e) {
			if (!endTime.getText().toString()
					.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// check if timezone is in timezone list
		String[] availableZoneIds = TimeZone.getAvailableIDs();
		// The timezone must exactly equal one of the IDs Java knows, case included, or else pass
		// the variable pattern; that second test runs after the calendar check.
		boolean isTzCorrect = false;
		for (String availableZoneId : availableZoneIds) {
			if (availableZoneId.equals(timezone.getText().toString())) {
				isTzCorrect = true;
				break;
			}
		}

		// validate calendar list
		if (calendarSpinner.getSelectedItem() == null) {
			// getSelectedCalendarId and getSelectedCalendarName cast the selected item, so a
			// missing selection is refused here.
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		// validate timezone regex
		if (!isTzCorrect && !timezone.getText().toString()
				.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		// The selected LabeledValue's int: -1 for none, otherwise a reminder method constant.
		int method = ((LabeledValue) reminderSpinner.getSelectedItem()).getValue();
		// validate reminder mins when method not none
		if (method != -1) {
			if (reminderMinutes.getText().toString().isEmpty()) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}

			// Minutes must fit in an int or be a variable; with method none, the minutes field is
			// not checked at all.
			try {
				Integer.parseInt(reminderMinutes.getText().toString());
			} catch (NumberFormatException e) {
				if (!reminderMinutes.getText().toString()
						.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}

		// validate available and allday
		if (!available.getText().toString().isEmpty()
				&& !available.getText().toString().equalsIgnoreCase("true")
				&& !available.getText().toString().equalsIgnoreCase("false")) {
			// Reached only for non-empty text other than "true" or "false" in any case ("TRUE" is
			// already accepted); such text must be a variable.
			if (!available.getText().toString()
					.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// Same rule as for availability: empty, true or false in any case, or a variable.
		if (!allDay.getText().toString().isEmpty()
				&& !allDay.getText().toString().equalsIgnoreCase("true")
				&& !allDay.getText().toString().equalsIgnoreCase("false")) {
			if (!allDay.getText().toString()
					.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}

	@Override
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	/**
	 * Fixed value of 30000 handed to the base class, the same as in FireAddReminder.
	 */
	@Override
	protected int getRequestedTimeout() {
		return 30000;
	}
}
