/*
 * Lists inbox SMS whose body holds a vCard block and imports the checked ones into the device
 * contacts when the button is pressed. A support loader queries the SMS inbox, and onLoadFinished
 * parses each body into key/value pairs. It keeps only messages that have an FN entry, wraps them
 * in VcardReceived beans and hands them to the list adapter. On a click, importaContatti walks the
 * list items. For each checked one, importaContatto converts the body into a batch of
 * ContentProviderOperation through Conversioni and applies it to the contacts provider, showing
 * one toast per message.
 */
package it.symeno;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.symeno.adapter.VcardReceivedAdapter;
import it.symeno.bean.VcardReceived;
import it.symeno.utils.Conversioni;
import it.symeno.utils.Costanti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ImportContact extends SuperActivity  implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> 
{
	private Button addContact;
	private ListView smsList;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_manager);
		init();

		LinearLayout advSmsManager =(LinearLayout) findViewById(R.id.advSmsManager);
		mostraAdView(advSmsManager);
	}
	private void init() 
	{
		addContact = (Button)findViewById(R.id.addContactButton);
		addContact.setOnClickListener(this);
		smsList = (ListView)findViewById(R.id.smsList);
		// Loader id 0 starts the inbox query with this activity as callback; smsList must already
		// be assigned because onLoadFinished sets its adapter.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.addContactButton)
			importaContatti();
	}
	private void importaContatti() 
	{
		boolean selected=false;
		try
		{
			// Reads items back through the ListView, so it relies on the adapter holding
			// VcardReceived objects as built in onLoadFinished.
			for (int i=0;i<smsList.getCount();i++)
			{
				VcardReceived smsReceived = (VcardReceived)smsList.getItemAtPosition(i);
				if (smsReceived.isChecked()==false)
					continue;
				selected=true;
				importaContatto(smsReceived);
			}
			// Stays false both when nothing is checked and when the list is empty; either way only
			// the hint toast appears.
			if (selected==false)
			{
				Toast toast = new Toast(getApplicationContext());
				configura(toast, R.string.check_contact_missing);		
				toast.show();	
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop early; messages imported before it stay in the contacts.
			e.printStackTrace();
			handleException(e, this);
		}
	}
	private void importaContatto(VcardReceived smsReceived) 
	{
		String body = smsReceived.getBody();
		Map<String,String> hmap = Conversioni.convertiSmsBody(body);
		ArrayList<ContentProviderOperation> ops = Conversioni.convertiVcardToOperation(hmap);
		Toast toast = new Toast(this);
		String text ="";
		try
		{
			// Each message is applied as its own batch. A failure shows the generic error text
			// instead of the contact name, and later messages still run.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			text=String.format(getResources().getString(R.string.contact_imported_param), smsReceived.getContact());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			text=getResources().getString(R.string.error);
		}			
		configura(toast, text);		
		toast.show();		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) 
	{
		Uri uri = Uri.parse("content://sms/inbox");
		// SQL LIKE filter needs both markers somewhere in the body, in any order; a null
		// projection returns all columns, so _id, body and address are present.
		CursorLoader loader = new CursorLoader(this, uri, null, "body like '%BEGIN:VCARD%' and body like '%END:VCARD%'", null, null);
		return (loader);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		ArrayList<VcardReceived> vcardList = new ArrayList<VcardReceived>();
		if (cursor!=null)
		{
			for (int i=0;i<cursor.getCount();i++)
			{
				cursor.moveToPosition(i);
				VcardReceived smsReceived = new VcardReceived();
				smsReceived.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				Map<String,String> hmap = new HashMap<String,String>();
				// Each line is split at ':' and only the first two pieces are kept. For example,
				// "TEL;CELL:123:45" gives key "TEL;CELL" and value "123", and a repeated key keeps
				// its last value.
				StringTokenizer st = new  StringTokenizer(body,Costanti.newline);
				while (st.hasMoreElements())
				{
					String[] arrayString = st.nextToken().split(":");
					if (arrayString!=null && arrayString.length>1)
					{
						hmap.put(arrayString[0], arrayString[1]);
					}
				}
				String contact=hmap.get("FN");
				smsReceived.setContact(contact);
				smsReceived.setBody(body);
				smsReceived.setFrom(cursor.getString(cursor.getColumnIndex("address")));
				// Messages without an FN line are dropped, so the list shows only entries with a
				// display name.
				if (contact!=null)
					vcardList.add(smsReceived);
			}
		}
		
		VcardReceivedAdapter arrayAdapter =new VcardReceivedAdapter(ImportContact.this,R.id.smsEntryText,vcardList);
		smsList.setAdapter(arrayAdapter);
		// Checked after the adapter is set, so an empty result still clears the list before the
		// hint toast shows.
		if (smsList.getCount()==0)
		{
			Toast toast = new Toast(getApplicationContext());
			configura(toast, R.string.no_sms_vcard);		
			toast.show();	
		}
			

	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
	}
}
