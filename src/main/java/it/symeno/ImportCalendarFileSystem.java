package it.symeno;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import it.symeno.adapter.EventFileAdapter;
import it.symeno.exception.MyException;
import it.symeno.utils.Conversioni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

@SuppressLint("DefaultLocale") @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ImportCalendarFileSystem extends SuperActivity implements View.OnClickListener{
	private Button checkUncheckButton;
    private Button restoreButton;
    private Spinner  spinnerCalendar;
    private ListView fileLista;
    private Context context;
    File fileCsv;
    /**
     * Shared between the UI and the background task. doInBackground clears it at start and sets it
     * on failure; onPostExecute uses it to choose between a toast, handleException or the thanks
     * dialog.
     */
    private Exception exception;
      /**
       * mRootNode is the external storage root and is set once. mCurrentNode is the directory
       * being shown and changes on clicks. mLastNode is the node actually listed on each refresh.
       */
      private  File mLastNode = null;
    private  File mRootNode = null;
    private  File mCurrentNode = null;
    /**
     * Backs the adapter. Position 0 is the root and position 1 is the current directory, followed
     * by subdirectories and then .vcs files. mDirectory and mVcsFiles are scratch lists rebuilt on
     * every refresh.
     */
    private ArrayList<File> mFiles= new ArrayList<File>();
    private ArrayList<File> mDirectory= new ArrayList<File>() ;
    private ArrayList<File> mVcsFiles = new ArrayList<File>();
    EventFileAdapter adapter=null;
    
    ProgressDialog progressDialog;
	/**
	 * Written by the background thread during an import.
	 */
	int counter=0;
	int totaleEventi=0;
	/**
	 * These indexes must match the column order of EVENT_PROJECTION.
	 */
	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
	private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
	public static final String[] EVENT_PROJECTION = new String[] {
	    Calendars._ID,                           // 0
	    Calendars.ACCOUNT_NAME,                  // 1
	    Calendars.CALENDAR_DISPLAY_NAME,         // 2
	    Calendars.OWNER_ACCOUNT                  // 3
	};
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before anything can fail, so the catch blocks below have a target to pass to
		// handleException.
		importCalendarFileSystem = this;
		loadInterstitial();
		try {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.import_event_manager);
		  init();
		} catch (Exception e) {
			e.printStackTrace();
			this.exception = e;
			this.handleException(e, importCalendarFileSystem);
		}
		// Runs even when init failed.
		mostraAdView((LinearLayout)findViewById(R.id.advImporEventManager));
		context=this;
		try {
			spinnerCalendar = (Spinner) findViewById(R.id.spinnerCalendarImport);
			 List<String> list = new ArrayList<String>();
			 ContentResolver cr = getContentResolver();
			 Uri uri = Calendars.CONTENT_URI;   
			 String selection = "";
	        	String[] selectionArgs = new String[] {};
	        	 // An empty selection returns every calendar. Only display names go into the
	        	 // spinner, and getCalendarId later maps the chosen name back to an id.
	        	 Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
	        	 while (cur.moveToNext()) {
	        	  list.add(cur.getString(PROJECTION_DISPLAY_NAME_INDEX));
	        	 }
	        	 cur.close();
			 ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
			 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 spinnerCalendar.setAdapter(dataAdapter);
		} catch (Exception e) {
			e.printStackTrace();
			this.exception = e;
			this.handleException(e, importCalendarFileSystem);
		}
	}
	
	
	private void init() {
		checkUncheckButton = (Button) findViewById(R.id.checkUncheckButton);
		checkUncheckButton.setOnClickListener(this);
		restoreButton = (Button) findViewById(R.id.importButton);
		restoreButton.setOnClickListener(this);
		
		fileLista = (ListView)findViewById( R.id.fileLista );
	    refreshFileList();


		// set a onItemClickListener for the file list
				fileLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Position 1 is the current-directory entry: clicking it moves to the parent
					// unless the root is already shown. A directory at any other position is
					// entered. Every click ends with another refresh, so navigating rebuilds the
					// list twice.
					public void onItemClick(AdapterView<?> av, View v, int position, long id) {
						// get the file object of the clicked item
					File s = (File)av.getItemAtPosition(position);
					
					// clicked position was the current node item
					if ( position == 1 ) {
						// check to see the mCurrentNode is not already at the root
						if (mCurrentNode.compareTo (mRootNode)!=0){
							mCurrentNode= s.getParentFile();
							refreshFileList();
						}
					}else{
						
						// if the clicked item is a directory, go one directory deeper
						// and refresh the list with the files of the subfolder.
						if (s.isDirectory()){
							// change the current node that is used by refreshFileList() to determine what
							// files to show in the list.
							mCurrentNode = s;
							// refresh the file list
							refreshFileList();
						}
						
					}
					// refresh the file list
					refreshFileList();
				}
			}
					);
				
	}
	
	// this function populates the ListView object with a list of the files and directories in the
			// current directory. ie. mCurrentNode
			public void refreshFileList()
			{	
				File[] files = null;
				if(mRootNode == null)mRootNode = new File(Environment.getExternalStorageDirectory().toString());
				if(mCurrentNode == null)mCurrentNode = mRootNode;
				mLastNode=mCurrentNode;
				files = mLastNode.listFiles();
				mFiles.clear();
				mDirectory.clear();
				mVcsFiles.clear();
				mFiles.add(mRootNode);
				mFiles.add(mLastNode);
				if (files!=null){
					for(int i=0;i<files.length;i++)
					{
						// Only directories and files ending in ".vcs" (any case) are kept; every
						// other file is left out.
						if(files[i].isDirectory())mDirectory.add(files[i]);
						else if (files[i].getName().toLowerCase().endsWith(".vcs"))mVcsFiles.add(files[i]); 	// add the file object to the array list
					}
				}
				
				// Directories are inserted right after the two fixed entries, and .vcs files are
				// appended after them. For example, a folder with dirs A and B and a file x.vcs
				// gives [root, current, A, B, x.vcs].
				mFiles.addAll(2,mDirectory);
				mFiles.addAll(mVcsFiles);
				
				
				// use EventFileAdapter class to display the files in the list
				adapter= new EventFileAdapter(this, R.id.fileName, mFiles);
				fileLista.setAdapter(adapter);
				
			}
	
	public AlertDialog.Builder creaBuilder(){
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  // setCancelable(false) stops the dialog from being dismissed without a button. Only
		  // "Yes" starts a new AsyncImport.
		  builder.setMessage(R.string.question_import)
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	  asyncImport = new AsyncImport();
				      asyncImport.execute();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                
		           }
		       });
		  return builder;
	}
	
    AlertDialog alert;
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.importButton){
			// The import button stops with a toast unless the adapter reports at least one checked
			// file.
			if (!adapter.isAlmostOneCheck()){
				Toast toast = new Toast(getApplicationContext());
		  		  configura(toast, R.string.missing_event);
		  		  toast.show();
		  		  return;
			}
	    	alert =  creaBuilder().create();
	    	alert.show();
	    } else if (v.getId() == R.id.checkUncheckButton)
	    	adapter.checkAll();
	}

	@SuppressLint("SimpleDateFormat")
	public long getDateInTimeMillis(String dt) throws ParseException{
		if (dt == null)
			return 0l;
		else if (dt.isEmpty())
			return 0l;
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	    	if (dt.endsWith("Z")){
	    		df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	    		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	}
	    Date date = df.parse(dt);
	    return date.getTime();
	}
	
	@SuppressLint("DefaultLocale")
	public class AsyncImport extends AsyncTask<Void,Integer,Void>{
 
		@Override
		protected void onPreExecute() {
		   super.onPreExecute();
		   String msg = getResources().getString(R.string.sms_importing);
			progressDialog = new ProgressDialog(ImportCalendarFileSystem.this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(msg);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			String msg=null;
			 msg = String.format((String) null, counter + "",totaleEventi + "");
			progressDialog.setMessage(msg);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The dialog is cancelled only if it is still showing, and any error doing so is
				// only printed.
				if (progressDialog.isShowing())
					progressDialog.cancel();
			} catch (Exception e){
				e.printStackTrace();
			}
			// A MyException shows its message as a toast, any other exception goes to
			// handleException, and only a clean run shows the thanks dialog. Its OK button shows
			// the interstitial ad if one has loaded.
			if (exception instanceof MyException){
				  Toast toast = new Toast(importCalendarFileSystem);
				  configura(toast, exception.getMessage());
				  toast.show();
				  return;
			  } else if (exception != null){
				  handleException(exception, importCalendarFileSystem);
				  return;
			  }
			if (exception == null){
				 AlertDialog.Builder builder = new AlertDialog.Builder(ImportCalendarFileSystem.this);
					builder.setTitle(R.string.app_name).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							if (mInterstitialAd.isLoaded()) {
	  							  mInterstitialAd.show();
	  						  }
						}
					});
					builder.setMessage(R.string.thanks_message);
					builder.show();
			}
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			// Shared state is reset on each run, so a failure from an earlier import does not
			// carry over.
			exception=null;
			counter=0;
			totaleEventi=0;	
			try {
				// The calendar id is resolved once per run from the spinner's selected name; it is
				// 0 when no calendar matches.
				long calId=getCalendarId();
				Map<String, Boolean> mapp = adapter.getChecks();
				Map<String,File> fileChecked = adapter.getFilechecks();
				Set<Entry<String, Boolean>> setchecks= mapp.entrySet();
				ContentResolver cr1 = getContentResolver();
			   // totaleEventi counts every entry in the checks map, including unchecked ones,
			   // while counter counts only inserts. For example, 3 entries with 2 checked give
			   // totaleEventi 3 and counter 2 after a clean run.
			   totaleEventi=setchecks.size();
			   for (Entry<String,Boolean> boo : setchecks)
			   {
				  if (!boo.getValue()) continue;
				   // The file is found under the same key in the adapter's file map.
				   File file = fileChecked.get(boo.getKey());
				   String corpoCalendar = readFile(file);
				   Map<String,String> mappaCalendar= Conversioni.convertiSmsBody(corpoCalendar);
				    ContentValues values = new ContentValues();
				    values.put(Events.TITLE, mappaCalendar.get("SUMMARY"));
				    values.put(Events.EVENT_LOCATION, mappaCalendar.get("LOCATION"));
				    values.put(Events.DESCRIPTION, mappaCalendar.get("DESCRIPTION"));
				    values.put(Events.CALENDAR_ID, calId);
				    // Dates use this class's getDateInTimeMillis. A ParseException ends the whole
				    // loop, but events already inserted stay in the calendar.
				    values.put(Events.DTSTART, getDateInTimeMillis(mappaCalendar.get("DTSTART")));
				    values.put(Events.DTEND, getDateInTimeMillis(mappaCalendar.get("DTEND")));
				    values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

					long idEvent=0;
					Uri uri = cr1.insert(Events.CONTENT_URI, values);
					// The new event id is parsed from the last path segment of the returned URI
					// and is only printed.
					idEvent = Long.parseLong(uri.getLastPathSegment());
				    System.out.println(idEvent);
					counter++;
			   }
			}catch (Exception e){
				e.printStackTrace();
				exception=e;
			}
			
			return null;
		}
    }
	
	
	AsyncImport asyncImport;
	ImportCalendarFileSystem importCalendarFileSystem;
	/**
	 * Reads the file line by line and rejoins the lines with '\n', so "\r\n" endings become "\n".
	 * The reader is closed in finally even when reading fails.
	 */
	String readFile(File f) throws IOException {
	    StringBuilder text = new StringBuilder();

	    BufferedReader br = new BufferedReader(new FileReader(f));
	    try {
	        String line;

	        while ((line = br.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	    } finally {
	        br.close();
	    }

	    return text.toString();
	}
	
	/**
	 * Looks up calendars whose display name equals the spinner's selected string and returns the
	 * _id of the first row, or 0 when none match. If two calendars share a name, the first one the
	 * provider returns is used.
	 */
	long getCalendarId(){
		ContentResolver cr = getContentResolver();
		Uri uri = Calendars.CONTENT_URI;   
		String selection = "((" + Calendars.CALENDAR_DISPLAY_NAME + " = ?))";
		String[] selectionArgs = new String[] {(String)spinnerCalendar.getSelectedItem()};
		Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
		try {
			// the first matching calendar is used
			while (cur.moveToNext()) {
				long calID = 0;
				calID = cur.getLong(PROJECTION_ID_INDEX);
				return calID;
			}
			return 0;
		} finally {
			cur.close();
		}
	}
}
