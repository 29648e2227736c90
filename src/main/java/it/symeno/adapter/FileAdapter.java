/*
 * Shows a folder listing where row 0 is the home folder and row 1 the parent, both with their full
 * path, and the other rows show just the name with a folder or file icon. Rows are recycled
 * through a view holder kept in the row's tag.
 */
package it.symeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.symeno.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends ArrayAdapter<File> {
    private ArrayList<File> elementi;

    public FileAdapter(Context context, int textViewResourceId,List<File> objects) {
            super(context, textViewResourceId, objects);
            
            // Callers must pass an ArrayList, or the cast throws ClassCastException.
            this.elementi = (ArrayList<File>) objects;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Holder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.file_item, null);

			viewHolder = new Holder();
			viewHolder.fileIcon = (ImageView) rowView.findViewById(R.id.fileIcon);
			viewHolder.fileName = (TextView) rowView.findViewById(R.id.fileName);
			rowView.setTag(viewHolder);
		} else {

			viewHolder = (Holder) rowView.getTag();
		}

		File item = elementi.get(position);

		if (item != null) {
			// Rows are chosen by position, not by file type, so the list must keep home and parent
			// in the first two slots.
			if(position==0){
				viewHolder.fileIcon.setImageResource(R.drawable.ic_home);
				viewHolder.fileName.setText(item.getAbsolutePath());
			}else if(position==1){
				viewHolder.fileIcon.setImageResource(R.drawable.ic_up);
				viewHolder.fileName.setText(item.getAbsolutePath());
			}else{
				viewHolder.fileName.setText(item.getName());
				if (item.isDirectory()) {
					viewHolder.fileIcon.setImageResource(R.drawable.ic_folder);
				}else{
					viewHolder.fileIcon.setImageResource(R.drawable.ic_file);
				}
			}
		} 

		return rowView;
	}

 
	class Holder {
		ImageView fileIcon;
		TextView  fileName;
	}
}
