/*
 * Shows contacts in a list, each row with a name, a number and a check box, and records which ones
 * the user ticks. getView reuses recycled row views through a Holder kept in the view tag and
 * binds the contact at that position. The box's click listener writes the new state into the
 * Contact and into itemsChecked, and callers read the selection through getItemsChecked.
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

public class ReceiverAdapter extends ArrayAdapter<Contact>{

	private ArrayList<Contact> items;
	/**
	 * Ticked contacts; as a HashSet, add and remove rely on Contact's equals and hashCode, and
	 * adding the same contact twice leaves one entry.
	 */
	private Set<Contact> itemsChecked = new HashSet<Contact>();
	
	public ReceiverAdapter(Context context, int textViewResourceId,
			List<Contact> objects) {
		super(context, textViewResourceId, objects);
		// The list must really be an ArrayList or this cast throws ClassCastException; the field
		// then refers to the same list the superclass holds, so positions match.
		this.items = (ArrayList<Contact>) objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.receiver_entry, null);
			holder = new Holder();
			holder.name = (TextView)convertView.findViewById(R.id.contactEntryText);
			holder.numero = (TextView)convertView.findViewById(R.id.numero);
			holder.checked = (CheckBox)convertView.findViewById(R.id.contactEntryCheck);
			// The holder goes in the tag so the three findViewById lookups run only when a row
			// view is first inflated.
			convertView.setTag(holder);
		}
		else{
			holder = (Holder)convertView.getTag();
		}
		
		Contact o = items.get(position);
		if (o != null) {

			holder.name.setText(o.getDisplayName());
			holder.numero.setText(o.getNumero());
			// Reset from the contact on every bind, since a recycled view still shows the previous
			// row's tick.
			holder.checked.setChecked(o.isChecked());
			holder.checked.setTag(position);
			holder.checked.setOnClickListener(new View.OnClickListener() {
	            
	            public void onClick(View v) {
	            
	            CheckBox cb = (CheckBox)v;
	                
	            Object tag = v.getTag();
	            Contact contact = items.get(Integer.parseInt(tag.toString()));
	            contact.setChecked(cb.isChecked());
	            
	            if(cb.isChecked()){
	            	itemsChecked.add(contact);
	            }else{
	            	itemsChecked.remove(contact);
	            }
	            
	            }
	        });	
		}
		return convertView;
	}
	
	
	class Holder {
	    TextView name;
	    TextView numero;
	    CheckBox checked;
	  }

	public void setItemsChecked(Set<Contact> itemsChecked) {
		this.itemsChecked = itemsChecked;
	}

	public Set<Contact> getItemsChecked() {
		return itemsChecked;
	}
	
}
