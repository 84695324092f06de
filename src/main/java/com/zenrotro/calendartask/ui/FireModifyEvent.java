/*
 * Builds the settings screen for a request that changes an existing calendar event, with one text
 * field per event property. Fields can be typed, filled from pickers, or given variables through
 * per-field variable buttons. The pickers are date-time, time zone, color and a yes/no choice, and
 * their callbacks write text into the matching field. isInputValid checks each field as either a
 * literal or a variable reference. getBundle passes every field's text to ModifyEventRequest, and
 * getReplaceKeys names the extras holding text, listing the optional ones only when filled.
 * setupPluginUi wires the views and, on first creation, refills them from an existing request's
 * extras.
 */
package com.zenrotro.calendartask.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.calendartask.R;

import calendar.request.ModifyEventRequest;

import app.plugin.DateTimeDialog;
import app.plugin.DateTimeListener;
import app.plugin.PluginActivity;
import app.plugin.TimeZoneDialog;
import app.plugin.TimeZoneListener;

import colorpicker.ColorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class FireModifyEvent extends PluginActivity implements View.OnClickListener, DateTimeListener,
																	TimeZoneListener, ColorDialog.ColorListener,
																	ChoiceDialogFragment.ChoiceListener {
	
	
	/**
	 * Holds the event identifier, which isInputValid accepts as a whole number or a variable.
	 */
	private EditText			eventInput;
	/**
	 * startInput and endInput hold whole seconds, as written by onDateTimeSet, or a variable.
	 */
	private EditText			startInput;
	private EditText			endInput;
	private EditText			timezoneInput;
	private EditText			titleInput;
	private EditText			descriptionInput;
	private EditText			locationInput;
	/**
	 * availableInput and allDayInput hold "true" or "false" in any case, a variable, or nothing.
	 */
	private EditText			availableInput;
	private EditText			allDayInput;
	private EditText			colorInput;
	
	
	public FireModifyEvent () {
		super ( ModifyEventRequest.class );
	}
	
	
	@Override
	@SuppressLint ( "SetTextI18n" )
	public void onDateTimeSet ( boolean start, long timeInMills ) {
		// The picker reports milliseconds, and dividing by 1000 keeps whole seconds, so 90500 ms
		// is stored as "90".
		if ( start )
			startInput.setText ( Long.toString ( timeInMills / 1000 ) );
		else
			endInput.setText ( Long.toString ( timeInMills / 1000 ) );
	}
	
	
	@Override
	public void onChoice ( int id, boolean choice ) {
		// Any id other than availableButton fills the all-day field; onClick only ever creates the
		// choice dialog with availableButton or alldayButton.
		if ( id == R.id.availableButton )
			availableInput.setText ( Boolean.toString ( choice ) );
		else
			allDayInput.setText ( Boolean.toString ( choice ) );
	}
	
	
	@Override
	public void setColor ( int dialogId, int argbInt ) {
		// The %06x format pads to at least six hex digits and does not strip alpha: 0x336699
		// becomes "#336699", but 0xFF336699 becomes "#ff336699". dialogId is not read.
		final String value = String.format ( "#%06x", argbInt );
		colorInput.setText ( value );
	}
	
	
	@Override
	protected String getBlurb () {
		return getString ( R.string.blurb_modify_event,
		                   eventInput.getText().toString() );
	}
	
	
	@Override
	protected Bundle getBundle () {
		// The arguments are all positional strings, so the order must follow
		// newModifyEventBundle's parameters; swapping two of them still compiles.
		return ModifyEventRequest.newModifyEventBundle (
		               startInput.getText().toString(),
		               endInput.getText().toString(),
		               eventInput.getText().toString(),
		               titleInput.getText().toString(),
		               timezoneInput.getText().toString(),
		               descriptionInput.getText().toString(),
		               locationInput.getText().toString(),
		               allDayInput.getText().toString(),
		               availableInput.getText().toString(),
		               colorInput.getText().toString() );
	}
	
	
	@Override
	protected List<String> getReplaceKeys () {
		List<String> ret = new ArrayList<String>();
		
		// Optional properties are listed only when their field holds text.
		if ( ! availableInput.getText().toString().isEmpty() )
			ret.add ( "com.zenrotro.calendartask.extra.AVAILABLE" );
			
		if ( ! allDayInput.getText().toString().isEmpty() )
			ret.add ( "com.zenrotro.calendartask.extra.ALL_DAY" );
			
		if ( ! descriptionInput.getText().toString().isEmpty() )
			ret.add ( "com.zenrotro.calendartask.extra.DESCRIPTION" );
			
		if ( ! locationInput.getText().toString().isEmpty() )
			ret.add ( "com.zenrotro.calendartask.extra.LOCATION" );
			
		if ( ! colorInput.getText().toString().isEmpty() )
			ret.add ( "com.zenrotro.calendartask.extra.COLOR" );
			
		// These five are always listed. isInputValid rejects an empty start, end, title or
		// timezone, and an empty event fails both its number parse and the variable pattern.
		ret.add ( "com.zenrotro.calendartask.extra.TITLE" );
		ret.add ( "com.zenrotro.calendartask.extra.TIMEZONE" );
		ret.add ( "com.zenrotro.calendartask.extra.END" );
		ret.add ( "com.zenrotro.calendartask.extra.START" );
		ret.add ( "com.zenrotro.calendartask.extra.EVENT" );
		
		return ret;
	}
	
	
	@Override
	public void onClick ( View w ) {
		// Picker buttons open dialogs that report back through the listener methods. Every other
		// registered button is a per-field variable button handled by the default branch.
		switch ( w.getId() ) {
			case R.id.startButton:
				// true is used for the start button and false for the end button, matching the
				// start flag that onDateTimeSet uses to pick the field.
				DateTimeDialog.newInstance ( true ).show ( getFragmentManager(),
				        DateTimeDialog.TAG );
				break;
			case R.id.endButton:
				DateTimeDialog.newInstance ( false ).show ( getFragmentManager(),
				        DateTimeDialog.TAG );
				break;
			case R.id.tzButton:
				new TimeZoneDialog().show ( getFragmentManager(),
				                            TimeZoneDialog.TAG );
				break;
			case R.id.colorButton:
				ColorDialog.pickColor ( this, 1 );
				break;
			case R.id.alldayButton:
				// The button id is passed as the dialog id so that onChoice can tell which field
				// to fill.
				ChoiceDialogFragment.newInstance ( R.id.alldayButton ).show (
				    getFragmentManager(),
				    ChoiceDialogFragment.TAG );
				break;
			case R.id.availableButton:
				ChoiceDialogFragment.newInstance ( R.id.availableButton ).show (
				    getFragmentManager(),
				    ChoiceDialogFragment.TAG );
				break;
			default:
				showVariablesDialog ( w.getId() );
				break;
		}// end switch
	}
	
	
	@Override
	protected void setupPluginUi ( Bundle savedInstanceState, Bundle extras ) {
		setContentView ( R.layout.activity_fire_modify_event );
		
		eventInput = ( EditText ) findViewById ( R.id.editTextEvent );
		ImageButton b = ( ImageButton ) findViewById ( R.id.startButton );
		b.setOnClickListener ( this );
		
		startInput = ( EditText ) findViewById ( R.id.editTextStart );
		b = ( ImageButton ) findViewById ( R.id.endButton );
		b.setOnClickListener ( this );
		
		endInput = ( EditText ) findViewById ( R.id.editTextEnd );
		titleInput = ( EditText ) findViewById ( R.id.editTextTitle );
		
		descriptionInput = ( EditText ) findViewById ( R.id.editTextDesc );
		locationInput = ( EditText ) findViewById ( R.id.editTextLocation );
		timezoneInput = ( EditText ) findViewById ( R.id.editTextTimezone );
		// The device's default zone is filled in first so a new action starts with a valid id;
		// when editing, the TIMEZONE extra below overwrites it.
		timezoneInput.setText ( TimeZone.getDefault().getID() );
		b = ( ImageButton ) findViewById ( R.id.tzButton );
		b.setOnClickListener ( this );
		
		availableInput = ( EditText ) findViewById ( R.id.editTextAvailability );
		allDayInput = ( EditText ) findViewById ( R.id.editTextAllDay );
		colorInput = ( EditText ) findViewById ( R.id.editTextColor );
		b = ( ImageButton ) findViewById ( R.id.colorButton );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.buttonDateVar );
		// Each variable button is tied to its field through linkButtonToText, and its click
		// reaches showVariablesDialog with the button id.
		linkButtonToText ( b, eventInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.buttonStartVar );
		linkButtonToText ( b, startInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.buttonEndVar );
		linkButtonToText ( b, endInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.titleButtonVar );
		linkButtonToText ( b, titleInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.descButtonVar );
		linkButtonToText ( b, descriptionInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.locationButtonVar );
		linkButtonToText ( b, locationInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.buttonTzVar );
		linkButtonToText ( b, timezoneInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.buttonColorVar );
		linkButtonToText ( b, colorInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.alldayButtonVar );
		linkButtonToText ( b, allDayInput );
		b.setOnClickListener ( this );
		
		b = ( ImageButton ) findViewById ( R.id.availableButtonVar );
		linkButtonToText ( b, availableInput );
		b.setOnClickListener ( this );
		
		// These two buttons open the yes/no dialog instead of the variables dialog, so they are
		// not linked to a field.
		b = ( ImageButton ) findViewById ( R.id.alldayButton );
		b.setOnClickListener ( this );
		b = ( ImageButton ) findViewById ( R.id.availableButton );
		b.setOnClickListener ( this );
		
		// Fields are refilled only on first creation and only when the extras pass validateBundle.
		if ( savedInstanceState == null )
			if ( validateBundle ( extras ) ) {
				eventInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.EVENT" ) );
				startInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.START" ) );
				endInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.END" ) );
				timezoneInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.TIMEZONE" ) );
				titleInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.TITLE" ) );
				// Description and location fall back to empty text when their extras are missing.
				descriptionInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.DESCRIPTION",
				                           "" ) );
				locationInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.LOCATION",
				                        "" ) );
				availableInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.AVAILABLE" ) );
				allDayInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.ALL_DAY" ) );
				colorInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.COLOR" ) );
			}// end if
	}
	
	
	@Override
	public boolean isInputValid () {
		// These four fields must be non-empty; the event field is checked separately below.
		if ( startInput.getText().toString().isEmpty() ||
		        endInput.getText().toString().isEmpty() ||
		        titleInput.getText().toString().isEmpty() ||
		        timezoneInput.getText().toString().isEmpty() ) {
		        	
			Toast.makeText ( this, R.string.invalid_input,
			                 Toast.LENGTH_SHORT )
			.show();
			return false;
		}// end if
		
		try {
			// The event must parse as a long or match the variable pattern; an empty event fails
			// both checks.
			Long.parseLong ( eventInput.getText().toString() );
		} catch ( NumberFormatException e ) { // if we are here - not a number
			if ( ! eventInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {// check
			        // for
			        // variables
			        Toast.makeText ( this, R.string.invalid_input,
			                         Toast.LENGTH_SHORT )
			        .show();
			        return false;
			}// end if
		}// end try
		
		// startNum records whether start is a literal, so the end-before-start check runs only
		// when both are numbers. For example, start 100 with end 50 is rejected, end 100 is
		// accepted, and a variable start passes with any numeric end.
		long start = 0;
		boolean startNum = true;
		try {
			start = Long.parseLong ( startInput.getText().toString() );
		} catch ( NumberFormatException e ) { // must be a variable
			if ( ! startInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
			startNum = false;
		}// end try
		try {
			final long t = Long.parseLong ( endInput.getText().toString() );
			if ( startNum ) // start is num
			        if ( t < start ) {
				        Toast.makeText ( this, R.string.invalid_input,
				                         Toast.LENGTH_SHORT )
				        .show();
				        return false;
			        }// end if
		} catch ( NumberFormatException e ) { // must be a variable
			if ( ! endInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
		}// end try
		// check timezone
		boolean tzok = false;
		// This is an exact, case-sensitive search of the platform's zone ids: "UTC" passes, while
		// "utc" has no "%" and fails the variable pattern too.
		final String mytz = timezoneInput.getText().toString();
		for ( String s : TimeZone.getAvailableIDs() )
			if ( s.equals ( mytz ) ) {
				tzok = true;
				break;
			}// end if
			
		if ( ! tzok ) { // if it is not a valid timezone, still allow if it is a
				// variable
			if ( ! timezoneInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
		}// end if
		// An empty value is allowed because getReplaceKeys then leaves the key out; true or false
		// in any case is accepted, and anything else must be a variable.
		if ( ! availableInput.getText().toString().isEmpty() &&
		        ! availableInput.getText().toString().equalsIgnoreCase ( "true" ) &&
		        ! availableInput.getText().toString().equalsIgnoreCase ( "false" ) ) {
		        	
			if ( ! availableInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
		}// end if
		if ( ! allDayInput.getText().toString().isEmpty() &&
		        ! allDayInput.getText().toString().equalsIgnoreCase ( "true" ) &&
		        ! allDayInput.getText().toString().equalsIgnoreCase ( "false" ) ) {
		        	
			if ( ! allDayInput.getText().toString().matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
		}// end if
		
		return true;
	}
	
	
	@Override
	public void onTimeZoneSelected ( String timezone ) {
		// Writes the id chosen in TimeZoneDialog, and isInputValid still checks it against the
		// available ids.
		timezoneInput.setText ( timezone );
	}
	
}
