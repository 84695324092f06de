/*
 * Builds the settings screen for a plugin action that adds a reminder to an existing event.
 * setupPluginUi fills the method list and, on a fresh start, restores the event id, method and
 * minutes from the stored extras. isInputValid checks the two text fields, and getBundle passes
 * their raw text with the chosen method to AddReminderRequest. Both variable buttons open the
 * variables dialog through onClick.
 */
package com.zenrotro.calendartask.ui;

import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.calendartask.R;

import app.plugin.LabeledValue;
import app.plugin.PluginActivity;
import calendar.request.AddReminderRequest;

import java.util.ArrayList;
import java.util.List;

public class FireAddReminder extends PluginActivity implements View.OnClickListener {
    private EditText eventIdEdit;
    private Spinner methodSpinner;
    private EditText minutesEdit;

    public FireAddReminder() {
        super(AddReminderRequest.class);
    }

    @Override
    protected String getBlurb() {
        // Fills the blurb_add_reminder format with the event id and minutes text.
        return getString(R.string.blurb_add_reminder, eventIdEdit.getText().toString(),
                minutesEdit.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        return AddReminderRequest.newAddReminderBundle(eventIdEdit.getText().toString(),
                ((LabeledValue) methodSpinner.getSelectedItem()).getValue(),
                minutesEdit.getText().toString());
    }

    @Override
    protected List<String> getRelevantVariables() {
        List<String> labels = new ArrayList<>();
        // Only %ctremid is offered, and always, since this screen has no none method.
        labels.add("%ctremid\n" +
                getString(R.string.ctremid_title) + "\n");

        return labels;
    }

    @Override
    protected List<String> getReplaceKeys() {
        List<String> strings = new ArrayList<>();
        // Both text fields are always listed; isInputValid refuses either one when it is empty.
        strings.add("com.zenrotro.calendartask.extra.EVENT_ID");
        strings.add("com.zenrotro.calendartask.extra.REM_MINUTES");

        return strings;
    }

    @Override
    protected void setupPluginUi(Bundle savedInstanceState, Bundle extras) {
        setContentView(R.layout.activity_fire_add_reminder);
        methodSpinner = (Spinner) findViewById(R.id.spinnerReminder);
        minutesEdit = (EditText) findViewById(R.id.editTextReminderMinutes);
        eventIdEdit = (EditText) findViewById(R.id.editTextEventId);

        ImageButton eventButton = (ImageButton) findViewById(R.id.eventButtonVar);
        linkButtonToText(eventButton, eventIdEdit);
        eventButton.setOnClickListener(this);
        ImageButton minutesButton = (ImageButton) findViewById(R.id.minutesVar);
        minutesButton.setOnClickListener(this);
        linkButtonToText(minutesButton, minutesEdit);

        // Unlike the event screen, there is no none (-1) entry, so the value getBundle sends is
        // always a CalendarContract reminder method.
        LabeledValue[] methods = new LabeledValue[]{
                new LabeledValue(getString(R.string.method_default), CalendarContract.Reminders.METHOD_DEFAULT),
                new LabeledValue(getString(R.string.method_alert), CalendarContract.Reminders.METHOD_ALERT),
                new LabeledValue(getString(R.string.method_sms), CalendarContract.Reminders.METHOD_SMS),
                new LabeledValue(getString(R.string.method_email), CalendarContract.Reminders.METHOD_EMAIL)
        };
        ArrayAdapter<LabeledValue> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, methods);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        methodSpinner.setAdapter(arrayAdapter);

        if (savedInstanceState == null && validateBundle(extras)) {
            // getInt without a default yields 0 when the key is absent; the spinner position comes
            // from LabeledValue.findPosition.
            methodSpinner.setSelection(LabeledValue.findPosition(arrayAdapter,
                    extras.getInt("com.zenrotro.calendartask.extra.REM_METHOD")));
            minutesEdit.setText(extras.getString("com.zenrotro.calendartask.extra.REM_MINUTES"));
            eventIdEdit.setText(extras.getString("com.zenrotro.calendartask.extra.EVENT_ID"));
        }
    }

    @Override
    public boolean isInputValid() {
        if (eventIdEdit.getText().toString().isEmpty()
                || minutesEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The event id only needs to be non-empty. Minutes must parse as an int, e.g. "15" or
        // "-5", or match the same variable pattern as the event screen, e.g. "%mins".
        try {
            Integer.parseInt(minutesEdit.getText().toString());
        } catch (NumberFormatException e) {
            if (!minutesEdit.getText().toString()
                    .matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the two variable buttons use this listener, so every click opens the variables
        // dialog for that button's id.
        showVariablesDialog(v.getId());
    }

    @Override
    protected int getRequestedTimeout() {
        // Same fixed 30000 as FireAddEvent.
        return 30000;
    }
}
