/*
 * Lists inbox SMS messages whose body holds a VCALENDAR block, and inserts the ones the user
 * checks as events into a calendar picked from a spinner. Two loaders run side by side. Loader 0
 * queries the SMS inbox and fills smsList with EventCalendar items. Loader 1 queries the calendar
 * provider and fills spinnerCalendar with Calendario items. The import button walks the list and,
 * for each checked item, parses the stored body with Conversioni and inserts one event into the
 * calendar selected at that moment, showing a toast per event.
 */
package it.symeno;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import it.symeno.adapter.EventCalendarAdapter;
import it.symeno.bean.Calendario;
import it.symeno.bean.EventCalendar;
import it.symeno.utils.Conversioni;
import it.symeno.utils.Costanti;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ImportCalendar extends SuperActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private ListView smsList;
	private Button addEvent;
	/**
	 * Set to this activity in init and used as click listener, as the spinner adapter's context
	 * and as the target passed to handleException.
	 */
	ImportCalendar importCalendar;
	private Spinner spinnerCalendar;
	/**
	 * Filled by loader 1 and backing the spinner, so its order matches the calendar query's _id
	 * ordering.
	 */
	ArrayList<Calendario> listaCalendario;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_manager);
		init();
		mostraAdView((LinearLayout)findViewById(R.id.advEventManager));
	}

	private void init() {
		// On API levels above HONEYCOMB_MR2 a message is shown and finish() is requested; finish()
		// does not return early, so the rest of init still runs.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			Toast toast=new Toast(this);
			configura(toast, R.string.function_not_available);
			toast.show();
			finish();
		}
		
		importCalendar=this;
		addEvent=(Button)findViewById(R.id.addCalendarButton);
		addEvent.setOnClickListener(importCalendar);
		smsList=(ListView)findViewById(R.id.smsEventList);
		// Both loaders call back to this activity; onLoadFinished tells them apart by id (0 for
		// SMS, 1 for calendars).
		getSupportLoaderManager().initLoader(0, null, this);
		spinnerCalendar=(Spinner)findViewById(R.id.spinnerCalendarImport);
		getSupportLoaderManager().initLoader(1, null, this);	
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addCalendarButton)
			importaEventi();
	}

	
    private void importaEventi() {
    		try {
			 // Every adapter position is visited and cast to EventCalendar. The first exception
			 // ends the loop, so checked items after a failing one are not imported.
			 for (int i=0; i < smsList.getCount(); i++ ){
				 EventCalendar cal= (EventCalendar)smsList.getItemAtPosition(i);
				 if (cal.isChecked())
					 importaEvento(cal);
			 }
    		}catch (Exception e){
 			  e.printStackTrace();
 			  this.handleException(e, importCalendar);
 		  }
	}

	private void importaEvento(EventCalendar calend) throws ParseException {
		// The calendar id is read from the spinner's current selection for each event. A
		// ParseException from the date conversion propagates to importaEventi before any insert
		// happens.
		Map<String,String> mappaCalendar = Conversioni.convertiSmsBody(calend.getBody());
	    ContentValues values = new ContentValues();
	    values.put(CalendarContract.Events.CALENDAR_ID, ((Calendario)spinnerCalendar.getSelectedItem()).getId());
	    values.put(CalendarContract.Events.TITLE, mappaCalendar.get("SUMMARY"));
	    values.put(CalendarContract.Events.DTSTART, Conversioni.getDateInTimeMillis(mappaCalendar.get("DTSTART")));
	    values.put(CalendarContract.Events.DTEND, Conversioni.getDateInTimeMillis(mappaCalendar.get("DTEND")));
	    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
	    values.put(CalendarContract.Events.EVENT_LOCATION, mappaCalendar.get("LOCATION"));
	    Uri uri=null;
	    Toast toast=new Toast(this);
	    try {
	    	// Up to ECLAIR_MR1 the legacy "calendar" authority is used, on later levels
	    	// "com.android.calendar". Insert failures are caught here, so only this event reports
	    	// an error and the loop continues.
	    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
	    		uri=Uri.parse("content://calendar/events");
	    	else 
	    	uri=Uri.parse("content://com.android.calendar/events");
	    	getContentResolver().insert(uri, values);
	    	configura(toast, String.format(getResources().getString(R.string.event_imported_param), calend.getTitle()));
	    } catch (Exception e){
	    	e.printStackTrace();
	    	configura(toast, R.string.error);
	    }
	    toast.show();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		try {
			// Loader 0 keeps only inbox messages whose body contains both the BEGIN:VCALENDAR and
			// END:VCALENDAR markers. The null projection returns all columns, including "body".
			if (id == 0){
				Uri uri = Uri.parse("content://sms/inbox");
				return new CursorLoader(this, uri,  null , "body like '%BEGIN:VCALENDAR%' and body like '%END:VCALENDAR%'", null, null);
		 } else {
			Uri uri = Uri.parse("content://com.android.calendar/calendars"); 		
			String projections[]={"_id","displayName","name"};
			// The display-name column name depends on the API level. The "selected=1" filter
			// applies only to older levels; newer levels pass an empty selection and so get every
			// calendar.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
				projections=new String[]{"_id","calendar_displayName","name"};
			 
			}
			StringBuffer selection=new StringBuffer("selected=1");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
				selection=new StringBuffer(); 
			
	       CursorLoader curLoader=new CursorLoader(this,uri, projections , selection.toString(), null, " _id COLLATE LOCALIZED ASC");
	       curLoader.startLoading();
	       return curLoader;
		 }
		} catch (Exception e){
			e.printStackTrace();
		}
    	// Reached only when building a loader threw.
    	return null;
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor from the SMS loader is reported to the user; a null cursor from the
		// calendar loader is ignored silently.
		if (cursor == null && loader.getId()==0) {
			Toast.makeText(this, getResources().getString(R.string.function_not_available), Toast.LENGTH_SHORT).show();
			return;
		} else if (cursor == null)
			return;
		
		if (loader.getId() == 0){
			ArrayList<EventCalendar> listaEventi = new ArrayList<EventCalendar>();
			 if (cursor != null){
				 for (int i=0; i < cursor.getCount() ; i++){
					 cursor.moveToPosition(i);
					 EventCalendar calendar = new EventCalendar();
					 String bodyCalendar = cursor.getString(cursor.getColumnIndex("body"));
					Map<String,String> mappaCalendar = new HashMap<String,String>();
					// Each line is split at ':' and only the first two parts are kept. For
					// example, "SUMMARY:Meeting" maps SUMMARY to Meeting, while "LOCATION:a:b"
					// keeps just "a". Lines without a colon are skipped, and a repeated key keeps
					// its last value.
					StringTokenizer st = new StringTokenizer(bodyCalendar,Costanti.newline);
					while(st.hasMoreElements()){
						String vals[]=st.nextToken().split(":");
						if (vals.length>1)
							mappaCalendar.put(vals[0], vals[1]);
					}
					 calendar.setDateStart(mappaCalendar.get("DTSTART"));
					 calendar.setDateEnd(mappaCalendar.get("DTEND"));
					 calendar.setTitle(mappaCalendar.get("SUMMARY"));
					 calendar.setEventLocation(mappaCalendar.get("LOCATION"));
					 calendar.setBody(bodyCalendar);
					 // Messages without a SUMMARY line are dropped, so they never appear in the
					 // list.
					 if (calendar.getTitle() != null)
						 listaEventi.add(calendar);
				 }
			 }
			 if (listaEventi.size()==0){
				 Toast toast=new Toast(this);
				 configura(toast, R.string.no_sms_vcalendar);
				 toast.show();
			 }
			// A new adapter replaces the previous one on every delivery, even when the list is
			// empty.
			EventCalendarAdapter adapter = new EventCalendarAdapter(this, R.id.contactEntryText,listaEventi);
			smsList.setAdapter(adapter);
		 }
		if (loader.getId() == 1){
			 ArrayList<Calendario> listaCal = new ArrayList<Calendario>();
			 if (cursor != null){
				 for (int i=0; i < cursor.getCount() ; i++){
					 cursor.moveToPosition(i);
					 Calendario cal = new Calendario();
					 // Columns 0 and 1 follow the projection order in onCreateLoader: _id, then
					 // the display name.
					 cal.setId(cursor.getString(0));
					 cal.setDisplayName(cursor.getString(1));
					 StringBuffer stb= new StringBuffer();
					 for (int y=0; y < cursor.getColumnNames().length ; y++){
						 stb.append(cursor.getColumnName(y)).append(":").append(cursor.getString(y)).append(";");
					 }
					 listaCal.add(cal);
				 }
			 }
			 listaCalendario = listaCal;
			 ArrayAdapter<Calendario> dataAdapter = new ArrayAdapter<Calendario>(importCalendar, R.layout.spinner_item, listaCalendario);
			 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 spinnerCalendar.setAdapter(dataAdapter);
		}
	}
	

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

}
