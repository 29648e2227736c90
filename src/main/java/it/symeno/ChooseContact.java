/*
 * Lists the phone's contacts sorted by display name, each with a check, and passes the checked
 * ones to ChooseReceiver. onCreate starts loader 0, and onLoadFinished turns the cursor into
 * Contact objects inside a new ContactAdapter. onClick asks that adapter for its checked items,
 * stores a copy in the Model singleton and starts ChooseReceiver with the contact-sending action.
 */
package it.symeno;

import android.content.Intent;
import android.database.Cursor;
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

import it.symeno.adapter.ContactAdapter;
import it.symeno.bean.Contact;
import it.symeno.utils.Costanti;
import it.symeno.utils.Model;

import java.util.ArrayList;

public class ChooseContact extends SuperActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private ListView listView;
	/**
	 * Null until the first load finishes; onClick treats null like an empty selection and shows
	 * the toast.
	 */
	ContactAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_manager);
		Button scegli = (Button) findViewById(R.id.chooseContactButton);
		scegli.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.contactList);
		getSupportLoaderManager().initLoader(0, null, this);
		mostraAdView((LinearLayout) findViewById(R.id.advContactManager));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chooseContactButton) {
			if (adapter == null || adapter.getItemsChecked().size() == 0) {
				Toast toast = new Toast(this);
				configura(toast, R.string.check_contact_missing);
				toast.show();
				return;
			}
			// The copy is a new list holding the same Contact objects, so later checks in the
			// adapter don't change what Model holds.
			Model.getIstance().setContattiSceltiList(new ArrayList<Contact>(adapter.getItemsChecked()));
			Intent i = new Intent(this, ChooseReceiver.class);
			i.putExtra(Costanti.IT_SYMENO_ACTION, Costanti.INVIO_CONTATTI);
			startActivity(i);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME
		};
		// COLLATE LOCALIZED sorts names by the device locale, so rows come out alphabetically
		// whatever order they were inserted in.
		return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI, projection, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<Contact> contatti = new ArrayList<Contact>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			Contact c = new Contact();
			// Columns 0, 1 and 2 follow the projection; numero is not set here and stays null.
			c.setId(cursor.getString(0));
			c.setLookupKey(cursor.getString(1));
			c.setDisplayName(cursor.getString(2));
			c.setChecked(false);
			contatti.add(c);
		}
		adapter = new ContactAdapter(this, R.id.contactEntryText, contatti);
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
