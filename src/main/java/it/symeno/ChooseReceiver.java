/*
 * Lets the user pick exactly one SMS recipient and then sends a payload to that number as
 * multipart text messages; the recipient is either a checked row from a phone-number list loaded
 * from the device contacts or a number typed directly. The intent extra it.symeno.action chooses
 * the payload: the vCards of the contacts or the vCalendar texts of the events held by Model, or a
 * place block built from a GPS fix. The contact list comes from loader 0, which is restarted each
 * time the filter text changes. Contacts and events are handed straight to AsyncSender, while a
 * place first starts GPS updates and a delayed check decides whether the last fix is recent enough
 * to send.
 */
package it.symeno;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.symeno.adapter.ReceiverAdapter;
import it.symeno.bean.Contact;
import it.symeno.bean.EventCalendar;
import it.symeno.utils.Costanti;
import it.symeno.utils.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class ChooseReceiver extends SuperActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	   private ListView listView;
	   private EditText filterText;
	   private EditText receiverText;
	   ArrayList<Contact> list;
	   ArrayList<Contact> destinatariList;
	   ProgressDialog dialog;
	   private Button export;
	   /**
	    * Holds the action extra; doInBackground and the branches in onClick read this field, not
	    * the parameters passed to the task.
	    */
	   String action="";
	   LocationManager locationManager;
	   /**
	    * Written by GpsLocationListener on each fix; place2Text reads it, so it must be set before
	    * a place is sent.
	    */
	   Location lastLocation =null;
	   /**
	    * Wall-clock time at which the last fix arrived, used by the timeout check to judge how old
	    * the fix is.
	    */
	   Date lastLocationTime;
	   ChooseReceiver chooseReceiver;
	   LocationListener locationListener;
	   ReceiverAdapter adapter=null;
	   Toast toast;
	   /**
	    * The next four fields are written on the background thread by doInBackground and read in
	    * onPostExecute to fill in the result message.
	    */
	   private String receiver="";
	   private String contact="";
	   private String event="";
	   private String errore="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.receiver_manager);
		 action = getIntent().getStringExtra("it.symeno.action");
		 // Must be assigned before init, because init hands chooseReceiver to the loader manager
		 // as the callbacks object.
		 chooseReceiver=this;
		 if(action==null){
			 	Toast toast = new Toast(chooseReceiver);
			    configura(toast, R.string.missing_action);
			    toast.show();
				finish();
				return;
		 }
		 if(!action.equalsIgnoreCase("invio_contatti") && !action.equalsIgnoreCase("invio_eventi") && !action.equalsIgnoreCase("invio_place")){
			 	Toast toast = new Toast(chooseReceiver);
			    configura(toast, R.string.wrong_action);
			    toast.show();
				finish();
		 }
		 this.init();
		 LinearLayout adv = (LinearLayout)findViewById(R.id.advReceiverManager);
		 mostraAdView(adv);
		 toast = new Toast(chooseReceiver);
		 configura(toast, null);
	}
	
	/**
	 * Wires the send button and both text fields, then starts loader 0, which calls onCreateLoader
	 * and later onLoadFinished to fill the list.
	 */
	public void init() {
		export = (Button) findViewById(R.id.chooseReceiverButton);
		export.setOnClickListener(this);
		filterText = (EditText) findViewById(R.id.filterReceiverText);
		filterText.addTextChangedListener(new FilterTextWatcher());
		receiverText = (EditText) findViewById(R.id.directReceiverText);
		
		listView =  (ListView) findViewById(R.id.receiverList);
		
		LoaderManager supportLoaderManager = getSupportLoaderManager();
		supportLoaderManager.initLoader(0, null, chooseReceiver);
	}
	
	/**
	 * Any previous listener is removed first, so only one GPS listener is registered at a time;
	 * the zero time and distance arguments ask for every available fix.
	 */
	public void recuperaPosizione() {    
		 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		 if(locationListener!=null){
			 locationManager.removeUpdates(locationListener);
		 }
		 locationListener = new GpsLocationListener();
		 locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		 dialog = ProgressDialog.show(this, "", getResources().getString(R.string.recupera_posizione), true);
		 // The same dialog object goes to the timeout check, which acts only if the dialog is
		 // still showing when the delay ends.
		 gestisciGpsTimeout(Costanti.GPS_TIMEOUT, dialog);
	}

	
	@Override
	public void onClick(View v) {
		// The typed number becomes a Contact whose name and number are both the raw text. For
		// example, one checked row plus a typed number gives two recipients and the more_receivers
		// toast, so exactly one of the two must be given.
		String r = receiverText.getText().toString();
		if (v.getId()==R.id.chooseReceiverButton) {
			destinatariList = new ArrayList<Contact>();
			if(adapter!=null){
				destinatariList.addAll(adapter.getItemsChecked());
			}
			if(r!=null && !r.equals("")){
				Contact c =new Contact();
				c.setDisplayName(r);
				c.setNumero(r);
				destinatariList.add(c);
			}
			if(destinatariList.size()==0){
			 	Toast toast = new Toast(this);
			    configura(toast, R.string.missing_receiver);
			    toast.show();
				return;
			}
			else if(destinatariList.size()>1){
				Toast toast = new Toast(this);
			    configura(toast, R.string.more_receivers);
			    toast.show();
				return;
			}
						
			// Contacts and events are sent at once; a place must wait for a GPS fix and is sent
			// from the timeout check.
			if(action.equalsIgnoreCase("invio_contatti") || action.equalsIgnoreCase("invio_eventi")){
				AsyncSender task = new AsyncSender();
				task.execute(action);
			}
			else if(action.equals("invio_place")){
				recuperaPosizione();
			}
		}
		
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return  this.elaboraCursore();
	}
	
	/**
	 * Queries the phone-number data rows, so a contact with several numbers shows up as several
	 * rows. A filter of ann becomes the argument %ann% in a LIKE on the display name and matches
	 * Joanna; an empty filter leaves the selection empty and returns every row, sorted by name
	 * with localized collation.
	 */
	public Loader<Cursor>  elaboraCursore() {
	    Uri baseUri;
	    baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	    
	    String[] projection = new String[] {
	    		ContactsContract.CommonDataKinds.Phone._ID,
	    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
	    		ContactsContract.CommonDataKinds.Phone.NUMBER
	    };  
		StringBuffer selection = new StringBuffer();
		String[] selectionArgs = null;
		String filter = filterText.getText().toString();
		
		if (filter!=null && filter.compareTo("")!=0) {
			selection.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);	
			selection.append(" like ?");
			selectionArgs = new String[] { "%" + filter + "%" };
		}
		
		CursorLoader cursorLoader = new CursorLoader(this, 
				baseUri, 
		        projection, 
		        selection.toString(), 
		        selectionArgs,
		        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		return cursorLoader;
	}
	
	


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each load builds a fresh list with every row unchecked and swaps in a new adapter, so
		// checks made before a filter change are not kept.
		ArrayList<Contact> dumpList = new ArrayList<Contact>();
		for(int i=0;i<cursor.getCount();i++){
			cursor.moveToPosition(i);
			Contact c = new Contact();
			c.setId(cursor.getString(0));
			c.setDisplayName(cursor.getString(1));
			c.setNumero(cursor.getString(2));
			c.setChecked(false);
			dumpList.add(c);
		}
		adapter = new ReceiverAdapter(this,R.id.contactEntryText,dumpList);
		listView.setAdapter(adapter);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		elaboraCursore();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// locationManager is set whenever locationListener is, because recuperaPosizione assigns
		// both.
		if(locationListener!=null){
			locationManager.removeUpdates(locationListener);
		}
	}
	
	/**
	 * Runs in three stages: onPreExecute shows a spinner, doInBackground builds and sends the
	 * messages and returns the action or ERRORE, and onPostExecute turns that string into a toast.
	 */
	public class AsyncSender extends AsyncTask<String, Void, String> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        String message = ChooseReceiver.this.getResources().getString(R.string.sendingSms);
	        dialog = new ProgressDialog(ChooseReceiver.this);
	        dialog.setCancelable(true);
	        dialog.setMessage(message);
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dialog.setProgress(0);
	        dialog.show();
	    }

	   

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if (dialog.isShowing()) {
	            dialog.cancel();
	        }
	        String msg=null;
	        
	        // The result names the action that was sent, and the message uses the last contact or
	        // event handled and the last recipient reached.
	        if(result.equalsIgnoreCase("invio_contatti")){
	        	msg=String.format(getResources().getString(R.string.sending_vcard_ok),contact,receiver);
	        }
	        else if(result.equalsIgnoreCase("invio_eventi")){
	        	msg=String.format(getResources().getString(R.string.sending_vcalendar_ok),event,receiver);
	        }
	        else if(result.equalsIgnoreCase("invio_place")){
	        	msg=String.format(getResources().getString(R.string.sending_vplace_ok),receiver);
	        }
	        else if(result.equalsIgnoreCase("ERRORE")){
	        	msg=errore;
	        }
	        Toast toast = new Toast(getApplicationContext());
	        configura(toast, msg);
	        toast.setDuration(Toast.LENGTH_LONG);
	        toast.show();
	    }

	    @Override
	    protected String doInBackground(String... data) {
	        // All payloads are built and split before any SMS is sent, so a failure while building
	        // returns ERRORE with nothing sent.
	        SmsManager smsManager = SmsManager.getDefault();
	        List<ArrayList<String>> msgs = new ArrayList<ArrayList<String>>();
	        if(action.equalsIgnoreCase("invio_contatti")){
	        	List<Contact> contattiSceltiList = Model.getIstance().getContattiSceltiList();
		        for (Contact c : contattiSceltiList) {
		        	contact=c.getDisplayName();
		        	ArrayList<String> messages;
		        	try{
		        		StringBuffer sms = estraiSms(c);
		        		Log.i("INVIO CONTATTI",sms.toString());
		        		messages = smsManager.divideMessage(sms.toString());
		        	}
		        	catch(Exception e){
		        		e.printStackTrace();
		        		errore=getString(R.string.sending_vcard_ko);
		        		return "ERRORE";
		        	}
			        // A payload may take at most two SMS parts; for example, a vCard that splits
			        // into three parts stops the whole send with the sms_long message.
			        if(messages.size()>2){
			        	errore=String.format(getResources().getString(R.string.sms_long),c.getDisplayName());
				        return "ERRORE";
			        }
			        msgs.add(messages);
		        }
	        }
	        else if(action.equalsIgnoreCase("invio_eventi")){
	        	List<EventCalendar> eventiCalendarList = Model.getIstance().getEventiCalendarList();
		        for (EventCalendar e : eventiCalendarList) {
		        	event=e.getTitle();
		        	ArrayList<String> messages = smsManager.divideMessage(estraiSms(e).toString());
			        if(messages.size()>2){
			        	errore=String.format(getResources().getString(R.string.sms_long),e.getTitle());
				        return "ERRORE";
			        }
			        msgs.add(messages);
		        }
	        }
	        else if(action.equalsIgnoreCase("invio_place")){
	        	StringBuffer sb = new StringBuffer();
	        	place2Text(sb);
	        	ArrayList<String> messages = smsManager.divideMessage(sb.toString());
	        	msgs.add(messages);
	        }
	        
	        // A failure on one send does not stop the loop; the result becomes ERRORE, and
	        // receiver is updated only after a send succeeds.
	        String esito = action;
	        for(ArrayList<String> msg : msgs){
	        	for(Contact c : destinatariList){
	        		try{
		        		smsManager.sendMultipartTextMessage(c.getNumero(), null, msg, null, null);
		        		receiver=c.getDisplayName();
	        		}
	        		catch(Exception e){
		        		e.printStackTrace();
		        		esito="ERRORE";
		        		errore=getString(R.string.error);
		        	}
	        	}
	        }
	        return esito;
	    }
	    
	    /**
	     * Fields that are null are left out entirely, while the BEGIN, PRODID, VERSION and END
	     * lines are always written.
	     */
	    public StringBuffer estraiSms(EventCalendar evento){
	    	StringBuffer sb = new StringBuffer();
	    	
        	sb.append("BEGIN:VCALENDAR");
        	sb.append(Costanti.newline);
        	sb.append("PRODID");
        	sb.append(Costanti.separatoreVariabili);
        	sb.append("smstools.vcalendar");
        	sb.append(Costanti.newline);
        	sb.append("VERSION:2.0");
        	sb.append(Costanti.newline);
        	sb.append("BEGIN:VEVENT");
        	sb.append(Costanti.newline);
        	if(evento.getDateStart()!=null){
        		sb.append("DTSTART");
        		sb.append(Costanti.separatoreVariabili);
        		sb.append(evento.getDateStart());
        		sb.append(Costanti.newline);
        	}
        	if(evento.getDateEnd()!=null){
        		sb.append("DTEND");
        		sb.append(Costanti.separatoreVariabili);
        		sb.append(evento.getDateEnd());
        		sb.append(Costanti.newline);
        	}
        	if(evento.getTitle()!=null){
        		sb.append("SUMMARY");
        		sb.append(Costanti.separatoreVariabili);
        		sb.append(evento.getTitle());
        		sb.append(Costanti.newline);
        	}
        	if(evento.getEventLocation()!=null){
        		sb.append("LOCATION");
        		sb.append(Costanti.separatoreVariabili);
        		sb.append(evento.getEventLocation());
        		sb.append(Costanti.newline);
        	}
        	sb.append("END:VEVENT");
        	sb.append(Costanti.newline);
    		sb.append("END:VCALENDAR");
    		sb.append(Costanti.newline);
	    	
	    	return sb;
	    }
	    
		/**
		 * Opens the contact's vCard through its lookup key, reads the stream to the end, then
		 * keeps only the lines whose prefixes are listed, so the text stays short enough for SMS.
		 */
		private StringBuffer estraiSms(Contact contact) throws Exception{
			final Uri contactUri = Uri.withAppendedPath(
			    ContactsContract.Contacts.CONTENT_VCARD_URI,
			    contact.getLookupKey());
			AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(contactUri, "r");
			FileInputStream fis = fd.createInputStream();
			// la lunghezza dichiarata puo' essere sconosciuta: si legge fino alla fine
			ByteArrayOutputStream letti = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			try {
				for (int n; (n = fis.read(buf)) != -1;)
					letti.write(buf, 0, n);
			} finally {
				fis.close();
				fd.close();
			}
	 
			StringBuffer vCard = new StringBuffer();
			// The bytes are decoded with the platform default charset; the tokenizer treats each
			// character of Costanti.newline as a delimiter and skips empty lines.
			String vcardString = letti.toString();
			StringTokenizer st = new StringTokenizer(vcardString,Costanti.newline);
			while (st.hasMoreElements()) {
				String v = st.nextToken();
				if(v.startsWith("BEGIN:VCARD") ||
						v.startsWith("END:VCARD") ||
						v.startsWith("NICKNAME") ||
						v.startsWith("FN") ||
						v.startsWith("N") ||
						v.startsWith("TEL") ||
						v.startsWith("EMAIL") ||
						v.startsWith("NOTES") ||
						v.startsWith("VERSION")){
					vCard.append(v);
					vCard.append(Costanti.newline);
				}
			}
			return vCard;
		}
	}
	
