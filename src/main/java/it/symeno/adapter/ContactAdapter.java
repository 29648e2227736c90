/*
 * Lists contacts with a checkbox each and tracks which ones the user ticks, both on the Contact
 * itself and in the itemsChecked set that callers read through getItemsChecked. Rows are recycled
 * with a view holder. Each checkbox carries its current position in its tag, so a click updates
 * the right contact.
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
import it.symeno.bean.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactAdapter extends ArrayAdapter<Contact> {
    private ArrayList<Contact> items;
    private Set<Contact> itemsChecked ;

    public ContactAdapter(Context context, int textViewResourceId, List<Contact> objects) {
            super(context, textViewResourceId, objects);
            
            this.items = (ArrayList<Contact>) objects;
            // Starts empty, and only clicks add or remove entries, so contacts that arrive already
            // checked are not in it until toggled.
            itemsChecked = new HashSet<Contact>();
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Holder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.contatto_entry, null);

			viewHolder = new Holder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.contactEntryText);
			viewHolder.checked = (CheckBox) rowView.findViewById(R.id.contactEntryCheck);
			rowView.setTag(viewHolder);
		} else {

			viewHolder = (Holder) rowView.getTag();
		}
		

		Contact item = items.get(position);
		if (item != null) {
			viewHolder.name.setText(item.getDisplayName());
			// setChecked does not fire an OnClickListener, so restoring state on a recycled row
			// never touches the set.
			viewHolder.checked.setChecked(item.isChecked());
			// The position is read back at click time, so a recycled row always acts on the item
			// it currently shows.
			viewHolder.checked.setTag(Integer.valueOf(position));
			viewHolder.checked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox)v;
					Object tag = v.getTag();
					Contact contact = items.get(Integer.parseInt(tag.toString()));
					contact.setChecked(checkbox.isChecked());
					if (checkbox.isChecked()) {
						// Add and remove rely on Contact's equals and hashCode, as with any
						// HashSet.
						itemsChecked.add(contact);
					}else{
						itemsChecked.remove(contact);
					}
				}
			});
		}

		return rowView;
	}

	class Holder {
		TextView name;
		CheckBox checked;
	}

	public Set<Contact> getItemsChecked() {
		return itemsChecked;
	}

	public void setItemsChecked(Set<Contact> itemsChecked) {
		this.itemsChecked = itemsChecked;
	}
	
	
}
