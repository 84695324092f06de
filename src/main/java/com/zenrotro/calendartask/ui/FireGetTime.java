/*
 * Builds the settings screen for a request that yields a time for a chosen day. The day is picked
 * either as an offset on a slider or as free text that may be an integer or a variable. Slider
 * progress 0..730 maps to offsets -365..+365 by subtracting 365, and the label, the blurb and the
 * bundle all use that same mapping. The active mode is read from whether customDayInput is
 * visible: swapButton flips it, onSaveInstanceState stores it, and setupPluginUi restores it from
 * saved state or from an existing request's extras.
 */
package com.zenrotro.calendartask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.calendartask.R;

import calendar.request.GetTimeRequest;

import app.plugin.PluginActivity;

import app.util.PluginUtils;

import java.util.ArrayList;
import java.util.List;

public class FireGetTime extends PluginActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	
	/**
	 * increaseButton and decreaseButton step the slider by one day each, and swapButton toggles
	 * between slider mode and custom text mode.
	 */
	private ImageButton				increaseButton, decreaseButton, swapButton;
	private SeekBar					daySeekBar;
	private EditText				customDayInput;
	private TextView				dayLabel;
	private EditText				variableInput;
	/**
	 * userLayout holds the slider controls and is visible exactly when customDayInput is hidden,
	 * because every mode switch sets both together.
	 */
	private RelativeLayout			userLayout;
	/**
	 * timeButton is the variable button for customDayInput and is shown only in custom mode when
	 * swapButton is used.
	 */
	private ImageButton				timeButton;
	
	
	public FireGetTime () {
		super ( GetTimeRequest.class );
	}
	
	
	@Override
	protected int getRequestedTimeout () {
		return 10000;
	}
	
	
	@Override
	protected String getBlurb () {
		if ( customDayInput.getVisibility() == View.VISIBLE )
			return getString ( R.string.blurb_get_time,
			                    customDayInput.getText().toString() );
			                    
		// For example, progress 360 gives offset -5, so the default branch uses days_ago with 5,
		// and progress 368 uses in_days with 3.
		int offset = daySeekBar.getProgress() - 365;
		switch ( offset ) {
			case - 1:
				return getString ( R.string.blurb_get_time,
				                   getString ( R.string.yesterday ) );
			case 0:
				return getString ( R.string.blurb_get_time,
				                   getString ( R.string.today ) );
			case 1:
				return getString ( R.string.blurb_get_time,
				                   getString ( R.string.tomorrow ) );
			case 2:
				return getString ( R.string.blurb_get_time,
				                   getString ( R.string.after_tomorrow ) );
			default:
				if ( offset < 0 )
					return getString ( R.string.blurb_get_time,
					                   getString ( R.string.days_ago,
					                           - offset ) );
				else
					return getString ( R.string.blurb_get_time,
					                   getString ( R.string.in_days,
					                           offset ) );
		}
	}
	
	
	@Override
	protected Bundle getBundle () {
		// Custom mode passes the text unchanged so it can carry a variable, while slider mode
		// passes the signed offset as a decimal string such as "-5".
		if ( customDayInput.getVisibility() == View.VISIBLE )
			return GetTimeRequest.newGetTimeBundle (
			               customDayInput.getText().toString(),
			               variableInput.getText().toString() );
		else
			return GetTimeRequest.newGetTimeBundle (
			               Integer.toString ( daySeekBar.getProgress() - 365 ),
			               variableInput.getText().toString() );
	}
	
	
	@Override
	protected List<String> getRelevantVariables () {
		List<String> ret = new ArrayList<String>();
		
		// An empty variable field falls back to the name cttime; each entry is "%" plus the name,
		// the title and the description, joined by newlines.
		if ( variableInput.getText().toString().isEmpty() )
			ret.add ( new StringBuilder ( "%" )
			          .append ( "cttime" ).append ( "\n" )
			          .append ( getString ( R.string.cttime_title ) ).append ( "\n" )
			          .append ( getString ( R.string.cttime_desc ) )
			          .toString () );
		else
			ret.add ( new StringBuilder ( "%" )
			          .append ( variableInput.getText().toString() ).append ( "\n" )
			          .append ( getString ( R.string.cttime_title ) ).append ( "\n" )
			          .append ( getString ( R.string.cttime_desc ) )
			          .toString () );
			          
		return ret;
	}
	
	
	@Override
	protected List<String> getReplaceKeys () {
		List<String> ret = new ArrayList<String>();
		ret.add ( "com.zenrotro.calendartask.extra.TIME" );
		return ret;
	}
	
	
	@Override
	public void onClick ( View v ) {
		// The bounds match the slider's max of 730 and min of 0, so a click never requests an
		// out-of-range value; setProgress then fires onProgressChanged, which refreshes dayLabel.
		if ( v == increaseButton ) {
			int offset = daySeekBar.getProgress();
			if ( offset < 730 ) {
				daySeekBar.setProgress ( offset + 1 );
			}// end if
		} else if ( decreaseButton == v ) {
			int offset = daySeekBar.getProgress();
			if ( offset > 0 ) {
				daySeekBar.setProgress ( offset - 1 );
			}// end if
		} else if ( swapButton == v ) { // swap input methods
			// Entering custom mode shows the text field and its variable button and hides the
			// slider, and leaving it does the reverse.
			if ( customDayInput.getVisibility() == View.GONE ) {
				userLayout.setVisibility ( View.GONE );
				customDayInput.setVisibility ( View.VISIBLE );
				timeButton.setVisibility ( View.VISIBLE );
			} else {
				customDayInput.setVisibility ( View.GONE );
				userLayout.setVisibility ( View.VISIBLE );
				timeButton.setVisibility ( View.GONE );
			}// end if
		} else {
			// Among the listeners set here only timeButton reaches this branch, so its id is
			// handed to the variables dialog.
			showVariablesDialog ( v.getId() );
		}// end if
	}
	
	
	@Override
	public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {
		// This uses the same mapping and wording as getBlurb, so the label matches what the blurb
		// will say for the slider.
		int offset = progress - 365;
		switch ( offset ) {
			case - 1:
				dayLabel.setText ( getString ( R.string.yesterday ) );
				break;
			case 0:
				dayLabel.setText ( getString ( R.string.today ) );
				break;
			case 1:
				dayLabel.setText ( getString ( R.string.tomorrow ) );
				break;
			case 2:
				dayLabel.setText ( getString ( R.string.after_tomorrow ) );
				break;
			default:
				if ( offset < 0 )
					dayLabel.setText ( getString ( R.string.days_ago,
					                               - offset ) );
				else
					dayLabel.setText ( getString ( R.string.in_days,
					                               offset ) );
				break;
		}// end switch
	}
	
	
	@Override
	protected void onSaveInstanceState ( Bundle outState ) {
		super.onSaveInstanceState ( outState );
		// The flag is stored as true when custom text mode is active, and setupPluginUi reads the
		// same key on recreation.
		outState.putBoolean ( "user_mode",
		                      customDayInput.getVisibility()
		                      == View.VISIBLE );
	}
	
	
	@Override
	protected void setupPluginUi ( Bundle savedInstanceState, Bundle extras ) {
		setContentView ( R.layout.activity_fire_get_time );
		
		daySeekBar = ( SeekBar ) findViewById ( R.id.seekBar );
		// The max is set before the progress so 365 is not clamped to the default max of 100; the
		// listener is attached afterwards, so this initial value does not pass through
		// onProgressChanged.
		daySeekBar.setMax ( 730 );
		daySeekBar.setProgress ( 365 );
		daySeekBar.setOnSeekBarChangeListener ( this );
		
		customDayInput = ( EditText ) findViewById ( R.id.editTextDay );
		dayLabel = ( TextView ) findViewById ( R.id.textViewDay );
		
		variableInput = ( EditText ) findViewById ( R.id.editTextVariable );
		increaseButton = ( ImageButton ) findViewById ( R.id.imageButtonUp );
		increaseButton.setOnClickListener ( this );
		decreaseButton = ( ImageButton ) findViewById ( R.id.imageButtonDown );
		decreaseButton.setOnClickListener ( this );
		swapButton = ( ImageButton ) findViewById ( R.id.swapButton );
		swapButton.setOnClickListener ( this );
		userLayout = ( RelativeLayout ) findViewById ( R.id.userLayout );
		
		timeButton = ( ImageButton ) findViewById ( R.id.imageButtonTime );
		linkButtonToText ( timeButton, customDayInput );
		timeButton.setOnClickListener ( this );
		
		// Extras are applied only on first creation; after recreation only the mode is reapplied
		// from the saved flag.
		if ( savedInstanceState == null ) {
			if ( validateBundle ( extras ) ) {
				final String time = extras.getString ( "com.zenrotro.calendartask.extra.TIME",
				                    "" );
				variableInput.setText ( extras.getString ( "com.zenrotro.calendartask.extra.VAR" ) );
				try {
					// An integer such as "-5" puts the slider at 360, and the SeekBar clamps
					// results outside 0..730. Anything else, including the empty default when the
					// TIME extra is missing, makes parseInt throw and opens custom mode with that
					// text.
					daySeekBar.setProgress ( Integer.parseInt ( time ) + 365 );
				} catch ( NumberFormatException e ) {
					customDayInput.setText ( time );
					userLayout.setVisibility ( View.GONE );
					customDayInput.setVisibility ( View.VISIBLE );
				}// end try
			}// end if
		} else {
			if ( savedInstanceState.getBoolean ( "user_mode" ) ) {
				userLayout.setVisibility ( View.GONE );
				customDayInput.setVisibility ( View.VISIBLE );
			}// end if
		}// end if
		
	}
	
	
	@Override
	public boolean isInputValid () {
		// In custom mode an integer passes. Otherwise the text must match the variable pattern:
		// "%", then at least two word characters with no underscore at either end, optionally
		// followed by (digits) or (%name). So "%abc" and "%abc(2)" pass, while "%a" fails.
		if ( customDayInput.getVisibility() == View.VISIBLE ) {
			final String text = customDayInput.getText().toString();
			if ( text.isEmpty() ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
			try {
				Integer.parseInt ( text );
			} catch ( NumberFormatException e ) {
				if ( ! text.matches ( "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)" ) ) {
					Toast.makeText ( this, R.string.invalid_input,
					                 Toast.LENGTH_SHORT )
					.show();
					return false;
				}// end if
			}// end try
		}// end if
		
		// The variable name is typed without "%", so the prefix is added before checking. An empty
		// name is accepted, and getRelevantVariables then falls back to cttime.
		if ( ! variableInput.getText().toString().isEmpty() )
			if ( ! PluginUtils.isVariable ( "%" + variableInput.getText() ) ) {
				Toast.makeText ( this, R.string.invalid_input,
				                 Toast.LENGTH_SHORT )
				.show();
				return false;
			}// end if
			
		return true;
	}
	
	
	@Override
	public void onStartTrackingTouch ( SeekBar seekBar ) {
	}
	
	
	@Override
	public void onStopTrackingTouch ( SeekBar seekBar ) {
	}
	
}
