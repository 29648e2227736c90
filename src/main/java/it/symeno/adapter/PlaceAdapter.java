/*
 * Lists places with a send time and latitude and longitude text, reusing recycled rows through a
 * view holder.
 */
package it.symeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.symeno.R;
import it.symeno.bean.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaceAdapter extends ArrayAdapter<Place> {
    private ArrayList<Place> items;
	/**
	 * Day-month-year with 24-hour time, in the device's default time zone.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");


    public PlaceAdapter(Context context, int textViewResourceId,List<Place> objects) {
            super(context, textViewResourceId, objects);
            
            this.items = (ArrayList<Place>) objects;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Holder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.place_entry, null);

			viewHolder = new Holder();
			viewHolder.data = (TextView) rowView.findViewById(R.id.dataInvioText);
			viewHolder.latitude = (TextView) rowView.findViewById(R.id.placeLatitudeText);
			viewHolder.longitude = (TextView) rowView.findViewById(R.id.placeLongitudeText);
			rowView.setTag(viewHolder);
		} else {

			viewHolder = (Holder) rowView.getTag();
		}
		

		Place item = items.get(position);
		if (item != null) {
			if(item.getData()!=null){
				// getData must hold milliseconds since the epoch as a decimal string; anything
				// else makes parseLong throw out of getView.
				long timeInMillis = Long.parseLong(item.getData());
				Date targetDate = new Date(timeInMillis);
				viewHolder.data.setText(formatter.format(targetDate));
			}
			// Coordinates are shown as stored, with no formatting.
			viewHolder.latitude.setText(item.getLatitude());
			viewHolder.longitude.setText(item.getLongitude());
		}

		return rowView;
	}

 
	class Holder {
		TextView data;
		TextView latitude;
		TextView longitude;
	}
}
