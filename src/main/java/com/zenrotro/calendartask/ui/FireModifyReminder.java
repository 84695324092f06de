/*
 * Builds the settings screen for a request that changes an existing reminder, using a reminder id
 * field, a minutes field and a spinner of delivery methods. Each text field has a variable button
 * that opens the variables dialog. Spinner items are LabeledValue pairs whose value is a
 * CalendarContract.Reminders method constant. getBundle sends that value, and when an existing
 * request is edited, findPosition maps the stored method back to a spinner position.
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

import calendar.request.ModifyReminderRequest;

import app.plugin.LabeledValue;
import app.plugin.PluginActivity;

import java.util.ArrayList;
import java.util.List;

public class FireModifyReminder extends PluginActivity implements View.OnClickListener {
	
	
	private EditText				reminderIdInput;
	private EditText				minutesInput;
	/**
	 * methodSpinner must hold only LabeledValue items, because getBundle casts the selected item
	 * to LabeledValue.
	 */
	private Spinner				methodSpinner;
	
	
	public FireModifyReminder () {
		super ( ModifyReminderRequest.class );
	}
	
	
	@Override
	protected String getBlurb () {
		return getString ( R.string.blurb_modify_reminder,
		                   reminderIdInput.getText().toString(),
		                   minutesInput.getText().toString() );
	}
	
	
	@Override
	protected Bundle getBundle () {
		return ModifyReminderRequest.newModifyReminderBundle (
		               reminderIdInput.getText().toString(),
		               ( ( LabeledValue ) methodSpinner.getSelectedItem() ).getValue(),
		               minutesInput.getText().toString() );
	}
	
	
	@Override
	protected List<String> getReplaceKeys () {
		List<String> ret = new ArrayList<String>();
		// The method is an int taken from the spinner with no free text, so only the id and
		// minutes are listed as replace keys.
		ret.add ( "com.zenrotro.calendartask.extra.REMINDER_ID" );
		ret.add ( "com.zenrotro.calendartask.extra.REM_MINUTES" );
		return ret;
	}
	
	
	@Override
	protected void setupPluginUi ( Bundle savedInstanceState, Bundle extras ) {
		setContentView ( R.layout.activity_fire_modify_reminder );
		
		methodSpinner = ( Spinner ) findViewById ( R.id.spinnerReminder );
		minutesInput = ( EditText ) findViewById ( R.id.editTextReminderMinutes );
		reminderIdInput = ( EditText ) findViewById ( R.id.editTextReminder );
		
		ImageButton v = ( ImageButton ) findViewById ( R.id.reminderButtonVar );
		linkButtonToText ( v, reminderIdInput );
		v.setOnClickListener ( this );
		v = ( ImageButton ) findViewById ( R.id.minutesVar );
		v.setOnClickListener ( this );
		linkButtonToText ( v, minutesInput );
		
		final LabeledValue[] methods = {
			new LabeledValue ( getString ( R.string.method_default ),
			                   CalendarContract.Reminders.METHOD_DEFAULT ),
			new LabeledValue ( getString ( R.string.method_alert ),
			                   CalendarContract.Reminders.METHOD_ALERT ),
			new LabeledValue ( getString ( R.string.method_sms ),
			                   CalendarContract.Reminders.METHOD_SMS ),
			new LabeledValue ( getString ( R.string.method_email ),
			                   CalendarContract.Reminders.METHOD_EMAIL )
		};
		
		// The adapter is set on the spinner before the extras are read, so findPosition can search
		// it for the stored method.
		ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<LabeledValue> (
		    this, android.R.layout.simple_list_item_1, methods );
		adapter.setDropDownViewResource ( android.R.layout.simple_dropdown_item_1line );
		methodSpinner.setAdapter ( adapter );
		
		if ( savedInstanceState == null ) {
			if ( validateBundle ( extras ) ) {
				// The stored REM_METHOD int is turned into the index of the matching LabeledValue
				// in the adapter.
				methodSpinner.setSelection ( LabeledValue.findPosition (
				                                 adapter,
				                                 extras.getInt ( "com.zenrotro.calendartask.extra.REM_METHOD" ) ) );
				                                 
				minutesInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.REM_MINUTES" ) );
				reminderIdInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.REMINDER_ID" ) );
			}// end if
		}// end if
	}
	
	
	@Override
	public boolean isInputValid () {
		// The reminder id only has to be non-empty. Minutes must be an integer or a variable, so
		// "10" and "%mins" pass while "ten" fails.
		if ( reminderIdInput.getText().toString().isEmpty() ||
		        minutesInput.getText().toString().isEmpty() ) {
		        	
			Toast.makeText ( this, R.string.invalid_input,
			                 Toast.LENGTH_SHORT )
			.show();
			return false;
		}// end if
		try {
			Integer.parseInt ( minutesInput.getText().toString() );
		} catch ( NumberFormatException e ) {
			if ( ! minutesInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
		}// end try
		return true;
	}
	
	
	@Override
	public void onClick ( View v ) {
		// Both variable buttons end up here, and their ids select the linked field for the
		// variables dialog.
		showVariablesDialog ( v.getId() );
	}
	
}
