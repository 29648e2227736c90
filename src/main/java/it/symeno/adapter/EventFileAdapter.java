/*
 * Browses files for selection: the first two rows are the home and parent folders, and the rest
 * show as folders or as files with a checkbox. Check state lives in the checks map keyed by file
 * name, not in the rows. MyOnCheckedChangeListener writes into that same map, so ticks survive row
 * recycling. checkAll and isAlmostOneCheck read the map, and filechecks maps each name back to its
 * File.
 */
package it.symeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import it.symeno.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventFileAdapter extends ArrayAdapter<File> {
    private ArrayList<File> elementi;
    /**
     * Keyed by name alone, so two files with the same name share one entry.
     */
    private Map<String,Boolean> checks = new HashMap<String,Boolean>();
    private Map<String,File> filechecks = new HashMap<String,File>();
    
    public EventFileAdapter(Context context, int textViewResourceId,List<File> objects) {
            super(context, textViewResourceId, objects);
            
            this.elementi = (ArrayList<File>) objects;
            
            // Every item starts unchecked, including folders and the two navigation rows, though
            // only plain files can be ticked.
            for (File file : objects) {
            	checks.put(file.getName(), false);
            	filechecks.put(file.getName(), file );
            }
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Holder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.event_item, null);

			viewHolder = new Holder();
			viewHolder.fileIcon = (ImageView) rowView.findViewById(R.id.fileIcon);
			viewHolder.fileName = (TextView) rowView.findViewById(R.id.fileName);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.eventEntryCheck);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (Holder) rowView.getTag();
		}

		File file = elementi.get(position);

		if (file != null) {
			// Hidden by default so navigation and folder rows show no checkbox; a recycled file
			// row would otherwise keep it visible.
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
			// le prime due righe sono la home e la cartella superiore
			if (position == 0) {
				viewHolder.fileIcon.setImageResource(R.drawable.ic_home);
				viewHolder.fileName.setText(file.getAbsolutePath());
			} else if (position == 1) {
				viewHolder.fileIcon.setImageResource(R.drawable.ic_up);
				viewHolder.fileName.setText(file.getAbsolutePath());
			} else {
				viewHolder.fileName.setText(file.getName());
				if (file.isDirectory()) {
					viewHolder.fileIcon.setImageResource(R.drawable.ic_folder);
				} else {
					viewHolder.fileIcon.setImageResource(R.drawable.ic_file);
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					Boolean isChecked  = checks.get(file.getName());
					// la riga riciclata non deve aggiornare il file precedente
					viewHolder.checkBox.setOnCheckedChangeListener(null);
					viewHolder.checkBox.setChecked(isChecked);
					// For rows past the first two the text is file.getName(), so the listener's
					// key matches the checks map key.
					viewHolder.checkBox.setOnCheckedChangeListener(new MyOnCheckedChangeListener(viewHolder.fileName.getText().toString(), checks) );
				}
			}
		} 

		return rowView;
	}

	/**
	 * Toggles all files together, using the inverse of the first file that has an entry: if that
	 * file is checked all become unchecked, otherwise all become checked; with no such file every
	 * file is set to false.
	 */
	public void checkAll(){
		Boolean isChecked = false;
		for (File file : elementi) {
			if (!file.isDirectory() && checks.get(file.getName())!=null) {
				isChecked = checks.get(file.getName());
				isChecked = !isChecked;
				break;
			}
		}
		for (File file : elementi) {
			if (!file.isDirectory())
				checks.put(file.getName(), isChecked);
		}
		// Redraws visible rows so their checkboxes pick up the new map values.
		notifyDataSetChanged();
	}
 
	class Holder {
		ImageView fileIcon;
		TextView fileName;
		CheckBox checkBox;
	}

	public Map<String,Boolean> getChecks() {
		return checks;
	}

	public void setChecks(Map<String,Boolean> checks) {
		this.checks = checks;
	}
	
	/**
	 * True as soon as any entry is checked; false for an empty map.
	 */
	public Boolean isAlmostOneCheck(){
		Iterator<Map.Entry<String, Boolean>> iterator = checks.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, Boolean> next = iterator.next();
			if (next.getValue() == true) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<File> getElementi() {
		return elementi;
	}

	public void setElementi(ArrayList<File> elementi) {
		this.elementi = elementi;
	}

	public Map<String,File> getFilechecks() {
		return filechecks;
	}

	public void setFilechecks(Map<String,File> filechecks) {
		this.filechecks = filechecks;
	}

}
