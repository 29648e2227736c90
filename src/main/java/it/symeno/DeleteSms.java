package it.symeno;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.adapter.SmsAdapter;
import it.symeno.bean.Sms;
import it.symeno.utils.SmsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteSms extends SuperActivity implements 
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
	
	private ListView smsDeleteList;
	private Button deleteButton;
	private Button checkUncheckSmsButton;
	/**
	 * Holds this activity so the inner watcher and task can pass it as loader callbacks, where a
	 * bare this would be the inner class.
	 */
	private DeleteSms deleteSms;
	
	private EditText filterAddressText, filterContentText;
	private CheckBox filterDuplicatedSms;
	
	ProgressDialog dialog;
	/**
	 * Messages deleted so far: written by doInBackground and read by onProgressUpdate, which
	 * formats it with totSmsChecked into the sms_deleting text.
	 */
	int counter = 0;
	int totSmsChecked = 0;
	String lastQuery = null;
	
	/**
	 * Replaced on every finished load and null until the first one, which is why the check-all
	 * paths test it.
	 */
	SmsAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.delete_sms_manager);
			init();
			mostraAdView((LinearLayout) findViewById(R.id.advDeleteSmsManager));
			
		} catch(Exception e) {
			e.printStackTrace();
			handleException(e, this);
		}
		
		loadInterstitial();
		
	}
	
	private void init() {
		
		deleteButton = (Button) findViewById(R.id.deleteSmsButton);
		deleteSms = this;
		deleteButton.setOnClickListener(deleteSms);
		smsDeleteList = (ListView) findViewById(R.id.smsDeleteList);
		// If onCreateLoader runs here, the filter fields are still unset, and its null checks
		// leave the first query without a selection.
		getSupportLoaderManager().initLoader(0, null, deleteSms);
		
		// One watcher serves both text fields, since either edit reruns the whole query.
		FilterTextWatcher filterTextWatcher = new FilterTextWatcher();
		
		filterAddressText = (EditText) findViewById(R.id.filterAddressSmsText);
		filterAddressText.addTextChangedListener(filterTextWatcher);
		
		filterContentText = (EditText) findViewById(R.id.filterContentSmsText);
		filterContentText.addTextChangedListener(filterTextWatcher);
		
		filterDuplicatedSms = (CheckBox) findViewById(R.id.filterDuplicatedSms);
		filterDuplicatedSms.setOnCheckedChangeListener(this);
		
		checkUncheckSmsButton = (Button) findViewById(R.id.checkUncheckSmsButton);
		checkUncheckSmsButton.setOnClickListener(this);
		
	}
	
	public void onClick(View v) {
        if (v.getId() == R.id.deleteSmsButton) {
        	deleteSmsList();
		} else if (v.getId() == R.id.checkUncheckSmsButton && adapter != null) {
			adapter.checkAll();
		}
    }

	private void deleteSmsList() {
		
		try {
			// With nothing checked, a toast is shown and no task starts.
			if (adapter.getSetSmsChecked().size() == 0) {
				Toast toast = new Toast(getApplicationContext());
				configura(toast, R.string.no_sms_to_delete);
				toast.show();
				return;
			}
			
			new AsyncDeleteSms().execute();
			
		} catch (Exception e) {
			e.printStackTrace();
			handleException(e, this);
			// After a failure the list is reloaded so it matches the provider again.
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		
	}
	
	/**
	 * Deletes the one row whose _id matches; it is called from doInBackground, so it runs off the
	 * UI thread, one provider call per message.
	 */
	private void deleteSms(Sms mySms) {
		
		Uri deleteUri = Uri.parse("content://sms/");
		getContentResolver().delete(deleteUri, "_id = " + mySms.getId(), null);
	    
	}
	
	/**
	 * Replaces the toast's view with a centred TextView styled by customshape and toastTesto, 200
	 * pixels wide, and centres the toast on screen.
	 */
	public void configura(Toast toast, String text){
        TextView toastText = new TextView(this);
        toastText.setText(text);
        toastText.setBackgroundResource(R.drawable.customshape);
        toastText.setTextAppearance(this, R.style.toastTesto);
        toastText.setWidth(200);
        toastText.setGravity(Gravity.CENTER);
        toast.setView(toastText);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delete_sms_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.checkDeleteSmsMenu && adapter != null) {
			
			adapter.checkAll();
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * onPreExecute runs on the UI thread, snapshots the checks and opens the dialog.
	 * doInBackground deletes, onProgressUpdate refreshes the text after each delete, and
	 * onPostExecute closes the dialog and reloads.
	 */
	public class AsyncDeleteSms extends AsyncTask<Void, Void, Void> {
		// copia delle spunte: l'utente puo' cambiarle mentre si cancella
		List<Sms> daCancellare;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String msg = getResources().getString(R.string.sms_deleting); 
			daCancellare = new ArrayList<Sms>(adapter.getSetSmsChecked());
			// The total comes from the snapshot, so checks changed during the run do not alter the
			// count shown.
			totSmsChecked = daCancellare.size();
			msg = String.format(msg, counter, totSmsChecked + "");
			dialog = new ProgressDialog(DeleteSms.this);
			// Cancelling the dialog only hides it; no cancel listener is set, so the task keeps
			// deleting.
			dialog.setCancelable(true);
			dialog.setMessage(msg);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			// Reloading builds a new adapter from the remaining rows, so deleted messages leave
			// the list.
			getSupportLoaderManager().restartLoader(0, null, deleteSms);
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			
			String msg = getResources().getString(R.string.sms_deleting); 
			msg = String.format(msg, counter, totSmsChecked + "");
			dialog.setMessage(msg);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			counter = 0;
			
			 for (Sms sms : daCancellare) {
				counter++;
				deleteSms(sms);
				// This triggers onProgressUpdate on the UI thread, after counter has been
				// incremented, so the first update reports 1.
				publishProgress();
			}
			
			return null;
		}
	}
	
	private final class FilterTextWatcher implements TextWatcher {
	
		@Override
		public void afterTextChanged(Editable s) {
			getSupportLoaderManager().restartLoader(0, null, deleteSms);
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		Uri uri = Uri.parse("content://sms/");
		
		// The selection is rebuilt from scratch on each load, so a cleared field drops its
		// condition.
		lastQuery = null;
		// User filter text is passed as selection arguments, not concatenated into SQL
		List<String> selectionArgs = new ArrayList<String>();
		
		if ((filterAddressText != null) && (filterAddressText.getText().toString().length() > 0)) {
			lastQuery = "address like ?";
			selectionArgs.add("%" + filterAddressText.getText().toString() + "%");
		}
		
		if ((filterContentText != null) && (filterContentText.getText().toString().length() > 0)) {
			if ((lastQuery != null) && (lastQuery.length() != 0)) {
				lastQuery = lastQuery + " and body like ?";
			} else {
				lastQuery = "body like ?";
			}
			selectionArgs.add("%" + filterContentText.getText().toString() + "%");
		}
		
		// With address "33" and body "ok", the selection is "address like ? and body like ?" with
		// arguments "%33%" and "%ok%". With both fields empty, the selection and arguments are
		// null and every row is returned.
		CursorLoader cursorLoader = new CursorLoader(this, uri, null, lastQuery,
				selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]), null);
		
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<Sms> smsManager = new ArrayList<Sms>();
		// Holds each message's full body, because the body stored in the Sms is cut for display
		// and duplicate detection needs the whole text.
		Map<Sms, String> corpi = new HashMap<Sms, String>();
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {
		        cursor.moveToPosition(i);
			  
			    String mId = cursor.getString(cursor.getColumnIndex("_id"));
			  	String mNumber = cursor.getString(cursor.getColumnIndex("address"));
			  	String mBody = cursor.getString(cursor.getColumnIndex("body"));
			  	String mType = cursor.getString(cursor.getColumnIndex("type"));
			  	Long mDate = cursor.getLong(cursor.getColumnIndex("date"));
			  	String mCorpo = mBody;
			  	
			  	// A 45-character body becomes its first 30 characters plus "...".
			  	if ((mBody != null) && (mBody.length() > 30)) {
			  		mBody = mBody.substring(0, 30) + "...";
			  	}
			  
			  	Sms mySms = new Sms(mId, mNumber, mBody, false, mType);
				mySms.setDate(mDate);
				corpi.put(mySms, mCorpo);
				smsManager.add(mySms);
			  
		    }
		}
		
		Map<String, Sms> mapSms = new HashMap<String, Sms>();
		
		// Keeps only the second and later copies: the first row with a key stays in mapSms, and
		// every later row with the same key goes to the list. Three identical messages A plus one
		// unique B leave two A entries and no B, so deleting all listed keeps one A.
		if (filterDuplicatedSms.isChecked()) {
			
			ArrayList<Sms> smsDupManager = new ArrayList<Sms>();
			for (Sms mySms : smsManager) {
				// The key joins getDate, getMittente, the untruncated body and getTipo with
				// dashes, so rows count as copies only when all four are equal.
				String key = mySms.getDate() + "-" + mySms.getMittente();
				key += "-" + corpi.get(mySms) + "-" + mySms.getTipo();
				Sms smsDup = mapSms.get(key);
				if (smsDup == null) {
					mapSms.put(key, mySms);
				} else {
					smsDupManager.add(mySms);
				}
			}
			
			smsManager.clear();
			smsManager.addAll(smsDupManager);
			
		}
		
		// Sorting comes after the duplicate filter, so the copy kept out of the list is whichever
		// the cursor returned first.
		Collections.sort(smsManager, new SmsComparator());
		
		adapter = new SmsAdapter(DeleteSms.this, R.id.smsEntryText, smsManager);
		smsDeleteList.setAdapter(adapter);
		
	}
	
	/**
	 * There is nothing to release, because onLoadFinished copies every value into Sms objects and
	 * keeps no reference to the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The duplicate filter is applied in onLoadFinished, so toggling the checkbox reloads to
		// reapply it.
		getSupportLoaderManager().restartLoader(0, null, deleteSms);
	}

}
