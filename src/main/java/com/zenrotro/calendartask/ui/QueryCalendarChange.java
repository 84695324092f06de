/*
 * Builds the condition settings screen that picks which calendar change to watch: added (0),
 * modified (1) or deleted (2). The chosen value goes into a CalendarChangeRequest bundle and also
 * decides which variables are offered. Finishing without isDontSave schedules
 * CalendarUpdateService jobs.
 */
package com.zenrotro.calendartask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.calendartask.R;
import com.zenrotro.calendartask.services.CalendarUpdateService;

import request.CalendarChangeRequest;

import app.plugin.LabeledValue;
import app.plugin.PluginActivity;

import java.util.ArrayList;
import java.util.List;

public class QueryCalendarChange extends PluginActivity {
	
	
	private Spinner				eventSpinner;
	
	
	public QueryCalendarChange () {
		super ( CalendarChangeRequest.class );
	}
	
	
	@Override
	protected String getBlurb () {
		return getString ( R.string.blurb_monitor_event,
		                   ( ( LabeledValue ) eventSpinner.getSelectedItem() ).getLabel() );
	}
	
	
	@Override
	protected Bundle getBundle () {
		return CalendarChangeRequest.newCalendarChangeBundle ( this,
		        ( ( LabeledValue ) eventSpinner.getSelectedItem() ).getValue() );
	}
	
	
	@Override
	protected List<String> getRelevantVariables () {
		final List<String> ret = new ArrayList<String>();
		// Added (0) and deleted (2) offer %ctcalendar and %ctevents(), while modified (1) offers
		// none. Each entry is a name and a title, each ended by a newline, with no description
		// line.
		final int choice = ( ( LabeledValue ) eventSpinner.getSelectedItem() ).getValue();
		switch ( choice ) {
			case 0:
			case 2:
				ret.add ( new StringBuilder ( "%" )
				          .append ( "ctcalendar" ).append ( "\n" )
				          .append ( getString ( R.string.ctcal_title ) ).append ( "\n" )
				          .toString () );
				          
				ret.add ( new StringBuilder ( "%" )
				          .append ( "ctevents()" ).append ( "\n" )
				          .append ( getString ( R.string.ctevids_title ) ).append ( "\n" )
				          .toString () );
				break;
		}// end switch
		return ret;
	}
	
	
	@Override
	protected void setupPluginUi ( Bundle savedInstanceState, Bundle extras ) {
		setContentView ( R.layout.activity_query_events_changed );
		
		eventSpinner = ( Spinner ) findViewById ( R.id.spinnerEvent );
		
		final LabeledValue[] events = {
			new LabeledValue ( getString ( R.string.added_event ), 0 ),
			new LabeledValue ( getString ( R.string.modified_event ), 1 ),
			new LabeledValue ( getString ( R.string.deleted_event ), 2 )
		};
		// The values 0, 1 and 2 are the ones compared in getRelevantVariables and restored through
		// findPosition below.
		final ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<LabeledValue> (
		    this, android.R.layout.simple_spinner_item, events );
		adapter.setDropDownViewResource ( android.R.layout.simple_spinner_dropdown_item );
		eventSpinner.setAdapter ( adapter );
		
		// On first creation with valid extras, the stored monitor-event int is mapped back to its
		// spinner position.
		if ( savedInstanceState == null )
			if ( validateBundle ( extras ) )
				eventSpinner.setSelection ( LabeledValue.findPosition ( adapter,
				                                                        extras.getInt ( "com.zenrotro.contactstask.extra.MONITOR_EVENT" ) ) );
	}
	
	
	@Override
	public boolean isInputValid () {
		// The spinner always has one of three fixed values selected, so there is nothing to
		// reject.
		return true;
	}
	
	
	@Override
	public void finish () {
		if ( ! isDontSave() ) { // saving the condition starts monitoring
			// The trigger job and then the immediate job are scheduled before super.finish ends
			// the activity.
			CalendarUpdateService.scheduleTriggerJob ( this );
			CalendarUpdateService.scheduleImmediateJob ( this );
		}// end if
		super.finish();
	}
	
}
