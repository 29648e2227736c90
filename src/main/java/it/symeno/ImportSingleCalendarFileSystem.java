/*
 * Imports one calendar event from the file handed to the activity through its launching intent,
 * into a calendar the user picks. onCreate fills a spinner with the display names of the device
 * calendars. The import button asks for confirmation, then AsyncImport reads the whole intent data
 * stream and parses it with Conversioni.convertiSmsBody into a key/value map. It inserts one event
 * from SUMMARY, LOCATION, DESCRIPTION, DTSTART and DTEND into the calendar whose display name
 * matches the spinner selection. Failures are stored in the shared exception field, which
 * onPostExecute reads to pick between a toast, the general handler, or a thank-you dialog.
 */
package it.symeno;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import it.symeno.exception.MyException;
import it.symeno.utils.Conversioni;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("DefaultLocale") @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public class ImportSingleCalendarFileSystem extends SuperActivity implements View.OnClickListener 
{
	/**
	 * Written by onCreate and doInBackground and read by onPostExecute; each import resets it to
	 * null first.
	 */
	private Exception exception;
	private Button restoreButton;
	private Spinner spinnerCalendar;
	AsyncImport asyncImport;
	ImportSingleCalendarFileSystem importSingleCalendarFileSystem;
	/**
	 * counter and totaleEventi are progress counts: an import sets the total to 1 and counter to 1
	 * after a successful insert.
	 */
	int counter=0;
	int totaleEventi=0;	
	AlertDialog alert;
	ProgressDialog progressDialog;
	File fileCsv;
	private Context context;
	/**
	 * Column order here must match the PROJECTION_*_INDEX constants below; changing one requires
	 * changing the other.
	 */
	public static final String[] EVENT_PROJECTION = new String[] 
	{
	    Calendars._ID,                           // 0
	    Calendars.ACCOUNT_NAME,                  // 1
	    Calendars.CALENDAR_DISPLAY_NAME,         // 2
	    Calendars.OWNER_ACCOUNT                  // 3
	};	
	  // The indices for the projection array above.
	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
	private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		importSingleCalendarFileSystem = this;
		loadInterstitial();
		// Layout errors are routed to handleException, and the ad and spinner setup below still
		// run afterwards.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.import_single_event_manager);		
			init();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.exception=e;
			handleException(e, this.importSingleCalendarFileSystem);
		}
		LinearLayout advImporEventManager =(LinearLayout) findViewById(R.id.advImporEventManager);
		mostraAdView(advImporEventManager);
		// creaBuilder builds its dialog on this context; clicks only arrive after onCreate, so it
		// is set by then.
		context=this;	
		
		try
		{
			spinnerCalendar = (Spinner) findViewById(R.id.spinnerCalendarImport);
			
			List<String> list = new ArrayList<String>();
			
			ContentResolver cr = getContentResolver();
			  
	        // An empty selection with no arguments returns every calendar. Only display names are
	        // kept, so two calendars with the same name show twice and getCalendarId picks the
	        // first match.
	        Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
	                "" ,
	                new String[] { },
	                null);
	
	        while (cur.moveToNext()) 
	        { 
	    	    list.add(cur.getString(PROJECTION_DISPLAY_NAME_INDEX));
	        }
	        cur.close();
	        
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCalendar.setAdapter(dataAdapter);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.exception=e;
			handleException(e, this.importSingleCalendarFileSystem);
		}
		
	}
	private void init() 
	{
		restoreButton = (Button) findViewById(R.id.importButton);
		restoreButton.setOnClickListener(this);
	}
	
	public AlertDialog.Builder creaBuilder() 
	{
		// Not cancelable, so the user must answer. Only Yes starts the import; No just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage(R.string.question_import).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	    {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	        	   // A new task is created on each confirmation because an AsyncTask instance can
	        	   // be executed only once.
	        	   asyncImport = new AsyncImport();
	        	   asyncImport.execute();
	           }
	       }).setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           }
	       });
	    return builder;
	}
	@Override
	public void onClick(View v) 
	{
		if (v.getId()==R.id.importButton)
		{
			alert = creaBuilder().create();
			alert.show();
		}
	}

	/**
	 * Null or empty input gives 0. A value without a trailing Z is parsed in the device's default
	 * zone. A value ending in Z, such as the form yyyyMMddTHHmmssZ, uses a literal-Z pattern read
	 * as UTC.
	 */
	public long getDateInTimeMillis(String source) throws ParseException
	{
		if (source==null)
			return 0;
		if (source.isEmpty())
			return 0;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		if (source.endsWith("Z"))
		{
			formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return formatter.parse(source).getTime();
	}

	 /**
	  * Joins every line with "\n", so the result always ends with a newline and original line
	  * endings are normalised; the reader is closed even if reading fails.
	  */
	 String readFile(BufferedReader reader ) throws IOException
	 {
		  String         line = null;
		  StringBuilder  stringBuilder = new StringBuilder();
		  String         ls = "\n";
		  try
		  {
			  while( ( line = reader.readLine() ) != null ) 
			  {
			      stringBuilder.append( line );
			      stringBuilder.append( ls );
			  }
		  }
		  finally
		  {
			  reader.close();
		  }
		  return stringBuilder.toString();
	 }
	
	/**
	 * Matches the spinner's selected display name and returns the _id of the first matching row,
	 * or 0 when none matches.
	 */
	long getCalendarId()
	{
        ContentResolver cr = getContentResolver();
        Uri uri = Calendars.CONTENT_URI;   
        String selection = "((" + Calendars.CALENDAR_DISPLAY_NAME + " = ?))";
        String[] selectionArgs = new String[] {(String) spinnerCalendar.getSelectedItem()};

        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        try
        {
        	while (cur.moveToNext()) 
        	{
    	    	return     cur.getLong(PROJECTION_ID_INDEX);
        	}	
        	return 0;
        }
        finally
        {
        	// Runs on both the early return inside the loop and the fallthrough, so the cursor is
        	// always closed.
        	cur.close();
        }
	}
	
	/**
	 * doInBackground runs off the UI thread; onPreExecute and onPostExecute run on it and may
	 * touch the dialogs.
	 */
	@SuppressLint("DefaultLocale") public class AsyncImport extends AsyncTask<Void, Integer, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			String startingString = getResources().getString(R.string.sms_importing);
			progressDialog = new ProgressDialog(ImportSingleCalendarFileSystem.this);
			// An indeterminate spinner the user may dismiss; dismissing it does not stop the
			// background insert.
			progressDialog.setCancelable(true);
			progressDialog.setMessage(startingString);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);				
			progressDialog.show();
		}		
	 

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			String currentSms ="";
			currentSms=String.format((String) null, counter+"",totaleEventi+"");
			progressDialog.setMessage(currentSms);
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		    try 
		    {
		        // The dialog is cancelable, so it may already be gone; the check avoids cancelling
		        // it twice.
		        if (progressDialog.isShowing()) 
		        	progressDialog.cancel();
		    }
		    catch (Exception e) 
		    {
		       e.printStackTrace();
		    }
		    
			
			// A MyException message is shown as is in a toast, any other exception goes to
			// handleException, and null means the insert succeeded.
			if (exception instanceof MyException)
			{
				Toast toast = new Toast(importSingleCalendarFileSystem);
				configura(toast, exception.getMessage());
				
				toast.show();
			}
			else if (exception!=null)
			{
				handleException(exception, importSingleCalendarFileSystem);
			}
			else if (exception==null)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(ImportSingleCalendarFileSystem.this);
				dialog.setTitle(R.string.app_name)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
						// The interstitial is shown only after OK and only if it has finished
						// loading.
						if (mInterstitialAd.isLoaded())
						{
							mInterstitialAd.show();			
						}

					}
				});
				dialog.setMessage(R.string.thanks_message);
				dialog.show();				
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Resetting here keeps a previous run's failure from being reported again; the total
			// is 1 because each file yields a single event.
			exception=null;
			counter=0;
			totaleEventi=1;
			try 
			{
				long calendarId = getCalendarId();
				ContentResolver cr = getContentResolver();

				Intent intent = ImportSingleCalendarFileSystem.this.getIntent();
				// The content resolver opens the data URI of the intent that launched the
				// activity.
				Uri data = intent.getData();
				InputStream stream = getContentResolver().openInputStream(data);
				BufferedReader buffreader = new BufferedReader(new InputStreamReader(stream));
				String icsString =readFile(buffreader);
				Map<String,String> mappaCalendar = Conversioni.convertiSmsBody(icsString);

				ContentValues values = new ContentValues();
				values.put(CalendarContract.Events.TITLE, mappaCalendar.get("SUMMARY"));
				values.put(CalendarContract.Events.EVENT_LOCATION, mappaCalendar.get("LOCATION"));
				values.put(CalendarContract.Events.DESCRIPTION, mappaCalendar.get("DESCRIPTION"));
				
				values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
				// A missing DTSTART or DTEND gives 0 through getDateInTimeMillis rather than an
				// exception.
				values.put(CalendarContract.Events.DTSTART, getDateInTimeMillis(mappaCalendar.get("DTSTART")));
				values.put(CalendarContract.Events.DTEND, getDateInTimeMillis(mappaCalendar.get("DTEND")));
				// The event's timezone is always the device default, whatever zone the parsed
				// times came from.
				values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
				Uri uriOfInserted = cr.insert(CalendarContract.Events.CONTENT_URI,values);
				// The new row id is the last path segment of the returned URI.
				long newID = Long.parseLong(uriOfInserted.getLastPathSegment());
				System.out.println(newID);
				counter+=1;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				// Stored for onPostExecute, which picks the message; a failure before the insert
				// leaves the calendar unchanged.
				exception=e;
			}
			return null;
		}

	}
	
	
}
