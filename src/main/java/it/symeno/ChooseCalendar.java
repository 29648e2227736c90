/*
 * Lists the phone's calendar events, each with a check, and hands the checked ones on to
 * ChooseReceiver. onCreate wires the button and starts loader 0. The loader framework then calls
 * onCreateLoader for the query and onLoadFinished with its cursor, which rebuilds eventi and the
 * adapter. onClick reads the checked flags back from eventi, stores the picks in the shared Model
 * singleton and starts ChooseReceiver with the event-sending action.
 */
package it.symeno;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.symeno.adapter.EventCalendarAdapter;
import it.symeno.bean.EventCalendar;
import it.symeno.utils.Costanti;
import it.symeno.utils.Model;

import java.util.ArrayList;

public class ChooseCalendar extends SuperActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private ListView listView;
	/**
	 * Replaced whole on each load, so onClick only sees items from the latest cursor. Before the
	 * first load it is empty, and a click shows the missing-event toast.
	 */
	ArrayList<EventCalendar> eventi = new ArrayList<EventCalendar>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_manager);
		Button scegli = (Button) findViewById(R.id.chooseCalendarButton);
		scegli.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.calendarList);
		getSupportLoaderManager().initLoader(0, null, this);
		mostraAdView((LinearLayout) findViewById(R.id.advCalendarManager));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chooseCalendarButton) {
			ArrayList<EventCalendar> scelti = new ArrayList<EventCalendar>();
			for (EventCalendar e : eventi) {
				if (e.isChecked()) {
					scelti.add(e);
				}
			}
			if (scelti.size() == 0) {
				Toast toast = new Toast(this);
				configura(toast, R.string.missing_event);
				toast.show();
				return;
			}
			// The picks travel in the Model singleton and only the action string goes in the
			// intent. CondivisioneTest reads that string as it.symeno.action set to invio_eventi.
			Model.getIstance().setEventiCalendarList(scelti);
			Intent i = new Intent(this, ChooseReceiver.class);
			i.putExtra(Costanti.IT_SYMENO_ACTION, Costanti.INVIO_EVENTI);
			startActivity(i);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] {
				CalendarContract.Events._ID,
				CalendarContract.Events.TITLE,
				CalendarContract.Events.DTSTART,
				CalendarContract.Events.DTEND,
				CalendarContract.Events.EVENT_LOCATION
		};
		// With no selection, arguments or sort order, every row of Events.CONTENT_URI comes back
		// in the provider's order.
		return new CursorLoader(this, CalendarContract.Events.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		eventi = new ArrayList<EventCalendar>();
		// Indices follow the projection: 1 title, 2 start, 3 end, 4 location. getString returns
		// the stored millis as text, such as 1700000000000, and that text reaches the sent
		// vCalendar unchanged. Every item starts unchecked, so a reload drops earlier checks.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			EventCalendar e = new EventCalendar();
			e.setTitle(cursor.getString(1));
			e.setDateStart(cursor.getString(2));
			e.setDateEnd(cursor.getString(3));
			e.setEventLocation(cursor.getString(4));
			e.setChecked(false);
			eventi.add(e);
		}
		listView.setAdapter(new EventCalendarAdapter(this, R.id.calendarTitleText, eventi));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
