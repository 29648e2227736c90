/*
 * Lists the device's SMS messages filtered by address and writes the checked ones to a
 * semicolon-separated CSV file on external storage. Two loaders share the callbacks. Id 0 feeds
 * the list and is rerun on every filter edit. Id 1, started by the export button, re-queries the
 * checked messages by _id with all columns. When loader 1 finishes, the shared buf gets a header
 * and one line per message, is written to a new file, and the loader is destroyed; the dialog
 * opened by exportSmsList closes and a toast reports the path or the lack of storage.
 */
package it.symeno;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.symeno.adapter.SmsAdapter;
import it.symeno.bean.Sms;
import it.symeno.utils.Costanti;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ExportSms extends SuperActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	private ListView smsExportList;
	private Button exportButton;
	/**
	 * Holds this activity for use as listener and loader callbacks from the inner watcher.
	 */
	private ExportSms exportSms;
	private Button checkUncheckSmsButton;
	private EditText filterText;
	
	ProgressDialog dialog;
	/**
	 * Error from the current export attempt: cleared at the start of exportSmsList and reported
	 * once loader 1 finishes.
	 */
	private Exception exception;
	
	String lastQuery = null;
	
	SmsAdapter adapter = null;
	/**
	 * Ids of the checked messages, captured when loader 1 is created; being a set, each id appears
	 * once in the query.
	 */
	Set<String> setId = new HashSet<String>();
	/**
	 * CSV text of the current export, emptied at the start of each loader 1 result.
	 */
	StringBuffer buf = new StringBuffer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.export_sms_manager);
			init();
			mostraAdView((LinearLayout) findViewById(R.id.advExportSmsManager));
			
		} catch(Exception e) {
			
			e.printStackTrace();
			handleException(e, this);
			
		}
		
		loadInterstitial();
		
	}
	
	private void init() {
		
		exportSms = this;
		exportButton = (Button) findViewById(R.id.exportSmsButton);
		exportButton.setOnClickListener(exportSms);
		checkUncheckSmsButton = (Button) findViewById(R.id.checkUncheckSmsButton);
		checkUncheckSmsButton.setOnClickListener(exportSms);
		smsExportList = (ListView) findViewById(R.id.smsExportList);
		filterText = (EditText) findViewById(R.id.filterSmsText);
		filterText.addTextChangedListener(new FilterTextWatcher());
		// The loader starts after filterText is assigned, so the first query already carries the
		// address condition.
		getSupportLoaderManager().initLoader(0, null, this);
		
	}
	
	public void onClick(View v) {
        if (v.getId() == R.id.exportSmsButton) {
        	exportSmsList();
        } else if (v.getId() == R.id.checkUncheckSmsButton) {
        	if (adapter != null) {
        		adapter.checkAll();
        	}
        }
    }

	private void exportSmsList() {
		
		try {
			exception = null;
			// With nothing checked, a toast is shown and no query starts.
			if (adapter.getSetSmsChecked().size() == 0) {
				Toast toast = new Toast(getApplicationContext());
				configura(toast, R.string.no_sms_to_export);
				toast.show();
				return;
			}
			
			String msg = getResources().getString(R.string.sms_exporting); 
			msg = String.format(msg, adapter.getSetSmsChecked().size() + "");
			
			dialog = new ProgressDialog(ExportSms.this);
			dialog.setCancelable(true);
			dialog.setMessage(msg);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setProgress(0);
			dialog.show();

			// The export continues in onLoadFinished for loader 1; restartLoader forces a fresh
			// query built from the current checks.
			getSupportLoaderManager().restartLoader(1, null, exportSms);
			
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
			handleException(e, this);
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		
	}
	
	/**
	 * Appends one line per cursor row: every column in cursor order, each followed by ";". A
	 * non-null value is written in double quotes with inner quotes doubled, and a null is left
	 * empty. Then the date and date_sent columns follow again as locale date-time text. Values 7
	 * and He said "hi" start the line "7";"He said ""hi""";.
	 */
	public void addRecord(StringBuffer buf, Cursor data) {
		 if (data == null) {
			 return;
		 }
		  
		  for(int i = 0; i < data.getCount(); i++) {
			  data.moveToPosition(i);
			  
			  String strDateSent = "";
			  String strDate = "";
			  
			  for (int j = 0; j < data.getColumnNames().length; j++) {
				  String myData = data.getString(j);
				  
				  String myColumnName = data.getColumnName(j);
				  if (myData != null) {
					  buf.append("\"");
					  
					  buf.append(myData.replaceAll("\"", "\"\""));
					  buf.append("\"");
				  }
				  buf.append(";");
				  
				  // date and date_sent hold milliseconds and are formatted in the device locale's
				  // default date-time style.
				  if (myColumnName.equalsIgnoreCase("date")) {
					  Date mDate = new Date(Long.valueOf(myData).longValue());
					  strDate = SimpleDateFormat.getDateTimeInstance().format(mDate);
				  }
				  
				  if (myColumnName.equalsIgnoreCase("date_sent")) {
					  Date mDate = new Date(Long.valueOf(myData).longValue());
					  strDateSent = SimpleDateFormat.getDateTimeInstance().format(mDate);
				  }
				  
			  }

			  // Both extra fields are written for every row, as empty quotes when the cursor lacks
			  // that column.
			  buf.append("\"");
			  buf.append(strDate);
			  buf.append("\"");
			  buf.append(";");
			  
			  buf.append("\"");
			  buf.append(strDateSent);
			  buf.append("\"");
			  buf.append(";");
			  
			  buf.append(Costanti.newline);
		  }
	 }
	
	// Aggiunge l'intestazione al CSV
	 public void addIntestazione(StringBuffer buf, Cursor data) {
		 
		 // The header is written only into an empty buffer, so it never lands after records;
		 // onLoadFinished empties buf first.
		 if (buf.length() != 0) {
			 return;
		 }
		  
		 // Column names follow cursor order, matching the value columns of addRecord, and the two
		 // extra names match its trailing formatted dates.
		 for (int i = 0; i < data.getColumnNames().length; i++) {
			  buf.append(data.getColumnName(i));
			  buf.append(";");
		  }
		  
		 buf.append("date_extracted");
		 buf.append(";");
		  
		 buf.append("date_sent_extracted");
		 buf.append(";");
		  
		 buf.append(Costanti.newline);
	 }
	
	/**
	 * Writes buf to a new file in the external storage root, named with the current time in
	 * milliseconds plus .csv. Returns its absolute path, or null when storage is not mounted.
	 */
	public String exportToSD(StringBuffer buf) throws IOException {

		String state = Environment.getExternalStorageState();

		// Controlla se è ammesso scrivere sulla memoria esterna
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File root = Environment.getExternalStorageDirectory();

			Calendar now = Calendar.getInstance();
			File destfile;

			destfile = new File(root, now.getTimeInMillis() + ".csv");

			FileWriter writer = new FileWriter(destfile, true);
			BufferedWriter bw = new BufferedWriter(writer);

			try {
				// Closing the BufferedWriter flushes it; without the close, buffered text may
				// never reach the file.
				bw.write(buf.toString());
			} finally {
				bw.close();
				writer.close();
			}
			
			return destfile.getAbsolutePath();
		} else {
			return null;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.export_sms_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.checkExportSmsMenu && adapter != null) {
			
			adapter.checkAll();
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle arg1) {
		
		// Loader 0 builds the list query, and any other id builds the export query.
		if (i == 0) {
			
			Uri uri = Uri.parse("content://sms/");
			
			lastQuery = null;
			String[] selectionArgs = null;
			
			if (filterText != null) {
				// User filter text is passed as a selection argument, not concatenated into SQL
				lastQuery = "address like ?";
				// An empty field gives the pattern "%%", which matches every non-null address.
				selectionArgs = new String[] { "%" + filterText.getText().toString() + "%" };
			}
		
			CursorLoader cursorLoader = new CursorLoader(this, uri, null, lastQuery, selectionArgs, null);
			
			return cursorLoader;
		} else {
			// Ids are taken at loader creation, so check changes made afterwards do not alter this
			// export.
			setId.clear();
			for (Sms mySms : adapter.getSetSmsChecked()) {
				setId.add(mySms.getId());
			}
			
			StringBuffer builder = new StringBuffer();
			
			builder.append("_id in (");
			
			for (String id : setId) {
				builder.append(id);
				builder.append(",");
			}
			
			builder.append(")");
			
			Uri uri = Uri.parse("content://sms/");
			// The trailing comma is dropped by replacing ",)": ids 5 and 9 may give "_id in
			// (5,9,)", which becomes "_id in (5,9)".
			String query = builder.toString().replace(",)", ")");
			
			CursorLoader cursorLoader = new CursorLoader(this, uri, null, query, null, null);
			
			return cursorLoader;
		}
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// Loader 0 rebuilds the list, and loader 1 carries the export rows.
		if (loader.getId() == 0) {
			
			ArrayList<Sms> smsManager = new ArrayList<Sms>();
			if (cursor != null) {
				for (int i = 0; i < cursor.getCount(); i++) {
			        cursor.moveToPosition(i);
				  
				    String mId = cursor.getString(cursor.getColumnIndex("_id"));
				  	String mNumber = cursor.getString(cursor.getColumnIndex("address"));
				  	String mBody = cursor.getString(cursor.getColumnIndex("body"));
				  	String mType = cursor.getString(cursor.getColumnIndex("type"));
				  	// Bodies over 30 characters are cut to 30 plus "..." for display only, since
				  	// the export re-reads full rows.
				  	if ((mBody != null) && (mBody.length() > 30)) {
				  		mBody = mBody.substring(0, 30) + "...";
				  	}
				  	
				  	Sms mySms = new Sms(mId, mNumber, mBody, false, mType);
				  	smsManager.add(mySms);
				  
			    }
			}
			
			adapter = new SmsAdapter(ExportSms.this, R.id.smsEntryText, smsManager);
			smsExportList.setAdapter(adapter);
		} else {
			
			// Emptying buf first lets addIntestazione write the header for this export.
			buf.setLength(0);
			if (setId.size() != 0) {
				
				addIntestazione(buf, cursor);
				addRecord(buf, cursor);
				
			}
			// un'esportazione per pressione del bottone: il loader non deve ricaricare e riscrivere il file
			getSupportLoaderManager().destroyLoader(1);
			
			try {

				String absPath = exportToSD(buf);
				
				dialog.cancel();
				
				// An error stored by exportSmsList is reported here, after the dialog closes.
				if (exception != null) {
					handleException(exception, this);
				}
				
				String msg;
				if (absPath == null) {
					msg = getResources().getString(R.string.no_storage_available); 
				} else {
					msg = getResources().getString(R.string.sms_exported); 
					// The count shown comes from the adapter's current checked set, not from
					// setId.
					msg = String.format(msg, adapter.getSetSmsChecked().size() + "", absPath);
				}
				
				Toast toast = new Toast(getApplicationContext());
				configura(toast, msg);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
				
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
			} catch (IOException e) {
				// A write failure closes the dialog and is reported, and no success toast is
				// shown.
				e.printStackTrace();
				exception = e;
				dialog.cancel();
				handleException(e, this);
			}
			
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
	private final class FilterTextWatcher implements TextWatcher {
		
		@Override
		public void afterTextChanged(Editable s) {
			// Each edit reruns loader 0 with the new address text.
			getSupportLoaderManager().restartLoader(0, null, exportSms);
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

	}

}