/**
 * Needs lastLocation to be non-null and writes provider, fix time, latitude, longitude and
 * altitude, with no line break after the final END line.
 */
public void place2Text(StringBuffer sb){
		
        	sb.append("BEGIN:VPLACE");
        	sb.append(Costanti.newline);
        	sb.append("PRO");
    		sb.append(Costanti.separatoreVariabili); 	
    		sb.append(lastLocation.getProvider());
    		sb.append(Costanti.newline);
    		sb.append(Costanti.TIMESTAMP);
        	sb.append(Costanti.separatoreVariabili);
        	sb.append(lastLocation.getTime());
        	sb.append(Costanti.newline);
    		sb.append("LAT");
        	sb.append(Costanti.separatoreVariabili);
        	sb.append(lastLocation.getLatitude());
        	sb.append(Costanti.newline);
        	sb.append("LON");
        	sb.append(Costanti.separatoreVariabili);
        	sb.append(lastLocation.getLongitude());
        	sb.append(Costanti.newline);
        	sb.append("ALT");
        	sb.append(Costanti.separatoreVariabili);
        	sb.append(lastLocation.getAltitude());
    		sb.append(Costanti.newline);
        	sb.append("END:VPLACE");
	}


	
	private final class GpsLocationListener implements LocationListener {
		
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			lastLocationTime = new Date();
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			 	// With the dialog cancelled, the pending timeout check finds it no longer showing
			 	// and does nothing, so no place is sent after the provider is turned off.
			 	dialog.cancel();
				locationManager.removeUpdates(locationListener);
				Toast toast = new Toast(getApplicationContext());
			    configura(toast, R.string.missing_place);
			    toast.show();
				final Intent i = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
			    startActivity( i );
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	};
	
	/**
	 * Runs on the main thread after elapsedTime milliseconds. If the dialog is still up, it stops
	 * GPS and measures the age of the last fix. For example, a fix 15000 ms old is under 40000 and
	 * is sent; with no fix at all, currentTime stays the full epoch milliseconds, far above 40000,
	 * so missing_place is shown.
	 */
	public void gestisciGpsTimeout (final long elapsedTime, final ProgressDialog d ) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {  
				if(dialog!=null && dialog.isShowing()) {
					d.dismiss();
					locationManager.removeUpdates(locationListener);
					Long currentTime= new Date().getTime();
					Long l= 40000L;
					if(lastLocationTime!=null){
						 currentTime-=lastLocationTime.getTime();
					}
					if(currentTime<l){
						AsyncSender task = new AsyncSender();
						task.execute(Costanti.PLACE_SENT);
					}
					else{
						Toast toast = new Toast(getApplicationContext());
					    configura(toast, R.string.missing_place);
					    toast.show();
					}
				}
			}
		}, elapsedTime);
    }

	
	private final class FilterTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit restarts loader 0, which calls onCreateLoader again and reads the current
			// filter text through elaboraCursore.
			getSupportLoaderManager().restartLoader(0,null,chooseReceiver);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}

}
