/*
 * Shows inbox SMS carrying a place block and opens a tapped entry on a map. The loader selects
 * inbox messages whose body contains both BEGIN:VPLACE and END:VPLACE. onLoadFinished parses each
 * body line by line into a key/value map and builds a Place from the timestamp, LAT and LON
 * entries. It keeps only those with a timestamp. A tap reads the coordinates back from the row's
 * text views and fires a geo: view intent, falling back to a web maps URL when that fails.
 */
package it.symeno;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.symeno.adapter.PlaceAdapter;
import it.symeno.bean.Place;
import it.symeno.utils.Costanti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ImportPlace extends SuperActivity  implements LoaderManager.LoaderCallbacks<Cursor> 
{
	private ListView smsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_manager);
		init();
		LinearLayout advPlaceManager =(LinearLayout) findViewById(R.id.advPlaceManager);
		mostraAdView(advPlaceManager);
	}
	private void init() 
	{
		smsList = (ListView)findViewById(R.id.smsPlaceList);
		smsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Coordinates come from the row's views, not from the Place object, so
				// PlaceAdapter must fill placeLatitudeText and placeLongitudeText.
				String lat = ((TextView)v.findViewById(R.id.placeLatitudeText)).getText().toString();
				String lon = ((TextView)v.findViewById(R.id.placeLongitudeText)).getText().toString();
				// With lat "45.46" and lon "9.19" this yields geo:45.46,9.19.
				Uri gmmIntentUri = Uri.parse("geo:"+lat+","+lon);
				Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
				try
				{
					startActivity(mapIntent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Reached when startActivity throws, for example because no installed app
					// handles geo: URIs; the same coordinates go into a browser URL as the
					// destination address.
					gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=info&daddr="+lat+","+lon);
					mapIntent = new Intent(android.content.Intent.ACTION_VIEW,gmmIntentUri );
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mapIntent);

				}
			}
		});
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) 
	{
		Uri uri = Uri.parse("content://sms/inbox");
		// Both markers must appear in the body, in any order, for a message to be listed.
		CursorLoader loader = new CursorLoader(this, uri, null, "body like '%BEGIN:VPLACE%' and body like '%END:VPLACE%'", null, null);
		return (loader);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		ArrayList<Place> placeList = new ArrayList<Place>();
		if (cursor!=null)
		{
			for (int i=0;i<cursor.getCount();i++)
			{
				cursor.moveToPosition(i);
				Place smsReceived = new Place();
				String body = cursor.getString(cursor.getColumnIndex("body"));
				Map<String,String> hmap = new HashMap<String,String>();
				StringTokenizer st = new  StringTokenizer(body,Costanti.newline);
				while (st.hasMoreElements())
				{
					// Only text between the first and second colon becomes the value; anything
					// after a second colon on the line is lost.
					String[] arrayString = st.nextToken().split(":");
					if (arrayString.length>1)
					{
						hmap.put(arrayString[0], arrayString[1]);
					}
				}
				// Only messages with a timestamp entry are listed; LAT and LON may still be null
				// and are stored as they are.
				String date=hmap.get(Costanti.TIMESTAMP);
				smsReceived.setData(date);
				smsReceived.setLatitude(hmap.get("LAT"));
				smsReceived.setLongitude(hmap.get("LON"));
				
				if (date!=null)
					placeList.add(smsReceived);
			}
		}
		// The toast is shown before the adapter is set; the empty adapter is still installed, so
		// the list is cleared.
		if (placeList.size()==0)
		{
			Toast toast = new Toast(this);
			configura(toast, R.string.no_sms_place);
			toast.show();			
		}
		
		PlaceAdapter arrayAdapter =new PlaceAdapter(ImportPlace.this,R.id.contactEntryText,placeList);
		smsList.setAdapter(arrayAdapter);

	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		Uri uri = Uri.parse("content://sms/inbox");
		new CursorLoader(this, uri, null, "body like '%BEGIN:VPLACE%' and body like '%END:VPLACE%'", null, null);

		
	}
}
