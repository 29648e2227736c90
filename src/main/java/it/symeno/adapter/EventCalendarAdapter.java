/*
 * Lists calendar events with a title, start, end and a checkbox, reusing rows through a view
 * holder. The checkbox writes its state straight to the EventCalendar at the row's position.
 * popolaData turns each date string into milliseconds through Conversioni and shows it as
 * day-month-year with 24-hour time.
 */
package it.symeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import it.symeno.R;
import it.symeno.bean.EventCalendar;
import it.symeno.utils.Conversioni;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventCalendarAdapter extends ArrayAdapter<EventCalendar> {
    private ArrayList<EventCalendar> items;
	/**
	 * Pattern dd-MM-yyyy HH:mm:ss, formatted in the device's default time zone.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");


    public EventCalendarAdapter(Context context, int textViewResourceId,List<EventCalendar> objects) {
            super(context, textViewResourceId, objects);
            
            this.items = (ArrayList<EventCalendar>) objects;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Holder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.calendar_entry, null);

			viewHolder = new Holder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.calendarTitleText);
			viewHolder.dtStart = (TextView) rowView.findViewById(R.id.calendarDateText);
			viewHolder.dtEnd = (TextView) rowView.findViewById(R.id.calendarTimeText);
			viewHolder.checked = (CheckBox) rowView.findViewById(R.id.calendarEntryCheck);
			rowView.setTag(viewHolder);
		} else {

			viewHolder = (Holder) rowView.getTag();
		}
		

		EventCalendar item = items.get(position);
		if (item != null) {
			viewHolder.title.setText(item.getTitle());
			
			popolaData(viewHolder.dtStart, item.getDateStart());
			popolaData(viewHolder.dtEnd, item.getDateEnd());


			viewHolder.checked.setChecked(item.isChecked());
			// Position is stored on the checkbox and read back on click, so recycled rows update
			// the event they currently show.
			viewHolder.checked.setTag(Integer.valueOf(position));
			viewHolder.checked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox)v;
					Object tag = v.getTag();
					EventCalendar calendar = items.get(Integer.parseInt(tag.toString()));
					calendar .setChecked(checkbox.isChecked());
				}
			});
		}

		return rowView;
	}

	
	
	/**
	 * Sets the view's text to the formatted date, or to null when parsing fails or Conversioni
	 * returns null; a null data argument leaves the view untouched.
	 */
	public void popolaData(TextView dataTextView, String data){
		String displayData = null;
		if(data!=null){
			try {
				// formato UTC o locale della vcalendar, giorno intero oppure millisecondi
				Long targetDate = Conversioni.getDateInTimeMillis(data);
				if(targetDate!=null)
					displayData = formatter.format(new Date(targetDate));
			} catch (ParseException pex) {
				pex.printStackTrace();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			dataTextView.setText(displayData);
		}
	}



	class Holder {
		TextView title;
		TextView dtStart;
		TextView dtEnd;
		CheckBox checked;
	}
}
